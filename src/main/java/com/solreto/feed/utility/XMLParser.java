/*
 * Wraps the JDK DOM parser: getDomElement turns feed text into a Document, and getValue reads one
 * child element's text from an item of it.
 */
package com.solreto.feed.utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM reading of the programme feed.
 */
public class XMLParser {

	public XMLParser(String xml) {
	}

	/**
	 * The parsed document, or null when the text is not well-formed XML.
	 */
	public Document getDomElement(String xml) {
		try {
			// A new factory and builder per call, so nothing is kept between parses.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The text of item's first child element named tag, "" when there is none.
	 */
	public String getValue(Element item, String tag) {
		// Only direct children are checked, so a deeper element with the same name is not found;
		// getTextContent joins all the text below the match.
		for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return "";
	}
}
