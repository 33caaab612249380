/*
 * Holds process-wide state for the app: the signed-in account read from the local database, its
 * score and rank, screen size, fonts, image loading setup, an analytics tracker and two background
 * executors. getInstance builds the single instance on the first call from whichever activity it
 * is given. The constructor reads the database and display at that moment, so later changes are
 * seen only after destroy clears the instance and getInstance runs again. The static methods are
 * independent helpers for bitmaps, unit conversion, package lookup and URL parsing, and they need
 * no instance.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.seldetor.instameter2.clients.PurchaseClient;
import com.seldetor.instameter2.realm.Account;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Helper {

	public final String backUrl = "https://service.example/back";
	public final String instameterBackURL = "https://backend.example/instameter_back";
	
	public final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	public final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	public final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	public MyDatabase db;
	
	/**
	 * Product ids in a fixed order. The double-brace form builds an anonymous ArrayList subclass
	 * filled at construction.
	 */
	public final ArrayList<String> purchases = new ArrayList<String>() {{
        add("com.seldetor.instameter.engagement");
        add("com.seldetor.instameter.insights");
        add("com.seldetor.instameter.discover");
        add("com.seldetor.instameter.discoverplus");
    }};

	
	/**
	 * Stays null when the database has no logged-in user row.
	 */
	public String id = null;
	public int purchaseItem;
	public String pp;
	public String name;
	public String token = null;
	public String tokenBack = null;
	public String scoreDetails;
	public Account account;
	
	public String follows_count;
	public String followed_by_count;
	public String media_count;
	
	public final int followersLimit = 25000;
	
	public float score;
	public String scoreLbl;
	public String rankLbl;
	public int rank;
	
	
	public boolean adsEnabled = true;
	public boolean isAppOpen;
	public boolean unlockedEngagement;
	public boolean unlockedInsights;
	public boolean isRefreshCancelled;
	
	/**
	 * Each executor has one thread, so tasks sent to the same one run one at a time in submission
	 * order. destroy shuts both down.
	 */
	public ExecutorService executorService = Executors.newSingleThreadExecutor();
	public ExecutorService executorServiceBackground = Executors.newSingleThreadExecutor();
	
	public int screenWidth;
	public int screenHeight;
	public ImageLoader imageLoader; 
	public DisplayImageOptions options; 
	public Bitmap placeholder;
	public Handler handler;
	
	public int isFeed;
	public long isFeedTime;
	
	public Typeface fontLight;
	public Typeface fontRegular;
	public Typeface fontMedium;
	
	public Tracker mTracker;
	
	public float mDiscover = 0.99f;
	public float mDiscoverPlus = 9.99f;
	
	private static Helper objHelper;
	
	private Helper(Activity activity) {
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		mTracker = analytics.newTracker(R.xml.global_tracker);
		mTracker.setScreenName("Home");

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).build();
		// Initializes the library's global loader, which must happen before imageLoader is used
		// anywhere.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();
		
		final Bitmap bitImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.user_icon);
		// A rounded copy of the user icon, used as the image placeholder.
		placeholder = getRoundedCornerImage(bitImg);
		
		// Handler() binds to the Looper of the thread running the constructor, so its posts run on
		// the thread that first called getInstance.
		handler = new Handler();
		
		fontLight = Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf");
		fontRegular = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
		fontMedium = Typeface.createFromAsset(activity.getAssets(), "Roboto-Medium.ttf");
	
		db = new MyDatabase(activity);
		Cursor curs = db.getLoggedUser();
		
		// If the query returns several rows the last one wins, and with no rows the fields keep
		// their defaults.
		while (curs.moveToNext()) {
			id = curs.getString(curs.getColumnIndex("id"));
			token = curs.getString(curs.getColumnIndex("t"));
			tokenBack = curs.getString(curs.getColumnIndex("t2"));
			pp = curs.getString(curs.getColumnIndex("p"));
			score = curs.getFloat(curs.getColumnIndex("s"));
			name = curs.getString(curs.getColumnIndex("n"));
			scoreDetails = curs.getString(curs.getColumnIndex("s2"));
		}
		curs.close();	
		// Score is capped at 100 before ranking. Buckets include their top value: 25 gives rank 0,
		// 60 gives 2 and 100 gives 3, and any score at or below 25, negative included, gives 0.
		if(score > 100){
			score = 100;
		}
		if (score <= 25) {
			rank = 0;
		} else if (score <= 50) {
			rank = 1;
		} else if (score <= 75) {
			rank = 2;
		} else if (score <= 100) {
			rank = 3;
		}
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    screenWidth = displaymetrics.widthPixels;
	    // Starts as the full display height in pixels, and the status bar is subtracted below.
	    int heightNoStatus =  displaymetrics.heightPixels;	 
	    // Subtracts a fixed pixel status-bar height per density. Densities other than low, medium
	    // and high take the medium value in dp at the screen's density, for example a 1920px tall
	    // xxhdpi screen gives 1845.
	    switch(displaymetrics.densityDpi){
            case DisplayMetrics.DENSITY_HIGH:
                    heightNoStatus = heightNoStatus-HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
            case DisplayMetrics.DENSITY_MEDIUM:
                    heightNoStatus = heightNoStatus-MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            case DisplayMetrics.DENSITY_LOW:
                    heightNoStatus = heightNoStatus-LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
            default:
                    heightNoStatus = heightNoStatus-dpToPx(MEDIUM_DPI_STATUS_BAR_HEIGHT, activity.getResources());
	    }
	    screenHeight = heightNoStatus;
		
		// Unlock flags and feed counters start cleared on every construction, including after
		// destroy.
		isAppOpen = true;
		unlockedEngagement = false;
		unlockedInsights = false;
		isFeed = 0;
		isFeedTime = 0;
		
		rankLbl = db.getRank(id, score);
		// One decimal place and a percent sign in the default locale, so 42.0 becomes "42.0%".
		scoreLbl = String.format("%.01f%%", score);
		
		Cursor curs2 = db.getDashboard(id);

		// The last row wins, and without rows the three counts stay null.
		while (curs2.moveToNext()) {
			media_count = curs2.getString(curs2.getColumnIndex("m"));
			followed_by_count = curs2.getString(curs2.getColumnIndex("fb"));
			follows_count = curs2.getString(curs2.getColumnIndex("f"));
		}
		curs2.close();

	}
	/**
	 * shutdown lets tasks already queued finish. Clearing the static field makes the next
	 * getInstance build a fresh Helper.
	 */
	public void destroy(){
		executorService.shutdown();
		executorServiceBackground.shutdown();
		objHelper = null;
	}

	/**
	 * Not synchronized. The activity is used only on the first call, and later arguments are
	 * ignored.
	 */
	public static Helper getInstance(Activity activity){
		if (objHelper == null){
			objHelper = new Helper(activity);
		}
		return objHelper;
	}
	public MyDatabase getDatabase(){
		return db;
	}
	public static String md5(String string){
		return PurchaseClient.md5(string);
	}
	
	/**
	 * Always overwrites the same file and returns its path, or null if writing failed. The stream
	 * is not closed when compress throws.
	 */
	public static String saveToInternalSorage(Bitmap bitmapImage, Activity activity){
		ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath = new File(directory,"instameter.jpg");

		FileOutputStream fos = null;
		try {           
		    fos = new FileOutputStream(mypath);
		    bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
		    fos.close();
		} catch (Exception e) {
		    e.printStackTrace();
		    return null;
		}
		return mypath.getAbsolutePath();
	}
	/**
	 * Height comes before width here. Each scale factor is target over source for its axis, so a
	 * bitmap 200 wide and 100 high with newHeight 50 and newWidth 100 is scaled by 0.5 both ways.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	public Bitmap loadBitmapFromView(View v) {
	    // Renders the view into a square with sides of screenWidth, laying the view out to that
	    // size first so it has bounds to draw into. It depends on the instance's screenWidth.
	    Bitmap b = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, screenWidth, screenWidth);
	    v.draw(c);
	    return b;
	}

	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    // The output takes the size and config of bmp1. bmp2 is drawn on top from the top-left
	    // corner, and anything beyond bmp1's bounds is cut off.
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    canvas.drawBitmap(bmp2, 0, 0, null);
	    return bmOverlay;
	}

	public static boolean appInstalledOrNot(Activity activity, String uri) {
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try {
			// uri is used as a package name: a successful lookup means installed, and
			// NameNotFoundException means not installed.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The corner radius equals the full height, so on a square image the shape becomes a
		// circle.
		final float roundPx = bitmap.getHeight();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the source bitmap only where the grey rounded shape was drawn. The shape
		// therefore acts as a mask, and everything outside it stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	public static int dpToPx(int dp, Resources resources) {
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Adding 0.5 before truncation rounds to the nearest pixel, so 25 dp at density 1.5 gives
		// 37.5 + 0.5 = 38 px.
		return (int) (dp * displayMetrics.density + 0.5);
	}
	public static String getDomainName(String url) throws URISyntaxException{
		URI uri = new URI(url);
		String domain = uri.getHost();
		return domain != null && domain.startsWith("www.") ? domain.substring(4) : domain;
	}
	public static String getPath(String url) throws URISyntaxException{
		URI uri = new URI(url);
		// Drops the leading slash; an empty path stays empty. A null path, as from an opaque URI,
		// throws.
		return uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);
	}
}
