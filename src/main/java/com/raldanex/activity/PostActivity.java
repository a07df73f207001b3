/*
 * Shows one news post taken from PublicationStore's temporary slot and lets the reader continue
 * into the full magazine issue at the post's page. "Continue reading" starts a chain.
 * processDownload prunes removed magazines and may refresh the magazine list. secondaryDownload
 * opens the gallery if the issue is on disk, or finds the magazine and hands it to
 * prepareDownload. prepareDownload decides between free download, purchase verification and a
 * login prompt. downloadData unzips the package and calls processDownload again, so the second
 * pass finds the package and opens the gallery. currentMagazine is shared state set during this
 * chain and read by its later steps.
 */
package com.raldanex.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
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
import com.solreto.feed.utility.MyFileWriter;
import com.solreto.net.Downloader;
import com.solreto.util.BitmapHelper;
import com.solreto.util.ZipHelper;
import com.google.analytics.tracking.android.EasyTracker;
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

public class PostActivity extends BaseActivity {

    private Post currentPost = null;
    private Magazine currentMagazine;
    /**
     * Keeps the thread returned by the package download.
     */
    private Thread mDownloadThread;
    MyFileWriter mfw = new MyFileWriter();
    /**
     * Resolved once when the activity is constructed; every package download goes to this path and
     * is unzipped from it.
     */
    final String tempFile = SolretoStore.getTempFile();

    private int pubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.post);

        // The post must be placed in the store's temporary slot before this activity is launched,
        // because every later step reads currentPost.
        currentPost = PublicationStore.getTempPost();
        pubId = currentPost.getPublicationId();

        setMyTitle(getString(R.string.long_app_name));
        refreshDisplay();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        setBackEnable(true);
        setMenuEnable(false);

        return true;
    }

    public Bitmap getBlurImageFromMagazine() {
        byte[] data = null;
        // Prefers the magazine's full image, then its thumbnail, then the publication's thumbnail,
        // and gives null when none is stored. The blur with radius 5 is applied only above API 9.
        if (MagazineStore.hasImage(currentPost.getMagazineId())) {
            data = MagazineStore.getImage(currentPost.getMagazineId());
        } else if (MagazineStore.hasThumb(currentPost.getMagazineId())) {
            data = MagazineStore.getThumb(currentPost.getMagazineId());
        } else if (PublicationStore.hasThumb(currentPost.getPublicationId())) {
            data = PublicationStore.getThumb(currentPost.getPublicationId());
        }
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            bitmap = BitmapHelper.fastblur(bitmap, 5);

        return bitmap;
    }

    private void refreshDisplay() {

        ImageView imgView = (ImageView) findViewById(R.id.mainimageView);
        // The post's image_url is appended to a fixed host, so it is expected to be a path that
        // starts with a slash.
        String imageUrl = "http://service.kiosk.example" + currentPost.getImage_url();

        ImageLoader.getInstance().displayImage(imageUrl, imgView);

        TextView txt = (TextView) findViewById(R.id.titletextView1);
        txt.setText(currentPost.getTitle());

        txt = (TextView) findViewById(R.id.subtitletextView2);
        // Produces "<published date> - <short text>" in one line.
        txt.setText(currentPost.getPublished_at() + " - " + currentPost.getShort_text());

        txt = (TextView) findViewById(R.id.descrtextView3);
        txt.setText(currentPost.getText());
        // The page number and publication name come from JSON objects. If either key is missing,
        // the JSONException skips the rest of this block, so a missing page number also leaves the
        // button without its click listener and the author line unset.
        try {
            ((Button) findViewById(R.id.readmorebutton)).setText(String
                    .format(getString(R.string.text_continuereading) + " "
                            + currentPost.getPage().getString("number")));

            ((Button) findViewById(R.id.readmorebutton)).setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // controllo la connessione internet.
                    if (mfw.checkForInternet(PostActivity.this)) {

                        EasyTracker.getTracker().sendEvent("Download", null, "DownloadFromNews", null);

                        processDownload();
                    }
                }
            });

            txt = (TextView) findViewById(R.id.authortextView1);

            txt.setText(String.format(getString(R.string.text_issueof),
                    currentPost.getPublication().getString("name")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected boolean hasPackage() {
        // An issue counts as downloaded when its unpacked directory exists.
        return SolretoStore.existDir(MagazineStore.getPath(currentPost.getMagazineId()));
    }

    protected void processDownload() {
        Publication pub = PublicationStore.get(currentPost.getPublicationId());

        List<Magazine> mgzs = pub.getMagazines();
        // Drops magazines flagged for removal that have no local package. The store is saved only
        // when something was actually removed.
        if (mgzs != null) {
            boolean change = false;
            Iterator<Magazine> i = mgzs.iterator();
            while (i.hasNext()) {
                Magazine mgz = i.next();
                if (mgz.isRemove() && !MagazineStore.hasPackage(mgz.getId())) {
                    i.remove();
                    change = true;
                }
            }
            if (change)
                PublicationStore.saveAll();
        }

        // When the publication needs its magazine list refreshed, the next step waits for the list
        // download. If the update reports no change, the chain stops here.
        if (pub.isUpdateMgz()) {
            String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubId);
            Downloader.getInstance().get(url, new SolretoListener(this) {
                @Override
                public void onSuccess(byte[] data) {
                    List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
                    if (mgzs != null) {
                        if (MagazineStore.update(pubId, mgzs)) {
                            secondaryDownload();
                        }
                    }
                }
            });
        } else {
            secondaryDownload();
        }
    }

    protected void secondaryDownload() {

        if (!hasPackage()) {

            final int mgzid = currentPost.getMagazineId();

            Publication pub = PublicationStore.get(currentPost.getPublicationId());
            List<Magazine> mgzs = pub.getMagazines();
            // The loop assigns currentMagazine only on a match, so a value set by an earlier call
            // stays when the id is absent.
            for (Magazine mg : mgzs) {

                if (mg.getId() == mgzid) {
                    currentMagazine = mg;
                    break;
                }

            }

            // The magazine is not in the local list, so the list is fetched again. Recursion
            // happens only if the fresh list contains the id, which stops an endless loop when the
            // server does not list it either.
            if (currentMagazine == null) {

                String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pubId);
                Downloader.getInstance().get(url, new SolretoListener(PostActivity.this) {
                    @Override
                    public void onSuccess(byte[] data) {

                        List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
                        if (mgzs != null) {
                            if (MagazineStore.update(pubId, mgzs)) {

                                boolean doit = false;

                                for (Magazine mg : mgzs) {

                                    if (mg.getId() == mgzid) {
                                        doit = true;
                                        break;
                                    }

                                }

                                if (doit)
                                    secondaryDownload();

                            }
                        }
                    }
                });

            } else {

                prepareDownload();

            }

        } else {
            // The package is on disk, so the gallery is opened using the stored magazine.
            currentMagazine = MagazineStore
                    .get(currentPost.getPublicationId(), currentPost.getMagazineId());

            final Intent intent = new Intent(PostActivity.this, GalleryActivity.class);
            intent.putExtra(KEY_ID, currentMagazine.getId());
            intent.putExtra(KEY_TITLE, currentMagazine.getName());
            intent.putExtra(KEY_SUB_ID, currentPost.getPublicationId());
            try {
                // If the page has no number, the extra is left out and the gallery opens without a
                // page.
                intent.putExtra("PAGE_NR", currentPost.getPage().getInt("number"));
            } catch (JSONException e) {
            }

            // Magazines without detail data are completed first: the detail is merged in, marked,
            // saved, and only then is the gallery started. A failed parse never opens it.
            if (!currentMagazine.hasDetail()) {
                // aggiorno i dati
                String url = String.format(SolretoApp.getUrl(R.string.url_magazine_detail),
                        currentMagazine.getId());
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

        // Free issues download at once. Paid issues need a login and then a server check; closing
        // the prompt without logging in ends the chain.
        if (currentMagazine.isFree()) {
            downloadData();
        } else if (AccountStore.isLoggedIn()) {
            verifyAndDownload();
        } else {
            SolretoPrompt dialog = new SolretoPrompt(this);
            dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    if (AccountStore.isLoggedIn()) {
                        verifyAndDownload();
                    }
                }
            });
            dialog.show();
        }

    }

    protected void alertPurchase(PurchaseInfo info) {
        SolretoPurchase dialog = new SolretoPurchase(this, info);
        dialog.show();
    }

    private void verifyAndDownload() {

        final int id = currentMagazine.getId();

        String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), id);

        Downloader.getInstance().get(url, new SolretoListener(this) {
            @Override
            public void onSuccess(byte[] data) {
                // A null purchase info, such as from an unparsable response, stops silently. A
                // refusal shows the purchase dialog, which is posted with runOnUiThread so it is
                // created on the main thread.
                final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
                if (info != null) {
                    if (info.isAllowed()) {
                        downloadData();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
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

        String url = String.format(SolretoApp.getUrl(R.string.url_magazine_package),
                currentPost.getMagazineId());
        // The listener receives the magazine and publication names along with the temp file path.
        mDownloadThread = Downloader.getInstance().getToFile(url, tempFile, new SolretoListener(this, false,
                                currentMagazine.getName(),
                                PublicationStore.get(currentPost.getPublicationId()).getName()) {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The magazines home folder is created before unzipping into the issue's
                        // folder beneath it.
                        SolretoStore.ensureDir(MagazineStore.getHomeFolder());
                        if (ZipHelper.unzip(tempFile,
                                MagazineStore.getPath(currentPost.getMagazineId()))) {
                            SolretoStore.deleteFile(tempFile);

                            // If unzip fails, the temp file is kept and the chain stops. On
                            // success, processDownload runs again, hasPackage is now true, and the
                            // gallery opens.
                            processDownload();
                        }
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On request 1 with RESULT_OK, a newer content version is adopted (new 3, content 2:
        // content becomes 3), confirm is reset to 0 and the store is saved. The download chain
        // then runs again.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (currentMagazine.getNewVersion() > currentMagazine.getContentVersion()) {
                    currentMagazine.setContentVersion(currentMagazine.getNewVersion());
                    currentMagazine.setConfirm(0);
                    PublicationStore.saveAll();
                }

                processDownload();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar home icon returns RESULT_OK to the caller and closes the post.
            case android.R.id.home:
                // app icon in action bar clicked
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();

                break;

        }

        return true;
    }

}
