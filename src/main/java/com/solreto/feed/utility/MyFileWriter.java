package com.solreto.feed.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Keeps the last sync time as Unix seconds in data_last_access.txt, plus other named text files,
 * under timeFileFolder in the app's files directory.
 */
public class MyFileWriter 
{
	/**
	 * Static: shared by all instances.
	 */
	static String timeOfPreviousSync;
	public ListView listView;
	String timeOfCurrentSync;
	String FILENAME = "data_last_access.txt";
	String FILEFOLDER = "timeFileFolder";
    
      
  
    /*
     * Check if file exist
	 */
	public boolean checkIfFileExist(Context context, String filename)
	{
		// Looks only inside timeFileFolder.
		File myfile = new File(context.getFilesDir(), FILEFOLDER);
		String path = myfile.getAbsolutePath()+"/"+filename;
		File filePath = new File(path);
		
		if (filePath.exists())
		{
			Log.d("MYFILEWRITER", "File esistente");
			return true;
		}
		else
		{
			Log.d("MYFILEWRITER", "File non esistente");			
			return false;
		}
	
	}
	
	
    /*Check if one hour is passed since last access (-->sync), if this file
     * doesn't exist it is created and true is returned.
     */
	public boolean checkOneHourLastAccess(Context context)
	{
		
		Boolean check = false;
		
		File myfile = new File(context.getFilesDir(), FILEFOLDER);
		String path = myfile.getAbsolutePath()+"/"+FILENAME;
		File filePath = new File(path);
		
		if (filePath.exists())
		{
			
			// prendo l'ultimo sincronismo
	        String strTime = readTimeFile(context);
	        // readTimeFile strips the newline, so "0\n" parses as 0; an empty file or a failed read
	        // gives "", which counts as 0 too.
	        long oldTime = strTime.length() == 0 ? 0 : Long.parseLong(strTime);
	         
	        // prendo il tempo attuale
			long nowTime = System.currentTimeMillis() / 1000L;
            
			
			// controllo se è stata superata adesso un'ora per permettere un nuovo inoltro
            if((nowTime - oldTime) > 3600)   // 3600 = un'ora
            {
            	// Strictly more than 3600 seconds: oldTime 1000 with nowTime 4600 stays false,
            	// 4601 gives true.
            	check = true;
            }
            else
            {
            	check = false;
            }
		}
		else
		{
			// A missing file counts as due; the new file holds 0, so checks stay true until
			// updateTimeFile runs.
			check = true;
			// crea il file time
			createTimeFile(context);
		}		
		
		return check;
	}
	
	/*
	 * Check if there is a network
	 */
		public boolean checkForInternet(Context context)
		{
			ConnectivityManager cn=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active.
			NetworkInfo nf=cn.getActiveNetworkInfo();
			if(nf != null && nf.isConnected()==true )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	 
		
	/*
	 * crea un nuovo file time
	 */
	public void createTimeFile(Context context)
	{
		try
		 {
			 
			// creates dir
			File folderPath  = new File(context.getFilesDir(), FILEFOLDER);
			// FileWriter does not create parent directories.
			folderPath.mkdirs();
		
			
			// creates file inside the folder
			File pathToWrite = new File(folderPath, FILENAME);
		    FileWriter fw = new FileWriter(pathToWrite);
		    BufferedWriter writer = new BufferedWriter(fw);
		    
			// 0 makes any current time more than an hour later; FileWriter truncates any existing
			// time.
			timeOfPreviousSync = "0\n";
			
			writer.write(timeOfPreviousSync);
	 		writer.flush();
			writer.close();
			
		 }
		 catch(Exception exceptionCreate)
		 {
			 Log.d("TEST", "FILE NON TROVATO o IMPOSSIBILE SCRIVERE: "+exceptionCreate);
		 }	
		
	}
	
	
	/*
	 * Read file with time
	 */
	private String readTimeFile(Context context)
	{
		String readData = "";
		
	    try 
	    {  
	    	File myfolderPath = new File(context.getFilesDir(), FILEFOLDER);
	        String fp = myfolderPath.getAbsolutePath() + "/" + FILENAME;
	    	
	    	
	    	FileReader fr = new FileReader(fp);
	    	BufferedReader br = new BufferedReader(fr);
		    StringBuffer buffer = new StringBuffer();
		    String text;
		    // Lines are joined without separators.
		    while((text = br.readLine())!=null)
		    {
		        buffer.append(text);
		    }
		    br.close();
	    
	        readData = buffer.toString();
	    
	    } 
	    catch (Exception exceptionRead) 
	    {
	    	Log.d("TEST", "FILE NON TROVATO o impossibile leggerlo: "+exceptionRead);
	    }
	    
	    return readData;
	    
	}

		
	 
	
	/*Update file time to current time, the file time is an "always ready" file, it doesn't
	 * reset or refresh but just write the new time.
	 */
	public void updateTimeFile(Context context)
	{
		// setta il tempo attuale
		long longTime = System.currentTimeMillis() / 1000L;
        // Overwrites with the current Unix seconds plus newline; timeOfPreviousSync is not
        // changed.
        timeOfCurrentSync = String.valueOf(longTime)+"\n";
        
		try
		 {
			 
			// creates dir
			File folderPath  = new File(context.getFilesDir(), FILEFOLDER);
			folderPath.mkdirs();
			
			// creates file inside the folder
			File pathToWrite = new File(folderPath, FILENAME);
		    FileWriter fw = new FileWriter(pathToWrite);
		    BufferedWriter writer = new BufferedWriter(fw);
		    
		    writer.write(timeOfCurrentSync);
		    Log.d("TEST", "time: "+timeOfCurrentSync);
	 		writer.flush();
			writer.close();
			
		 }
		 catch(Exception exceptionCreate)
		 {
			 Log.d("TEST", "FILE NON TROVATO o IMPOSSIBILE SCRIVERE: "+exceptionCreate);
		 }	
	}
	

    
    /*
     * Save Data on internal storage
     */
    public void saveOnInternalStorage(Context context, String myData, String filename)
    {
  
		// Errors are only logged; the caller cannot tell the write failed.
		try
		 {	
			// creates dir
			File folderPath  = new File(context.getFilesDir(), FILEFOLDER);
			folderPath.mkdirs();
			
			// deletes the previous file
			File deleteFile  = new File(folderPath, filename);
			// Fails when no previous file exists, which is fine: FileWriter truncates anyway.
			boolean deleted = deleteFile.delete();

			if (deleted)
				Log.d("TEST", "file Cancellato!");
			
			// creates file inside the folder
			File pathToWrite = new File(folderPath, filename);
		    FileWriter fw = new FileWriter(pathToWrite);
		    BufferedWriter writer = new BufferedWriter(fw);

			writer.write(myData);
	 		writer.flush();
			writer.close();
			
		 }
		 catch(Exception exceptionCreate)
		 {
			 Log.d("TEST", "FILE NON TROVATO o IMPOSSIBILE SCRIVERE: "+exceptionCreate);
		 }		
    }
    
    
    
    
    /*
     * Read Data on internal storage
     */
    public String readOnInternalStorage(Context context, String filename)
    {
    	// Empty string on a missing or unreadable file, same as an empty file; line breaks are
    	// dropped.
    	String dataRead = "";
    	
        try 
        {  
        	File myfolderPath = new File(context.getFilesDir(), FILEFOLDER);
            String fp = myfolderPath.getAbsolutePath() + "/" + filename;
        	
        	
        	FileReader fr = new FileReader(fp);
        	BufferedReader br = new BufferedReader(fr);
		    StringBuffer buffer = new StringBuffer();
		    String text;
		    while((text = br.readLine())!=null)
		    {
		        buffer.append(text);
		    }
		    br.close();
	    
		    dataRead = buffer.toString();
		    
        } 
        catch (Exception exceptionRead) 
        {
        	Log.d("TEST", "FILE NON TROVATO o impossibile leggerlo: "+exceptionRead);
        }
        	
		return dataRead;    	

    }
    
   
    public String getTimeOfPreviousSync()
    {
  	  return timeOfPreviousSync;
    }
    
    public void setTimeOfPreviousSync(String timeOfPreviousSync)
    {
  	  MyFileWriter.timeOfPreviousSync = timeOfPreviousSync;
  	        
    }
      
}
