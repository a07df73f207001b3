/*
 * Shows one publication's magazines as a selected book (cover, title, description) above a shelf
 * of all issues, and lets the user download, buy or open an issue. The boolean "mode" argument
 * picks index 1 or 0 of the stored publication list. loadPub uses cached data and otherwise falls
 * back to downloadPub and downloadPub2, which fetch the publication list and then one magazine
 * list before calling loadMagazines on the UI thread. loadMagazines sorts mCollection, selects its
 * first entry, rebuilds the views and starts a thumbnail thread. The main button leads to
 * processDownload, which downloads the package or opens GalleryActivity.
 */
package com.raldanex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.dialog.SolretoPrompt;
import com.solreto.dialog.SolretoPurchase;
import com.solreto.dialog.SolretoVersion;
import com.solreto.net.DownloadResult;
import com.solreto.net.Downloader;
import com.solreto.net.IDownloadListener;
import com.solreto.net.IDownloader;
import com.solreto.util.ZipHelper;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelf;
import com.solreto.view.BookShelves;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldanex.AccountStore;
import com.raldanex.SolretoApp;
import com.raldanex.SolretoStore;
import com.raldanex.MagazineStore;
import com.raldanex.PublicationStore;
import com.raldanex.R;

import java.util.Collections;
import java.util.List;

/**
 * The fragment is also the click listener of every BookImage that updateShelves puts on the shelf.
 */
public class MagazineActivity extends SherlockFragment implements View.OnClickListener {
    /**
     * Extra keys for the gallery intent built in processDownload: KEY_ID carries the magazine id,
     * KEY_TITLE its name and KEY_SUB_ID the publication id.
     */
    public static String KEY_ID = "ID";
    public static String KEY_SUB_ID = "SUB_ID";
    public static String KEY_TITLE = "TITLE";
    public static String KEY_CONTENT = "CONTENT";

    private static Activity hostActivity = null;
    private BookShelves mShelves;

    /**
     * Thread returned by getToFile in downloadData. It is interrupted when the selection changes
     * and on pause and detach.
     */
    private Thread mDownloadThread;

    /**
     * Selected magazine shown in the large book view. loadMagazines sets it to the first entry
     * after sorting, and onClick changes it.
     */
    private Magazine mMagazine;
    /**
     * Starts from the mode-based value in onCreateView and is replaced with the real publication
     * id by each loadMagazines call.
     */
    private int mPubId;
    /**
     * The publication's own magazine list, sorted in place. Shelf child i always stands for
     * mCollection.get(i).
     */
    private List<Magazine> mCollection;

    private View mainview = null;

    boolean mMode = false;
    /**
     * Once true, loadMagazines no longer starts a downloadPub refresh of its own.
     */
    boolean hasLoaded = false;
    boolean wasError = false;

    private Thread mThumbThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mainview = inflater.inflate(R.layout.magazine, container, false);

        // The fragment must be created with arguments, or getArguments() is null here. A missing
        // "mode" key reads as false, which selects the first publication.
        mMode = getArguments().getBoolean("mode");
        // Provisional id used only by the analytics view below, because loadPub runs afterwards
        // and loadMagazines overwrites it.
        mPubId = mMode ? 139 : 137;

        findViewById(R.id.magazine_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processDownload();
            }
        });

        EasyTracker.getTracker().sendView("Publication-" + mPubId);

        // mShelves must be set before loadPub, because loadMagazines calls updateShelves
        // synchronously when cached data exists.
        mShelves = (BookShelves) findViewById(R.id.magazine_others);

        loadPub();
        return mainview;
    }

    /**
     * Prefers the cached publications; when mode is true the cache must hold at least two entries.
     * loadMagazines runs before hasLoaded is set below, so on the first call it still sees false
     * and starts downloadPub to refresh from the server.
     */
    protected void loadPub() {
        List<Publication> pubs = PublicationStore.getAll();
        if (pubs != null && pubs.size() > 0) {
            loadMagazines(pubs.get(mMode ? 1 : 0));
            if (SolretoApp.hasInternetConnection()) {
                hasLoaded = true;
                checkUpdate();
            }
        } else {
            downloadPub();
        }
    }

    /**
     * Fetches the publication list. If PublicationStore.update accepts it, this fetches that
     * publication's magazine list and stores it. If update returns false, the cached publications
     * are reloaded, or downloadPub2 runs when there are none. A reply that does not parse is
     * ignored.
     */
    protected void downloadPub() {
        hasLoaded = false;
        String url = SolretoApp.getUrl(R.string.url_publications);
        Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
            @Override
            public void onSuccess(byte[] data) {
                List<Publication> result = ContentFactory.getPublications(new String(data));
                if (result != null && PublicationStore.update(result)) {
                    // Captured as final so the nested magazine-list callback builds the URL and
                    // the store key from the same id.
                    final int pubId = result.get(mMode ? 1 : 0).getId();
                    String url = String.format(SolretoApp.getUrl(R.string.url_publication_list),
                            pubId);
                    Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
                        public void onSuccess(byte[] data) {
                            List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
                            if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
                                // Download callbacks may arrive off the UI thread, so view updates
                                // are posted through hostActivity.
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hasLoaded = true;
                                        // The publication is read again from PublicationStore, not
                                        // built from mgzs. hasLoaded is set first so this
                                        // loadMagazines call does not start another downloadPub.
                                        loadMagazines(PublicationStore.getAll().get(
                                                mMode ? 1 : 0));
                                    }
                                });
                            }
                        }
                    });
                } else if (result != null) {
                    if (PublicationStore.getAll() != null) {
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hasLoaded = true;
                                loadMagazines(PublicationStore.getAll().get(mMode ? 1 : 0));
                            }
                        });
                    } else {
                        downloadPub2();
                    }
                }
            }
        });
    }

    /**
     * Same two requests as downloadPub but without PublicationStore.update, so it continues
     * whenever the publication list parses. loadMagazines calls it when the selected publication
     * has no magazines.
     */
    protected void downloadPub2() {
        hasLoaded = false;
        String url = SolretoApp.getUrl(R.string.url_publications);
        Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
            @Override
            public void onSuccess(byte[] data) {
                List<Publication> result = ContentFactory.getPublications(new String(data));
                if (result != null) {
                    final int pubId = result.get(mMode ? 1 : 0).getId();
                    String url = String.format(SolretoApp.getUrl(R.string.url_publication_list),
                            pubId);
                    Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
                        public void onSuccess(byte[] data) {
                            List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
                            if (mgzs != null && MagazineStore.update(pubId, mgzs)) {
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hasLoaded = true;
                                        loadMagazines(PublicationStore.getAll().get(mMode ? 1 : 0));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Installs one publication. With a null or empty magazine list it only calls downloadPub2.
     * Otherwise it refreshes the views from the sorted list, optionally starts downloadPub, and
     * starts thumbnail loading when online.
     */
    protected void loadMagazines(Publication pub) {
        mPubId = pub.getId();
        mCollection = pub.getMagazines();

        if (mCollection == null || mCollection.size() < 1) {
            downloadPub2();
        } else {
            // A thumb thread from an earlier call must stop before the shelves are rebuilt.
            if (mThumbThread != null) {
                mThumbThread.interrupt();
            }
            // Magazine must be Comparable. The sort reorders the publication's list itself, and
            // both the shelf order and the index pairing in downloadThumbs follow this order.
            Collections.sort(mCollection);

            // The first magazine in sorted order becomes the selection each time a publication is
            // loaded, which discards any earlier click.
            mMagazine = mCollection.get(0);
            updateBookInfo();
            updateShelves();

            if (!hasLoaded) 
                downloadPub();

            // Download magazines thumbs
            if (SolretoApp.hasInternetConnection()) {
                mThumbThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadThumbs();
                    }
                });
                mThumbThread.start();
            }
        }
    }
    
    /**
     * Lets the host switch between the two publications. A null Boolean fails when unboxed into
     * mMode. Cached data is shown synchronously; otherwise downloadPub runs.
     */
    public void reloadMagazines(Boolean mode) {
        mMode = mode;
        if (PublicationStore.getAll() == null) {
            downloadPub();
        } else {
            loadMagazines(PublicationStore.getAll().get(mMode ? 1 : 0));
        }
    }
    

    /**
     * Looks up ids only inside the inflated layout, so it is valid only after onCreateView has set
     * mainview.
     */
    public View findViewById (int id) {
        return mainview.findViewById(id);
    }
    
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // hostActivity is static, so it holds the most recently attached activity for every
        // instance. Dialogs, the wake lock and every runOnUiThread go through it.
        hostActivity = activity;
    }

    /**
     * Compares the server's magazine list for mPubId with mCollection by id. A newer metadata
     * version copies name, description and date. A content version above both the installed one
     * and any pending one is recorded as newVersion with confirm set to 1. Example: installed 2,
     * pending 2, server 3 gives newVersion 3. A later reply with 3 again changes nothing.
     */
    protected void checkUpdate() {
        String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), mPubId);
        Downloader.getInstance().get(url, new IDownloadListener() {
            @Override
            public void onSuccess(byte[] data) {
                List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
                if (mgzs != null) {
                    boolean change = false;
                    for (Magazine mgz : mCollection) {
                        for (Magazine mNew : mgzs) {
                            if (mNew.getId() == mgz.getId()
                                    && mNew.getVersion() > mgz.getVersion()) {
                                mgz.setVersion(mNew.getVersion());
                                mgz.setName(mNew.getName());
                                mgz.setDescription(mNew.getDescription());
                                mgz.setDate(mNew.getDate());
                                // With the cached thumb gone, the next updateShelves leaves that
                                // image without data, so downloadThumbs fetches it again.
                                MagazineStore.removeThumb(mgz.getId());
                                change = true;
                            }
                            if (mNew.getId() == mgz.getId()
                                    && mNew.getContentVersion() > mgz.getContentVersion()
                                    && mNew.getContentVersion() > mgz.getNewVersion()) {
                                mgz.setNewVersion(mNew.getContentVersion());
                                mgz.setConfirm(1);
                                change = true;
                            }
                        }
                    }
                    // The store is written only when at least one magazine changed.
                    if (change) {
                        PublicationStore.saveAll();
                    }
                }
            }
        });
    }

    /**
     * Picks the cover from the magazine's full image, then its thumb, then the publication thumb.
     * If none exists, the book keeps whatever image it already had.
     */
    protected void updateBookInfo() {
        BookShelf book = (BookShelf) findViewById(R.id.magazine_book);
        int id = mMagazine.getId();

        if (MagazineStore.hasImage(id)) {
            book.setBookImage(MagazineStore.getImage(id), true);
        } else if (MagazineStore.hasThumb(id)) {
            book.setBookImage(MagazineStore.getThumb(id), true);
        } else if (PublicationStore.hasThumb(mPubId)) {
            book.setBookImage(PublicationStore.getThumb(mPubId), true);
        }

        TextView title = (TextView) findViewById(R.id.magagine_title);
        title.setText(mMagazine.getName());

        TextView description = (TextView) findViewById(R.id.magazine_description);
        description.setText(mMagazine.getDescription());
    }

    /**
     * Rebuilds the shelf with one BookImage per magazine, tagged with the magazine id. Cached
     * thumbs are applied at once; the others stay empty for downloadThumbs.
     */
    protected void updateShelves() {
        mShelves.removeAllViews();
        for (int i = 0; i < mCollection.size(); i++) {
            Magazine mgz = mCollection.get(i);
            int id = mgz.getId();
            BookImage image = new BookImage(hostActivity, id, mgz.getName());
            image.setOnClickListener(this);
            if (MagazineStore.hasThumb(id)) {
                image.setRawData(MagazineStore.getThumb(id));
            }
            mShelves.addView(image);
        }
    }

    /**
     * Finds the magazine whose id matches the clicked image. Clicking the current selection does
     * nothing. A new selection interrupts any package download and resets the button, and when its
     * package is on disk it may offer a content update.
     */
    @Override
    public void onClick(View view) {
        BookImage image = (BookImage) view;
        for (Magazine mgz : mCollection) {
            if (mgz.getId() == image.getId() && mMagazine != mgz) {
                mMagazine = mgz;
                updateBookInfo();
                if (mDownloadThread != null) {
                    mDownloadThread.interrupt();
                }

                showAction(false);

                if (hasPackage()) {
                    showDialogVersion();
                }
                break;
            }
        }
    }

    /**
     * Reloads only when the store has no publications, for example after an earlier fetch failed.
     */
    public void onResume() {
        super.onResume();
        List<Publication> pubs = PublicationStore.getAll();
        if (pubs == null || pubs.size() == 0) {
            loadPub();
        }
    }
    
    /**
     * Resets the button label and hides the download box each time the fragment becomes visible.
     */
    public void onStart() {
        super.onStart();
        showAction(false);
    }

    public void onDetach() {
        super.onDetach();
        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
        }
        if (mThumbThread != null) {
            mThumbThread.interrupt();
        }
    }

    /**
     * Interrupts only signal the threads. downloadThumbs stops when an interrupt surfaces as
     * InterruptedException from Thread.sleep, which its catch turns into a return.
     */
    public void onPause() {
        super.onPause();
        if (mDownloadThread != null) {
            mDownloadThread.interrupt();
        }
        if (mThumbThread != null) {
            mThumbThread.interrupt();
        }
    }

    /**
     * Without a package on disk, free issues download at once. Paid ones are verified when the
     * user is logged in; otherwise a login prompt is shown, and verification runs on dismissal
     * only if the login succeeded. With a package, the gallery opens, after the magazine detail is
     * fetched and saved if it is missing.
     */
    protected void processDownload() {
        if (!hasPackage()) {
            if (mMagazine.isFree()) {
                downloadData();
            } else {
                if (AccountStore.isLoggedIn()) {
                    verifyAndDownload();
                } else {
                    SolretoPrompt dialog = new SolretoPrompt(hostActivity);
                    dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (AccountStore.isLoggedIn())
                                verifyAndDownload();
                        }
                    });
                    dialog.show();
                }
            }
        } else {
            final Intent intent = new Intent(hostActivity, GalleryActivity.class);
            intent.putExtra(KEY_ID, mMagazine.getId());
            intent.putExtra(KEY_TITLE, mMagazine.getName());
            intent.putExtra(KEY_SUB_ID, mPubId);

            if (!mMagazine.hasDetail()) {
                String url = String.format(SolretoApp.getUrl(R.string.url_magazine_detail),
                        mMagazine.getId());
                Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
                    @Override
                    public void onSuccess(byte[] data) {
                        Magazine mgz = ContentFactory.getMagazine(new String(data));
                        // If the detail reply does not parse, the gallery is not opened.
                        if (mgz == null) {
                            return;
                        }
                        mMagazine.updateBy(mgz);
                        mMagazine.setHasDetail(true);
                        PublicationStore.saveAll();
                        startActivity(intent);
                    }
                });
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * True means downloading: the button is hidden and the progress box shown; false restores the
     * button. The label reads "read" or "download" depending on whether the package directory
     * exists.
     */
    protected void showAction(boolean status) {
        boolean hasPackage = hasPackage();

        Button button = (Button) findViewById(R.id.magazine_login);
        button.setText(hasPackage ? R.string.text_read_magazine : R.string.text_download_content);
        button.setVisibility(status ? View.GONE : View.VISIBLE);

        View box = findViewById(R.id.magazine_download_box);
        box.setVisibility(!status ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks only when checkUpdate flagged the magazine and the pending version exceeds the
     * installed one, for example confirm 1, newVersion 3, contentVersion 2. Accepting
     * re-downloads. Cancelling with isAlertDimiss clears confirm and saves, so no prompt appears
     * until a newer version is found.
     */
    protected void showDialogVersion() {
        if (mMagazine.getConfirm() > 0 && mMagazine.getNewVersion() > mMagazine.getContentVersion()) {
            SolretoVersion version = new SolretoVersion(hostActivity) {
                public void onAccept() {
                    super.onAccept();
                    downloadData();
                }

                public void onCancel() {
                    super.onCancel();
                    if (isAlertDimiss()) {
                        mMagazine.setConfirm(0);
                        PublicationStore.saveAll();
                    }
                }
            };
            version.setName(mMagazine.getName());
            version.show();
        }
    }

    /**
     * A package counts as present when its directory exists. With no selection the answer is
     * false.
     */
    protected boolean hasPackage() {
        if (mMagazine == null) {
            return false;
        }
        return SolretoStore.existDir(MagazineStore.getPath(mMagazine.getId()));
    }

    protected void updateProgress(int percent) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.magazine_progress);
        progress.setProgress(percent);
    }

    protected void alertPurchase(PurchaseInfo info) {
        SolretoPurchase dialog = new SolretoPurchase(hostActivity, info);
        dialog.show();
    }

    /**
     * Asks the server whether the user may download the selected issue. A reply that does not
     * parse is dropped; a refusal shows the purchase dialog on the UI thread.
     */
    protected void verifyAndDownload() {
        int id = mMagazine.getId();
        String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), id);

        Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
            @Override
            public void onSuccess(byte[] data) {
                final PurchaseInfo info = ContentFactory.getPurchaseInfo(new String(data));
                if (info == null) {
                    return;
                }
                if (info.isAllowed()) {
                    downloadData();
                } else {
                    hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            alertPurchase(info);
                        }
                    });
                }
            }
        });
    }

    /**
     * Switches to the progress box, downloads the package zip to a temp file and unzips it into
     * the magazine's folder. A wake lock is held from onStart to onFinish, and onFinish restores
     * the button.
     */
    protected void downloadData() {
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                showAction(true);
            }
        });

        // Looked up now so that onProgress, which runs later, can update the text directly.
        final TextView percentText = (TextView) findViewById(R.id.magazine_percent);

        // Download Zip File
        final String tempFile = SolretoStore.getTempFile();
        // Captured so the unzip target stays the magazine selected when the download began.
        final int id = mMagazine.getId();
        String url = String.format(SolretoApp.getUrl(R.string.url_magazine_package), id);

        mDownloadThread = Downloader.getInstance().getToFile(url, tempFile,
                new IDownloadListener() {
                    // Assigned in onStart and released in onFinish, so onStart must run before
                    // onFinish.
                    PowerManager.WakeLock wl;

                    @Override
                    public void onStart() {
                        PowerManager pm = (PowerManager) hostActivity
                                .getSystemService(Context.POWER_SERVICE);
                        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Magazine Download");
                        wl.acquire();
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        // On Download Success
                        SolretoStore.ensureDir(MagazineStore.getHomeFolder());
                        // The temp file is deleted and the version promoted only when unzipping
                        // succeeds. Example: contentVersion 2, newVersion 3 gives contentVersion 3
                        // and confirm 0, which ends the update prompt.
                        if (ZipHelper.unzip(tempFile, MagazineStore.getPath(id))) {
                            SolretoStore.deleteFile(tempFile);
                            if (mMagazine.getNewVersion() > mMagazine.getContentVersion()) {
                                mMagazine.setContentVersion(mMagazine.getNewVersion());
                                mMagazine.setConfirm(0);
                                PublicationStore.saveAll();
                            }
                        }
                    }

                    public void onProgress(long current, long total) {
                        // Only a total above -1 is used. Multiplying in long before dividing keeps
                        // precision: current 512000 of total 2048000 gives 25.
                        if (total > -1) {
                            final int percent = (int) (current * 100 / total);
                            updateProgress(percent);
                            hostActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // getString throws IllegalStateException when the fragment is
                                    // no longer attached, and that update is then skipped.
                                    try {
                                        String status = getString(R.string.text_download) + ": "
                                                + percent + "%";
                                        percentText.setText(status);
                                    } catch (IllegalStateException e) {
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int status) {
                    }

                    @Override
                    public void onFinish() {
                        wl.release();

                        hostActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                showAction(false);
                            }
                        });
                    }
                });
    }

    /**
     * Runs on mThumbThread. First it fills each shelf image still lacking data with its downloaded
     * thumb and caches it; then it fetches every magazine's uncached full image, showing it when
     * it belongs to the selection. Items are 20 ms apart, and an interrupt during a sleep ends the
     * whole method.
     */
    protected void downloadThumbs() {
        try {
            SolretoStore.ensureDir(MagazineStore.getHomeFolder());
            String baseUrl = SolretoApp.getUrl(R.string.url_base);
            IDownloader downloader = Downloader.getInstance();

            for (int i = 0; i < mShelves.getChildCount(); i++) {
                final BookImage image = (BookImage) mShelves.getChildAt(i);
                if (!image.hasData()) {
                    // Shelf child i is paired with mCollection.get(i), which relies on
                    // updateShelves having added images in list order.
                    String url = baseUrl + mCollection.get(i).getThumb();
                    final DownloadResult result = downloader.getSync(url);
                    // Only a successful result is shown and saved. Any other result leaves the
                    // image without data, so the next pass over the shelves tries it again.
                    if (result.getStatus() == DownloadResult.STATUS_SUCCESSFUL) {
                        final byte[] data = result.getData();
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                image.setRawData(data);
                                image.requestLayout();
                                mShelves.invalidate();
                            }
                        });
                        // The thumb is cached from this thread after the display update has been
                        // posted.
                        MagazineStore.saveThumb(image.getId(), data);
                    }
                }
                Thread.sleep(20);
            }

            // Second pass: full cover images, checked against the store rather than the shelf.
            for (Magazine mgz : mCollection) {
                if (!MagazineStore.hasImage(mgz.getId())) {
                    String url = baseUrl + mgz.getImage();
                    final DownloadResult result = downloader.getSync(url);
                    // Compared with the selection at the time the download finishes, so a later
                    // click shows the image only if it matches.
                    if (mgz.getId() == mMagazine.getId()) {
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BookShelf book = (BookShelf) findViewById(R.id.magazine_book);
                                book.setBookImage(result.getData());
                            }
                        });
                    }
                    MagazineStore.saveImage(mgz.getId(), result.getData());
                    Thread.sleep(20);
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
