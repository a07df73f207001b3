/*
 * Fragment that fills a news screen from two network feeds: a horizontal strip of teasers and a
 * post list, shown in one column, or split across two when the layout has a second list. Both
 * feeds load when the activity is created and again through loadData. Each reply that parses
 * replaces the stored list, and the views are rebuilt on the UI thread. Tapping a teaser either
 * opens its link or starts a magazine chain: tidy and refresh the publication's magazine list,
 * find the magazine, and download and unzip its package if it is missing, asking for login or
 * purchase when it is not free. After unzipping, the chain runs again so the package now on disk
 * opens in GalleryActivity. The first post's image is fetched in the background, blurred on larger
 * screens, and kept in the fragment as the screen background.
 */
package com.raldanex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.devsmart.android.ui.HorizontalListView;
import com.solreto.adapter.PostsLazyAdapter;
import com.solreto.adapter.TeaserLazyAdapter;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Post;
import com.solreto.content.Publication;
import com.solreto.content.PurchaseInfo;
import com.solreto.content.Teaser;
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
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewsActivity extends SherlockFragment {
	/**
	 * KEY_ID, KEY_TITLE and KEY_SUB_ID name the extras put on the GalleryActivity intent by the
	 * secondaryDownload methods.
	 */
	public static String KEY_ID = "ID";
	public static String KEY_SUB_ID = "SUB_ID";
	public static String KEY_TITLE = "TITLE";
	public static String KEY_CONTENT = "CONTENT";

	/**
	 * Static so the static drawableFromUrl can read the base URL string; set in onAttach and
	 * shared by every instance.
	 */
	private static Activity hostActivity=null;
	/**
	 * Screen size in pixels, set in onCreateView and read by initImageLoader and ImageLoadTask.
	 * onAttach runs before onCreateView, so the first initImageLoader call sees the values left by
	 * an earlier view, or 0.
	 */
	static int width = 0;
	static int height = 0;
	/**
	 * Magazine the download chain is working on: set by the secondaryDownload methods and read by
	 * the prepare, verify and download methods. Starting another chain before one finishes
	 * replaces it.
	 */
	private Magazine currentMagazine;
	/**
	 * Replaced as a whole by the feed callbacks, never edited in place; the click handlers index
	 * into whichever list is current.
	 */
	private List<Post> posts = new ArrayList<Post>();
	private List<Teaser> teasers=new ArrayList<Teaser>();
	private PostsLazyAdapter sAdapter = null;
	private PostsLazyAdapter sAdapter2 = null;
	private TeaserLazyAdapter tla=null;
	private View mainview = null;
	private Date mLastUpdate;
	MyFileWriter mfw = new MyFileWriter();
	private Thread mDownloadThread;
	ListView mylistView = null;
	ListView mylistView2 = null;

	/**
	 * Publication used by processDownload, secondaryDownload and downloadData, which a paid
	 * teaser reaches through verifyAndDownload. The other teaser steps use 137 directly.
	 */
	int pubID = 137;
	private ViewPager pager=null;
	
	HorizontalListView hlistview=null;
	/**
	 * The two post columns: part1 takes the first half rounded down and part2 the rest, both
	 * rebuilt by updateNews.
	 */
	List<Post> part1 = new ArrayList<Post>();
	List<Post> part2 = new ArrayList<Post>();
	/**
	 * Kept after the first successful background load so later ImageLoadTask runs reuse it instead
	 * of downloading; hasbackground marks it as set.
	 */
	private Bitmap background=null;
	private boolean hasbackground=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainview = inflater.inflate(R.layout.news, container, false);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		
		width = display.getWidth();
		height = display.getHeight();
		EasyTracker.getTracker().sendView("News");
		return mainview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
		// The cast requires the host to be MainActivity. The pager is kept so the teaser strip can
		// stop it from taking horizontal swipes.
		pager =((MainActivity) hostActivity).getmViewPager();
		initImageLoader(hostActivity);
	}

	public static void initImageLoader(Context context) {

		// Default cache is 2 MB. On screens of at least 480x800 it becomes one eighth of the
		// memory class in MB, using integer division: a memory class of 64 gives 8 MB, and 24
		// gives 3 MB.
		int memoryCacheSize = (2 * 1024 * 1024);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			if (width >= 480 && height >= 800) {

				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				int memClass = am.getMemoryClass();
				memoryCacheSize = (memClass / 8) * 1024 * 1024;
			}
		}

		// LIFO serves the most recently requested image first, and loader threads run two steps
		// below normal priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheSize(memoryCacheSize)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mylistView2 is null when the inflated layout has no second list; updateNews and loadnews
		// use that to choose one or two columns.
		mylistView = (ListView) mainview.findViewById(R.id.newslistView);
		mylistView2 = (ListView) mainview.findViewById(R.id.newslistView2);
		
		hlistview=(HorizontalListView) mainview.findViewById(R.id.tipslistview);

		// Both requests start together and may complete in either order.
		loadteaser();
		loadnews();
	}

	
	private void loadteaser(){
		// A fresh adapter is made on each load; it gets its items and is attached only in
		// updateTeaser.
		tla = new TeaserLazyAdapter(getActivity());
		String url = SolretoApp.getUrl(R.string.url_teaser);
		Downloader.getInstance().get(url, new SolretoListener(hostActivity) {

			@Override
			public void onSuccess(byte[] data) {
				// A reply that does not parse keeps the teasers shown.
				List<Teaser> result = ContentFactory.getTeasers(new String(data));
				if (result != null) {
					teasers = result;
					// Views may only be touched on the UI thread, so the rebuild is posted there.
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTeaser();
							mLastUpdate = PublicationStore.getUpdateTime();
						}
					});
				}
			}
		});
	}
	
	private void loadnews() {
		sAdapter = new PostsLazyAdapter(getActivity());
		// The second adapter exists only for two-column layouts, matching the null check in
		// updateNews.
		if (mylistView2 != null) {
			sAdapter2 = new PostsLazyAdapter(getActivity());
		}
		String url = SolretoApp.getUrl(R.string.url_posts);
		Downloader.getInstance().get(url, new SolretoListener(hostActivity) {

			@Override
			public void onSuccess(byte[] data) {
				List<Post> result = ContentFactory.getPosts(new String(data));
				if (result != null) {
					posts = result;
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateNews();
							mLastUpdate = PublicationStore.getUpdateTime();
						}
					});
				}
			}
		});
	}

	private void updateTeaser(){
		
		tla.setItems(teasers);
		hlistview.setAdapter(tla);
		
		
		
		// Move events stop the surrounding ViewPager from taking the gesture, and up or cancel
		// hand it back, so swiping the strip does not flip pages.
		hlistview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pager is fetched again here if it was not available at attach time.
				if(pager==null)
					pager=((MainActivity) hostActivity).getmViewPager();
				switch (event.getAction()) {
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
	                // Let the pager intercept touch events again.
	            	pager.requestDisallowInterceptTouchEvent(false);
	                break;

	            case MotionEvent.ACTION_MOVE:
	                // Keep the pager from intercepting while scrolling the list.
	            	pager.requestDisallowInterceptTouchEvent(true);
	                break;
	        	}
				
				return true;
			}
		});
		
		hlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Taps do nothing offline. A teaser with no link is a magazine and enters the
				// teaser download chain; one with a link is opened through ACTION_VIEW.
				if (mfw.checkForInternet(getActivity())) {
					if(teasers.get(position).getLink()==null){
					EasyTracker.getTracker().sendEvent("Download", null,
							"DownloadFromTipp", null);
					processDownloadTeaser(teasers.get(position).getMagazineId());
					}else{
						String teaserUrl=teasers.get(position).getLink();
						Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(teaserUrl));
                        startActivity(i);
					}
				}
			}
		});
		// Prefetch for magazine teasers whose publication is not known locally (pub id 0 or less).
		// The detail request gives the pub id, and the list request then updates that
		// publication's magazines, so a later tap can find them.
		for(int i=0;i<teasers.size();i++){
			final Teaser current=teasers.get(i);
			if(current.getLink()==null){
				int storedPubID=PublicationStore.getPubID(current.getMagazineId());
				if(storedPubID<=0){
					String url = String.format(SolretoApp
							.getUrl(R.string.url_magazine_detail), current.getMagazineId());
					Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
						@Override
						public void onSuccess(byte[] data) {
							Magazine mgz = ContentFactory.getMagazine(new String(data));
							if (mgz != null) {
								Log.d("NEWS", "update teaser successo: "+mgz.getPubId());
								final int pubsID=mgz.getPubId();
								String url = String.format(SolretoApp
										.getUrl(R.string.url_publication_list),pubsID);
								Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
									@Override
									public void onSuccess(byte[] data) {
										List<Magazine> mgzs = ContentFactory.getMagazines(new String(data));
										// The magazines are stored only if the device still
										// reports a connection when the second reply arrives.
										if(mgzs != null && mfw.checkForInternet(getActivity())){
											MagazineStore.update(pubsID, mgzs);
										}
									}
								});
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Prefixes the path with the url_base string, opens a blocking HTTP connection and decodes the
	 * body, so it must run off the UI thread, as ImageLoadTask does. It returns null when the body
	 * is not a decodable image and throws on connection or read errors.
	 */
	public static Bitmap drawableFromUrl(String url) throws IOException {
		
	    HttpURLConnection connection = (HttpURLConnection)new URL(hostActivity.getString(R.string.url_base)+url).openConnection();
	    connection.connect();
	    InputStream input = connection.getInputStream();
	    Bitmap bitmap = BitmapFactory.decodeStream(input);
	    input.close();
	    connection.disconnect();
	    return bitmap;
	}
	
	/**
	 * Rebuilds the post views. With two lists, index i goes to part1 when i < size/2: for 5 posts
	 * size/2 is 2, so indices 0-1 fill the left list and 2-4 the right. Each click stores the
	 * tapped post with storeTempPost, then starts PostActivity if the post has no link and
	 * PostWebActivity if it has one.
	 */
	private void updateNews() {
		// Cleared first because the same column lists are reused across reloads.
		part1.clear();
		part2.clear();
		if (mylistView2 != null) {
			for (int i = 0; i < posts.size(); i++) {
				if (i < (posts.size() / 2)) {
					part1.add(posts.get(i));
				} else {
					part2.add(posts.get(i));
				}

			}
			sAdapter.setItems(part1);
			sAdapter2.setItems(part2);
			mylistView.setAdapter(sAdapter);
			mylistView2.setAdapter(sAdapter2);
			// The flags keep images loading during a normal scroll and pause them during a fling.
			mylistView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),false, true));
			mylistView2.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),false, true));
			mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Left-list positions map straight to part1; the right list's handler uses
					// part2 the same way.
					if ((part1.get(position).getLink() == null)) {
						PublicationStore.storeTempPost(part1.get(position));
						Intent i = new Intent(hostActivity, PostActivity.class);
						startActivity(i);
					} else {
						PublicationStore.storeTempPost(part1.get(position));
						Intent i = new Intent(hostActivity, PostWebActivity.class);
						startActivity(i);
					}
				}
			});
			mylistView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if ((part2.get(position).getLink() == null)) {
						PublicationStore.storeTempPost(part2.get(position));
						Intent i = new Intent(hostActivity, PostActivity.class);
						startActivity(i);
					} else {
						PublicationStore.storeTempPost(part2.get(position));
						Intent i = new Intent(hostActivity, PostWebActivity.class);
						startActivity(i);
					}
				}
			});
			// Both lists return to the top after every reload.
			mylistView.setSelection(0);
			mylistView2.setSelection(0);
		} else {
			sAdapter.setItems(posts);
			mylistView.setAdapter(sAdapter);
			mylistView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),false,true));
			mylistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (posts.get(position).getLink() == null) {
						PublicationStore.storeTempPost(posts.get(position));
						Intent i = new Intent(hostActivity, PostActivity.class);
						startActivity(i);
					} else {
						PublicationStore.storeTempPost(posts.get(position));
						Intent i = new Intent(hostActivity, PostWebActivity.class);
						startActivity(i);
					}
				}
			});
			mylistView.setSelection(0);
		}
		
		// The second array element only raises the param count to two, which marks this as the
		// background load; its text is never read.
		if (posts.size() > 0)
			new ImageLoadTask().execute(new String[]{posts.get(0).getImage_url(),"backgroundimage"});
	}

	
	
	
	/**
	 * Loads one image off the UI thread. With two or more params it is the background load: it
	 * reuses the cached bitmap if present, and on success shows the result in mainimageView.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
		boolean loadmain=false;
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Bitmap doInBackground(String... param) {
        	if(param.length>1)
        		loadmain=true;
			Bitmap bitmap=null;
			try{
        	// Any failure, including a null hostActivity or an I/O error, yields null, which
        	// leaves the view unchanged.
        	if(loadmain && hasbackground)
        		bitmap = background;
        	else
        		bitmap= drawableFromUrl(param[0]);
			}catch(Exception e){
				e.printStackTrace();
				bitmap=null;
			}
			
        	return bitmap;
        }
        protected void onProgressUpdate(String... progress) {

        }
        protected void onPostExecute(Bitmap ret) {
        	if(ret!=null && loadmain){
        		if(!hasbackground){
        		// Blur with radius 5 only above Gingerbread and on screens of at least 480x800,
        		// otherwise the raw bitmap is used. Once hasbackground is set, later runs show the
        		// cached bitmap again without blurring it twice.
        		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD && width>=480 && height>=800){
        	    	background=BitmapHelper.fastblur(ret,5);
        	    }else
        	    	background=ret;
        		}
        	    ((ImageView)mainview.findViewById(R.id.mainimageView)).setImageBitmap(background);
            	hasbackground=true;
        	}
        }
    }

	/**
	 * Public refresh entry point; reruns both feed requests with new adapters.
	 */
	public void loadData() {
			loadteaser();
			loadnews();
	}

	/**
	 * First step of the magazine chain, and also run again by downloadData after unzipping.
	 * Magazines flagged for removal leave the list only when no package is stored for them, and
	 * the store is saved once if any left. When a list refresh is needed, the chain goes on only
	 * if MagazineStore.update returns true; a failed request, a reply that does not parse or a
	 * false result ends it.
	 */
	protected void processDownload(int magid) {
		Publication pub = PublicationStore.get(pubID);
		final List<Magazine> mgzs = pub.getMagazines();
		if (mgzs != null) {
			boolean change = false;
			// An explicit iterator lets entries be removed during the walk without a
			// ConcurrentModificationException.
			for (Iterator<Magazine> i = mgzs.iterator(); i.hasNext();) {
				Magazine mgz = i.next();
				if (mgz.isRemove()) {
					if (!MagazineStore.hasPackage(mgz.getId())) {
						i.remove();
						change = true;
					}
				}
			}
			if (change) {
				PublicationStore.saveAll();
			}
		}
		if (pub.isUpdateMgz()) {
			String url = String.format(
					SolretoApp.getUrl(R.string.url_publication_list), pubID);
			Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory
							.getMagazines(new String(data));
					if (mgzs != null) {
						if (MagazineStore.update(pubID, mgzs)) {
							secondaryDownload(magid);
						}
					}
				}
			});
		} else {
			secondaryDownload(magid);
		}
	}

	/**
	 * A magazine counts as downloaded when its directory at MagazineStore.getPath exists.
	 */
	protected boolean hasPackage(int magid) {
		return SolretoStore.existDir(MagazineStore.getPath(magid));
	}

	/**
	 * Same steps as processDownload, with publication 137 fixed and continuing through the teaser
	 * variants.
	 */
	protected void processDownloadTeaser(int magid) {
		Publication pub = PublicationStore.get(137);
		final List<Magazine> mgzs = pub.getMagazines();
		if (mgzs != null) {
			boolean change = false;
			for (Iterator<Magazine> i = mgzs.iterator(); i.hasNext();) {
				Magazine mgz = i.next();
				if (mgz.isRemove()) {
					if (!MagazineStore.hasPackage(mgz.getId())) {
						i.remove();
						change = true;
					}
				}
			}
			if (change) {
				PublicationStore.saveAll();
			}
		}
		if (pub.isUpdateMgz()) {
			String url = String.format(
				SolretoApp.getUrl(R.string.url_publication_list), 137);
			Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
				@Override
				public void onSuccess(byte[] data) {
					List<Magazine> mgzs = ContentFactory
							.getMagazines(new String(data));
					if (mgzs != null) {
						if (MagazineStore.update(137, mgzs)) {
							secondaryDownloadTeaser(magid);
					}
				}
			}
		});	
		} else {
			secondaryDownloadTeaser(magid);
		}
	}
	
	/**
	 * Second step. With no package it looks up the magazine, and if it is found prepareDownload
	 * decides how to fetch it. If not, the list is fetched again, and the step is retried only
	 * when the update succeeds and the new list holds the id, so an id the server lacks ends the
	 * chain instead of looping. With a package it opens GalleryActivity, first fetching and saving
	 * the detail if none is stored.
	 */
	protected void secondaryDownload(int mgzid) {
		if (!hasPackage(mgzid)) {
			Publication pub = PublicationStore.get(pubID);
			List<Magazine> mgzs = pub.getMagazines();
			// Find mgz
			currentMagazine = null;
			for (Magazine mgz : mgzs) {
				if (mgz.getId() == mgzid) {
					currentMagazine = mgz;
					break;
				}
			}
			if (currentMagazine == null) {
				String url = String.format(
					SolretoApp.getUrl(R.string.url_publication_list),
					pubID);

				Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
					@Override
					public void onSuccess(byte[] data) {
						List<Magazine> mgzs = ContentFactory
								.getMagazines(new String(data));
						if (mgzs != null) {
							if (MagazineStore.update(pubID, mgzs)) {
								// Try again
								boolean doit = false;
								for (Magazine mgz : mgzs) {
									if (mgz.getId() == mgzid) {
										doit = true;
										break;
									}
								}
								if (doit) {
									secondaryDownload(mgzid);
								}
							}
						}
					}
				});
			} else {
				prepareDownload();
			}
		} else {
			currentMagazine = MagazineStore.get(pubID,mgzid);
			final Intent intent = new Intent(hostActivity,GalleryActivity.class);
			intent.putExtra(KEY_ID,currentMagazine.getId());
			intent.putExtra(KEY_TITLE,currentMagazine.getName());
			intent.putExtra(KEY_SUB_ID,pubID);
			// The gallery opens only after the detail request succeeds and parses. The extras were
			// filled before updateBy, so the title is the name stored before the merge.
			if(!currentMagazine.hasDetail()){
				String url = String.format(SolretoApp
						.getUrl(R.string.url_magazine_detail), currentMagazine.getId());
				Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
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
			}else{
				startActivity(intent);
			}
		}
	}
	
	
	
	/**
	 * Teaser counterpart of secondaryDownload with publication 137 fixed; it hands off to
	 * prepareDownloadTeaser.
	 */
	protected void secondaryDownloadTeaser(int mgzid) {
		if (!hasPackage(mgzid)) {
			Publication pub = PublicationStore.get(137);
			List<Magazine> mgzs = pub.getMagazines();
			// Find mgz
			currentMagazine = null;
			for (Magazine mgz : mgzs) {
				if (mgz.getId() == mgzid) {
					currentMagazine = mgz;
					break;
				}
			}
			if (currentMagazine == null) {
				String url = String.format(
					SolretoApp.getUrl(R.string.url_publication_list),137);

				Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
					@Override
					public void onSuccess(byte[] data) {
						List<Magazine> mgzs = ContentFactory
								.getMagazines(new String(data));
						if (mgzs != null) {
							if (MagazineStore.update(137, mgzs)) {
								// Try again
								boolean doit = false;
								for (Magazine mgz : mgzs) {
									if (mgz.getId() == mgzid) {
										doit = true;
										break;
									}
								}
								if (doit) {
									secondaryDownloadTeaser(mgzid);
								}
							}
						}
					}
				});
			} else {
				prepareDownloadTeaser();
			}
		} else {
			currentMagazine = MagazineStore.get(137,mgzid);
			final Intent intent = new Intent(hostActivity,GalleryActivity.class);
			intent.putExtra(KEY_ID,currentMagazine.getId());
			intent.putExtra(KEY_TITLE,currentMagazine.getName());
			intent.putExtra(KEY_SUB_ID,137);
			if(!currentMagazine.hasDetail()){
				String url = String.format(SolretoApp
						.getUrl(R.string.url_magazine_detail), currentMagazine.getId());
				Downloader.getInstance().get(url, new SolretoListener(hostActivity) {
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
			}else{
				startActivity(intent);
			}
		}
	}

	/**
	 * Free magazines download at once. Paid ones need a login: when logged in, the server is asked
	 * to verify access. Otherwise a login prompt appears, and verification runs only if an account
	 * is logged in when it closes, so cancelling ends the chain.
	 */
	private void prepareDownload() {
		if (currentMagazine.isFree()) {
			downloadData(currentMagazine.getId());
		} else {
			if (AccountStore.isLoggedIn()) {
				verifyAndDownload();
			} else {


				SolretoPrompt dialog = new SolretoPrompt(hostActivity);
				
				dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dlg) {
						if(AccountStore.isLoggedIn()){
							verifyAndDownload();
						}
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * Free teaser magazines use downloadDataTeaser; paid ones share verifyAndDownload with
	 * prepareDownload.
	 */
	private void prepareDownloadTeaser() {
		if (currentMagazine.isFree()) {
			downloadDataTeaser(currentMagazine.getId());
		} else {
			if (AccountStore.isLoggedIn()) {
				verifyAndDownload();
			} else {


				SolretoPrompt dialog = new SolretoPrompt(hostActivity);
				
				dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dlg) {
						if(AccountStore.isLoggedIn()){
							verifyAndDownload();
						}
					}
				});
				dialog.show();
			}
		}
	}

	

	protected void alertPurchase(PurchaseInfo info) {
		SolretoPurchase dialog = new SolretoPurchase(hostActivity, info);
		dialog.show();
	}

	/**
	 * Asks the server whether the current account may have the magazine. The id is read before the
	 * request, so the package fetched does not follow later changes to currentMagazine. Allowed
	 * leads to downloadData, a refusal shows the purchase dialog on the UI thread, and a reply
	 * that does not parse does nothing.
	 */
	private void verifyAndDownload() {
		final int id = currentMagazine.getId();
		final String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_verify), id);
		Downloader.getInstance().get(url,
				new SolretoListener(hostActivity) {
					@Override
					public void onSuccess(byte[] data) {
						final PurchaseInfo info = ContentFactory
								.getPurchaseInfo(new String(data));
						if (info != null) {
							if (info.isAllowed()) {
								downloadData(id);
							} else {
								hostActivity.runOnUiThread(new Runnable() {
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

	/**
	 * Taken when the fragment is constructed and shared by both download methods as the place the
	 * package zip lands before unzipping.
	 */
	final String tempFile = SolretoStore.getTempFile();

	/**
	 * Downloads the package zip to tempFile. On success it ensures the home folder exists, unzips
	 * into the magazine's path, deletes the zip and calls processDownload again. This time
	 * hasPackage is true, so the chain opens the gallery. If unzipping fails, the zip stays and
	 * the chain stops.
	 */
	private void downloadData(final int magid) {

		String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_package), magid);

		mDownloadThread = Downloader.getInstance().getToFile(url, tempFile,
				new SolretoListener(hostActivity, false, currentMagazine.getName(),PublicationStore.get(pubID).getName()) {
					@Override
					public void onSuccess(byte[] data) {
						SolretoStore.ensureDir(MagazineStore.getHomeFolder());
						if (ZipHelper.unzip(tempFile,
								MagazineStore.getPath(magid))) {
							SolretoStore.deleteFile(tempFile);
							processDownload(magid);
						}
					}
				});
	}
	
	
	/**
	 * Teaser variant with the same steps, using publication 137 for the listener's name and
	 * processDownloadTeaser to run the chain again.
	 */
	private void downloadDataTeaser(final int magid) {

		String url = String.format(
				SolretoApp.getUrl(R.string.url_magazine_package), magid);

		mDownloadThread = Downloader.getInstance().getToFile(url, tempFile,
				new SolretoListener(hostActivity, false, currentMagazine.getName(), PublicationStore.get(137).getName()) {
					@Override
					public void onSuccess(byte[] data) {
						SolretoStore.ensureDir(MagazineStore.getHomeFolder());
						if (ZipHelper.unzip(tempFile,
								MagazineStore.getPath(magid))) {
							SolretoStore.deleteFile(tempFile);
							processDownloadTeaser(magid);
						}
					}
				});
		}

}
