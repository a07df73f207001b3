/*
 * Shows one post taken from PublicationStore's temp slot: its image, title, date with short text,
 * and body, plus a button that opens the post's link. A second path, started by processDownload
 * and re-entered from onActivityResult, makes sure the post's magazine package is on disk and then
 * opens it in GalleryActivity at the post's page. That path prunes removed magazines, refreshes
 * the magazine list from the server when needed, and checks free or paid status and login. It then
 * verifies the purchase, downloads the zip to a temp file, unzips it and loops back into
 * processDownload. Each network step starts the next one only from its SolretoListener success
 * callback, so a failed or unparsable response ends the chain.
 */
package com.raldanex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.net.Downloader;
import com.solreto.util.ZipHelper;
import com.raldanex.AccountStore;
import com.raldanex.SolretoApp;
import com.raldanex.SolretoStore;
import com.raldanex.MagazineStore;
import com.raldanex.PublicationStore;
import com.raldanex.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class PostWebActivity extends BaseActivity {

	/**
	 * Publication id copied from the post in onCreate; it fills the publication-list URL and keys
	 * MagazineStore.update.
	 */
	private int pubId;
	private Post currentPost = null;

	/**
	 * Target file for the package zip, fixed per instance; it is deleted only after a successful
	 * unzip.
	 */
	final String tempFile = SolretoStore.getTempFile();
	private Thread mDownloadThread;
	/**
	 * The magazine matching the post, set by secondaryDownload; prepareDownload,
	 * verifyAndDownload, downloadData and onActivityResult read it, so they expect
	 * secondaryDownload to have run first.
	 */
	private Magazine currentMagazine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.post);

		// The post must be placed in PublicationStore's temp slot before this activity starts,
		// because the next line dereferences it.
		currentPost = PublicationStore.getTempPost();
		pubId = currentPost.getPublicationId();

		setMyTitle(getString(R.string.long_app_name));
		refreshDisplay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The options menu shows only the back arrow, which onOptionsItemSelected handles as
		// android.R.id.home.
		setBackEnable(true);
		setMenuEnable(false);
		return true;
	}

	private void refreshDisplay() {
		ImageView imgView = (ImageView) findViewById(R.id.mainimageView);
		// The image URL is the fixed host followed by the post's relative image path, loaded
		// asynchronously by the shared ImageLoader.
		ImageLoader.getInstance().displayImage("http://service.newsstand.example"+currentPost.getImage_url(), imgView);
		
		((TextView) findViewById(R.id.titletextView1)).setText(currentPost.getTitle());
		((TextView) findViewById(R.id.subtitletextView2)).setText(currentPost
				.getPublished_at() + " - " + currentPost.getShort_text());
		((TextView) findViewById(R.id.descrtextView3)).setText(currentPost
				.getText());

		((Button) findViewById(R.id.readmorebutton)).setText(String
				.format(getString(R.string.text_continuereading_internet)));
		((Button) findViewById(R.id.readmorebutton))
				.setOnClickListener(new View.OnClickListener() {

					// Opens the post's own link with ACTION_VIEW, leaving the app that handles the
					// URI to show the full article.
					public void onClick(View v) {
						String newsUrl = currentPost.getLink();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(newsUrl));
						startActivity(i);
					}

				});

		((TextView) findViewById(R.id.authortextView1)).setText(" ");
	}

	/**
	 * A package counts as present whenever the magazine's directory exists; its contents are not
	 * checked.
	 */
	protected boolean hasPackage() {
		return SolretoStore.existDir(MagazineStore.getPath(currentPost
				.getMagazineId()));
	}

	/**
	 * Drops magazines flagged for removal that have no local package, and saves the store only
	 * when at least one entry was dropped.
	 */
	protected void processDownload() {
		Publication pub = PublicationStore.get(currentPost.getPublicationId());
		List<Magazine> mgzs = pub.getMagazines();
		if (mgzs != null) {
			boolean change = false;
			// An explicit iterator lets entries be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<Magazine> i = mgzs.iterator();
			while (i.hasNext()) {
				Magazine mgz = i.next();
				if (mgz.isRemove() && !MagazineStore.hasPackage(mgz.getId())) {
					i.remove();
					change = true;
				}
			}
			if (change) {
				PublicationStore.saveAll();
			}
		}

		// Download magazine if update
		if (pub.isUpdateMgz()) {
			// The list is fetched again and secondaryDownload runs only if parsing succeeds and
			// MagazineStore.update returns true; otherwise the chain stops here.
			String url = String.format(SolretoApp
					.getUrl(R.string.url_publication_list), pubId);

			Downloader.getInstance().get(url, new SolretoListener(this) {

				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
					if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
						secondaryDownload();
					}
				}

			});
		} else {
			secondaryDownload();
		}
	}

	/**
	 * Without a package, finds the post's magazine and starts the purchase and download path; with
	 * one, opens the gallery, fetching the magazine detail first when it is missing.
	 */
	protected void secondaryDownload() {
		if (!hasPackage()) {
			int mgzid = currentPost.getMagazineId();
			Publication pub = PublicationStore
					.get(currentPost.getPublicationId());
			List<Magazine> mgzs = pub.getMagazines();
			for (Magazine mg : mgzs) {
				if (mg.getId() == mgzid) {
					currentMagazine = mg;
					break;
				}
			}
			// If the magazine is not in the local list, the list is fetched again and this method
			// re-enters only when the fetched list contains the magazine id.
			if (currentMagazine == null) {
				String url = String
						.format(SolretoApp
								.getUrl(R.string.url_publication_list), pubId);

				Downloader.getInstance().get(url, new SolretoListener(this) {

					@Override
					public void onSuccess(byte[] data) {
						List<Magazine> mgzs = ContentFactory
								.getMagazines(new String(data));
						if (mgzs != null
								&& MagazineStore.update(pubId, mgzs)) {
							// Find again magazine
							boolean doit = false;
							for (Magazine mg : mgzs) {
								if (mg.getId() == mgzid) {
									doit = true;
									break;
								}
							}
							if (doit) {
								secondaryDownload();
							}
						}
					}

				});
				return;
			}

			prepareDownload();
		} else {
			// The package is on disk, so the magazine is read from MagazineStore instead of from
			// the publication's list.
			currentMagazine = MagazineStore.get(currentPost.getPublicationId(),
					currentPost.getMagazineId());
			final Intent intent = new Intent(PostWebActivity.this,
					GalleryActivity.class);
			intent.putExtra(KEY_ID, currentMagazine.getId());
			intent.putExtra(KEY_TITLE, currentMagazine.getName());
			intent.putExtra(KEY_SUB_ID, currentPost.getPublicationId());

			try {
				// The page number comes from the post's page JSON; on a JSONException the gallery
				// simply starts without a PAGE_NR extra.
				intent.putExtra("PAGE_NR", currentPost.getPage().getInt("number"));

			} catch (JSONException e) {
				// Do nothing
			}

			// The detail is fetched once: on success it is merged into the cached magazine,
			// flagged, saved, and only then is the gallery opened.
			if (!currentMagazine.hasDetail()) {
				String url = String
						.format(SolretoApp
								.getUrl(R.string.url_magazine_detail), currentMagazine
								.getId());

				Downloader.getInstance().get(url, new SolretoListener(this) {

					@Override
					public void onSuccess(byte[] data) {
						Magazine mgz = ContentFactory.getMagazine(new String(data));
						if (mgz != null) {
							currentMagazine.updateBy(mgz);
							currentMagazine.setHasDetail(true);
							PublicationStore.saveAll();
							startActivity(intent);
						}
					}

				});
			} else {
				startActivity(intent);
			}
		}
	}

	private void prepareDownload() {
		// Free magazines download at once; paid ones need a login and then server verification.
		// The prompt's dismiss handler resumes only if the user is now logged in.
		if (currentMagazine.isFree()) {
			downloadData();
		} else {
			if (AccountStore.isLoggedIn()) {
				verifyAndDownload();
			} else {
				SolretoPrompt dialog = new SolretoPrompt(this);
				dialog.setOnDismiss(new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dlg) {
						if (AccountStore.isLoggedIn()) {
							verifyAndDownload();
						}
					}
				});
				dialog.show();
			}
		}
	}

	protected void alertPurchase(final PurchaseInfo info) {
		SolretoPurchase dialog = new SolretoPurchase(this, info);
		dialog.show();
	}

	private void verifyAndDownload() {
		final int id = currentMagazine.getId();
		String url = String.format(SolretoApp
				.getUrl(R.string.url_magazine_verify), id);

		Downloader.getInstance().get(url, new SolretoListener(this) {

			@Override
			public void onSuccess(byte[] data) {
				// A null parse ends silently; an allowed result goes straight to downloadData,
				// otherwise the purchase dialog is shown through runOnUiThread.
				final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
				if (info != null) {
					if (info.isAllowed()) {
						downloadData();
					} else {
						PostWebActivity.this.runOnUiThread(new Runnable() {

							public void run() {
								alertPurchase(info);
							}
						});
					}
				}
			}

		});
	}

	private void downloadData() {
		String url = String.format(SolretoApp
				.getUrl(R.string.url_magazine_package), currentPost
				.getMagazineId());

		// The package URL uses the post's magazine id, and the listener also receives the magazine
		// and publication names.
		mDownloadThread = Downloader.getInstance().getToFile(url, tempFile,
				new SolretoListener(this, false, currentMagazine.getName(),
						PublicationStore.get(currentPost.getPublicationId())
								.getName()) {

					@Override
					public void onSuccess(byte[] data) {
						// After a successful unzip the temp zip is deleted and processDownload
						// runs again, which now reaches the gallery branch of secondaryDownload. A
						// failed unzip leaves the temp file and stops.
						SolretoStore.ensureDir(MagazineStore.getHomeFolder());
						if (ZipHelper
								.unzip(tempFile, MagazineStore
										.getPath(currentPost.getMagazineId()))) {
							SolretoStore.deleteFile(tempFile);

							processDownload();
						}
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 1 with RESULT_OK, a newer server version is promoted before the download
		// re-runs. For example, newVersion 3 over contentVersion 2 sets contentVersion to 3,
		// resets confirm to 0 and saves.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (currentMagazine.getNewVersion() > currentMagazine
					.getContentVersion()) {
				currentMagazine.setContentVersion(currentMagazine
						.getNewVersion());
				currentMagazine.setConfirm(0);
				PublicationStore.saveAll();
			}
			processDownload();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Up navigation returns RESULT_OK with an empty intent and finishes; every item is
		// reported as handled because true is always returned.
		if (id == android.R.id.home) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);
			finish();
		}
		return true;
	}
	
}
