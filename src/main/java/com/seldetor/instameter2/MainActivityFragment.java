/*
 * Runs the home screen: it shows the user's score, rank and profile picture, hosts a three-page
 * dashboard pager and two side drawers, and shares a bottom bar between a banner ad and a refresh
 * progress panel. A refresh run is a chain of callbacks. refreshNew resets the shared counters,
 * refreshProfile reads the profile, refreshFollowers and refreshFollowing page through the
 * follower lists, refreshPhotos sums likes and comments, and refreshScore posts the totals to the
 * backend and shows the result. Replies from the Instagram API are parsed on helper's executors,
 * and view changes go back through AsyncJob.doOnMainThread or helper.handler. The background loops
 * refreshMutual and scanFriend reschedule themselves while helper.isAppOpen holds. Purchase and ad
 * flags are cached in SharedPreferences under SHA-256 hashed keys and kept in step with the
 * backend by checkForMessages.
 */
package com.seldetor.instameter2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.codec.binary.Hex;
import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the three dashboard tab buttons, and OnPageChangeListener so that
 * swiping the pager keeps the tab styling and the small indicator bar in step with the visible
 * page.
 */
public class MainActivityFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * State object shared with MainActivity and taken in onCreate. An account switch sets it to
	 * null, so the async callbacks below check helper != null && helper.isAppOpen before they use
	 * it.
	 */
	private Helper helper;
	private Activity activity;
	/**
	 * True while the account has no score yet (helper.score == 0). It is passed to the pager
	 * adapter and to checkForMessages, and updateProgress(100) clears it once a refresh run ends.
	 */
	private boolean _first;
	private ImageView pp;
	private TextView popularity, rankLbl;
	private ImageView arrow;
	private TextView progressText; 
	private ProgressBar progress;
	private LockableScrollView scrollview;
	private DrawerLayout navDrawer, settingsDrawer;
	private DashActivityPager adapterViewPager = null;
	private ViewPager vp;
	private LinearLayout wrap, wrap_promo, refresh_wrap;
	private Button promo_btn, btn_dashboard, btn_engagement, btn_discover;
	private RelativeLayout ad_wrap, bottom_wrap, ad_close;
	private TextView promo_title, promo_descrip;
	private ImageView promo_icon; 
	private AdView mAdView;
	/**
	 * dashScrollBar is the 115 x 5 dp tab indicator, moved sideways through its left margin.
	 * progressLoader is the spinner that turns while a refresh runs.
	 */
	private View dashScrollBar, progressLoader;
	/**
	 * created_time strings of the oldest and the newest photo seen in the current run. They stay
	 * empty until refreshPhotos reads its first item, and refreshNew empties them again.
	 */
	private String first_photo, last_photo;
	/**
	 * Running totals of one refresh run. scanCount counts the items of the current stage and is
	 * zeroed at that stage's last page, so followers, following and photos each count from 0.
	 */
	private long likes_count, comments_count, scanCount;
	/**
	 * 1-based number of the dashboard page last selected (pager position + 1).
	 * onPageScrollStateChanged reads it when a swipe settles.
	 */
	private int _pageDash;
	private ImageView navBtn1img, navBtn2img;
	private ListView notifList;
	private MainActivitySettingsListAdapter settingsAdapter;
	private ListView settingsList;
	/**
	 * Account ids in settings-list order: row n (n >= 1) maps to index n - 1. A switch moves the
	 * chosen id to index 0 before the activity restarts.
	 */
	private ArrayList<String> accountIds = new ArrayList<String>();
	/**
	 * Empty public constructor so the framework can re-create the fragment. newInstance adds
	 * nothing to it.
	 */
	public MainActivityFragment() {  }
	public static MainActivityFragment newInstance() {
        return new MainActivityFragment();
    }
	
    /**
     * Runs before any view exists, so it only prepares state: purchase flags from preferences, the
     * rank, first-run detection, the pager adapter and the first message check with the backend.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this.getActivity();
		// The fragment relies on being hosted by MainActivity. This cast, and the later ones,
		// throw ClassCastException under any other activity.
		helper = ((MainActivity) activity).gethelper();
		
		// Reports the Home screen view to the analytics tracker held by helper.
		helper.mTracker.setScreenName("Home");
   		helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
   		
		// The dashboard starts on page 1, the first pager item.
		_pageDash = 1;
		
		// Purchase flags are stored as hashed key/value pairs
		SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
		// Each flag is a stored pair. The key is SHA-256 of "1" + id + token + tokenBack + suffix,
		// the value is SHA-256 of tokenBack + suffix, and both are hex strings. digest() resets
		// the MessageDigest, so each update starts a fresh hash. Suffix 5 marks ads turned off, 4
		// an unlocked engagement (which also turns ads off), and 1 unlocked insights. A missing
		// key reads as "0", which no 64-character hex value equals.
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 5).getBytes());
			String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
			messageDigest.update((helper.tokenBack + 5).getBytes());
			String valueHash = new String(Hex.encodeHex(messageDigest.digest()));
			// Key and value both depend on the id and the tokens, so another account or a new
			// login reads none of these stored flags.
			if (prefs.getString(keyHash, "0").equals(valueHash)) helper.adsEnabled = false;
			
			messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 4).getBytes());
			keyHash = new String(Hex.encodeHex(messageDigest.digest()));
			messageDigest.update((helper.tokenBack + 4).getBytes());
			valueHash = new String(Hex.encodeHex(messageDigest.digest()));
			if (prefs.getString(keyHash, "0").equals(valueHash)) {
				helper.unlockedEngagement = true;
				helper.adsEnabled = false;
			}
			
			messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 1).getBytes());
			keyHash = new String(Hex.encodeHex(messageDigest.digest()));
			messageDigest.update((helper.tokenBack + 1).getBytes());
			valueHash = new String(Hex.encodeHex(messageDigest.digest()));
			if (prefs.getString(keyHash, "0").equals(valueHash)) helper.unlockedInsights = true;
		} catch (NoSuchAlgorithmException e) { }
		
		// Clamps the score and sets helper.rank before the first-run check reads the score.
		calculateRank();
		// A score of exactly 0 means no refresh has finished for this account yet.
		if (helper.score == 0) {
			_first = true;
		} else {
			SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			// A nonzero "b" + id value starts both background loops: one friend-scoring pass and
			// one mutual-follow pass. Each pass schedules the next one itself.
			int scannedBack = preferences.getInt("b" + helper.id, 0);
			if (scannedBack != 0) {
				scanFriend(null);
				refreshMutual();
			}
		}
		// The adapter is built here with _first. onCreateView attaches it to the pager later.
		adapterViewPager = new DashActivityPager(((FragmentActivity) activity).getSupportFragmentManager(), _first, activity);
		// Fetches purchases, prices and messages. The promo banner and blast message are skipped
		// when this is the first run.
		checkForMessages(_first);
		((MainActivity) activity).checkPushReg();
	}
    
    /**
     * Forwards a purchase result to the pager adapter, so onCreate must have created the adapter
     * first.
     */
    public void finishPurchase(boolean success, int id) {
    	adapterViewPager.finishPurchase(success, id);
    }
   
    /**
     * Removes the banner for good on the main thread. The AdView is detached and destroyed, and
     * ad_wrap's tag becomes 0, so showAd and updateProgress no longer bring the ad back. The
     * shared bottom bar is hidden only when the refresh panel is not using it.
     */
    public void removeAds() {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				ad_wrap.removeView(mAdView);
				mAdView.removeAllViews();
				mAdView.destroy();
				ad_wrap.setTag(0);
				ad_wrap.setVisibility(View.GONE);
				ad_close.setVisibility(View.GONE);
				helper.adsEnabled = false;
				if (refresh_wrap.getVisibility() == View.GONE) bottom_wrap.setVisibility(View.GONE);
			}
		});
	}
    
    /**
     * Requests a banner and records the result in ad_wrap's tag, 1 when loaded and 0 when failed.
     * showAd and updateProgress read that tag later to decide whether the ad may reappear.
     */
    public void initAds() {
		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				AdRequest adRequest = new AdRequest.Builder().build();													
				mAdView.loadAd(adRequest);
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() { super.onAdClosed(); }

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						 // The null checks let a callback that finds the layouts unset return
						 // without touching them.
						 if (bottom_wrap != null && refresh_wrap != null) {
							 // While the refresh panel is showing, the bottom bar stays visible
							 // because the panel sits inside it.
							 if (refresh_wrap.getVisibility() == View.GONE) {
								 bottom_wrap.setVisibility(View.GONE);
								 ad_close.setVisibility(View.GONE);
							 }
							 if (ad_wrap != null) ad_wrap.setTag(0);
						 }
					}

					@Override
					public void onAdLeftApplication() { super.onAdLeftApplication(); }

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						 // A purchase or a backend toggle may have turned ads off while the
						 // request was loading. The loaded ad then stays hidden.
						 if (bottom_wrap != null && helper.adsEnabled && !helper.unlockedEngagement) {
							bottom_wrap.setVisibility(View.VISIBLE);
							if (ad_wrap != null) {
								ad_wrap.setTag(1);
								// During a refresh the ad is only marked as ready. updateProgress
								// slides it in once the panel closes.
								if (refresh_wrap.getVisibility() == View.GONE) {
									ad_close.setVisibility(View.VISIBLE);
									YoYo.with(Techniques.SlideInUp).duration(250).playOn(mAdView);
								}
							}
						}
					}

					@Override
					public void onAdOpened() { super.onAdOpened(); }
					
				});
			}
		});
	}
    
    /**
     * Looks up every view, sets fonts, listeners and the starting values, then decides whether a
     * refresh must start at once. The layouts that the ad and refresh code use (refresh_wrap,
     * bottom_wrap, ad_wrap, ad_close) are assigned only in its second half.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_activity_fragment, container, false);
		// The AdView is looked up before anything else so that initAds can use it right away.
		mAdView = (AdView) view.findViewById(R.id.adView);
		// Ads load only when engagement is locked and no stored flag has turned ads off.
		if (!helper.unlockedEngagement && helper.adsEnabled) initAds();
		 
		scrollview = (LockableScrollView) view.findViewById(R.id.scrollview);
		dashScrollBar = view.findViewById(R.id.dashScrollBar);
		navDrawer = (DrawerLayout) view.findViewById(R.id.navDrawer);
		// Dragging a drawer hides the ad, and when the drawer comes to rest closed the ad returns.
		// Opening a drawer by button goes through toggleNav, which hides the ad itself.
		navDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) { }
			@Override
			public void onDrawerOpened(View drawerView) { }
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { }
			@Override
			public void onDrawerStateChanged(int newState) {
				 switch (newState) {
			        case DrawerLayout.STATE_DRAGGING:
			        	hideAd();
			            break;
			        case DrawerLayout.STATE_IDLE:
			        	if (!navDrawer.isDrawerOpen(Gravity.LEFT)) showAd();
			            break;
		        }
			}
		});
		settingsDrawer = (DrawerLayout) view.findViewById(R.id.settingsDrawer);
		settingsDrawer.setDrawerListener(null);
		// While the settings drawer is open, the left drawer is locked closed so the two cannot be
		// open together. Closing the settings drawer unlocks it.
		settingsDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) { navDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED); }
			@Override
			public void onDrawerOpened(View drawerView) { navDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED); }
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) { }
			@Override
			public void onDrawerStateChanged(int newState) {
				 switch (newState) {
			        case DrawerLayout.STATE_DRAGGING:
			        	hideAd();
			            break;
			        case DrawerLayout.STATE_IDLE:
			        	if (!settingsDrawer.isDrawerOpen(Gravity.RIGHT)) showAd();
			            break;
		        }
			}
		});
		navBtn1img = (ImageView) view.findViewById(R.id.navBtn1img);
		// Both nav buttons go through toggleNav, which reads the tag the clicked view carries: 1
		// opens the left drawer and 2 the right one.
		Button navBtn1 = (Button) view.findViewById(R.id.navBtn1);
		navBtn1.setOnClickListener(null);
		navBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				toggleNav(v);
			}
		});
		navBtn2img = (ImageView) view.findViewById(R.id.navBtn2img);
		Button navBtn2 = (Button) view.findViewById(R.id.navBtn2);
		navBtn2.setOnClickListener(null);
		navBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNav(v);
			}
		});

		TextView settingsLbl = (TextView) view.findViewById(R.id.settingLbl);
		settingsLbl.setTypeface(helper.fontMedium);
		
		Button settingsBtn = (Button) view.findViewById(R.id.settingBtn);
		settingsBtn.setTypeface(helper.fontMedium);
		
		TextView notifLbl = (TextView) view.findViewById(R.id.notifLbl);
		notifLbl.setTypeface(helper.fontMedium);
		
		// Any adapter left on the list is dropped. resetNotifListData sets the real one further
		// down.
		notifList = (ListView) view.findViewById(R.id.notifList);
		notifList.setAdapter(null);
		
		Button notifBtn = (Button) view.findViewById(R.id.notifBtn);
		notifBtn.setTypeface(helper.fontMedium);
		notifBtn.setOnClickListener(null);
		// Deletes this account's stored notifications, empties the adapter that resetNotifListData
		// set, and drops the row listener because no rows remain. The cast relies on that adapter
		// already being in place.
		notifBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helper.db.clearNotifs(helper.id);
				MainActivityNotifListAdapter notifAdapter = (MainActivityNotifListAdapter) notifList.getAdapter();
				notifAdapter.clearData();
				notifList.setOnItemClickListener(null);
			}
		});
		
		// The indicator is 115 x 5 dp at the bottom of its parent. onPageScrolled and
		// selectDashButton move it between three slots through its left margin.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Helper.dpToPx(115, getResources()) , Helper.dpToPx(5, getResources()));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dashScrollBar.setLayoutParams(params);
		
		popularity = (TextView) view.findViewById(R.id.popularity);
		popularity.setTypeface(helper.fontMedium);
		popularity.setText(helper.scoreLbl);
		
		TextView popularitySub = (TextView) view.findViewById(R.id.popularity_sub);
		popularitySub.setTypeface(helper.fontLight);
		
		rankLbl = (TextView) view.findViewById(R.id.rank);
		rankLbl.setTypeface(helper.fontMedium);
		rankLbl.setText(helper.rankLbl);
		
		TextView rankSub = (TextView) view.findViewById(R.id.rank_sub);
		rankSub.setTypeface(helper.fontLight);
		
		arrow = (ImageView) view.findViewById(R.id.arrow);
		// Sets the gauge needle at once (duration 0, fill after) to 180 degrees times score / 100,
		// turning about the middle of its right edge. For example, score 40 gives 72 degrees.
		RotateAnimation rAnim = new RotateAnimation(0, 180*(helper.score/100), Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,(float) 0.5);
		rAnim.setRepeatCount(0);
		rAnim.setFillAfter(true);
		rAnim.setInterpolator(new LinearInterpolator());
		rAnim.setDuration(0);
		arrow.startAnimation(rAnim);
		
		progressText = (TextView) view.findViewById(R.id.progressText);
		progressLoader = view.findViewById(R.id.progressLoader);

		Button share = (Button) view.findViewById(R.id.share);
		share.setTypeface(helper.fontRegular);
		share.setOnClickListener(null);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareRank();
			}
		});

		Button refresh = (Button) view.findViewById(R.id.refresh);
		refresh.setTypeface(helper.fontRegular);
		refresh.setOnClickListener(null);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a refresh already shows its panel, so this button cannot start a
				// second run on top of one in progress.
				if (refresh_wrap.getVisibility() == View.GONE) {
					refreshNew();
				}
			}
		});

		pp = (ImageView) view.findViewById(R.id.pp);
		// Shows the placeholder until the image loader delivers the picture, then replaces it with
		// a rounded copy.
		pp.setImageBitmap(helper.placeholder);
		helper.imageLoader.loadImage(helper.pp, helper.options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				pp.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
			}
		});
		
		// The dashboard tab starts selected (green, medium font) and the other two tabs start
		// white. onClick reads each button's tag as the page it selects.
		btn_dashboard = (Button) view.findViewById(R.id.btn_dashboard);
		btn_dashboard.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
		btn_dashboard.setTextColor(getResources().getColor(R.color.green));
		btn_dashboard.setTypeface(helper.fontMedium);
		btn_dashboard.setOnClickListener(null);
		btn_dashboard.setOnClickListener(this);
		
		btn_engagement = (Button) view.findViewById(R.id.btn_engagement);
		btn_engagement.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
		btn_engagement.setTextColor(getResources().getColor(R.color.white));
		btn_engagement.setTypeface(helper.fontRegular);
		btn_engagement.setOnClickListener(null);
		btn_engagement.setOnClickListener(this);
		
		btn_discover = (Button) view.findViewById(R.id.btn_discover);
		btn_discover.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
		btn_discover.setTextColor(getResources().getColor(R.color.white));
		btn_discover.setTypeface(helper.fontRegular);
		btn_discover.setOnClickListener(null);
		btn_discover.setOnClickListener(this);
		
		vp = (ViewPager) view.findViewById(R.id.vpDash);
		vp.setAdapter(null);
		vp.setAdapter(adapterViewPager);
		vp.setOnPageChangeListener(null);
		vp.setOnPageChangeListener(this);
		// With three pages, a limit of 2 keeps all of them created at all times.
		vp.setOffscreenPageLimit(2);
		
		// Fills the notification list now. The settings list is filled once settingsList has been
		// found on the next line.
		resetNotifListData();
		settingsList = (ListView) view.findViewById(R.id.settingsList);
		resetSettingsListData();
		
		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		// These four layouts make up the bottom bar: the refresh panel, the bar itself, the ad
		// container and its close button.
		refresh_wrap = (LinearLayout) view.findViewById(R.id.refresh_wrap);
		bottom_wrap = (RelativeLayout) view.findViewById(R.id.bottom_wrap);
		ad_wrap = (RelativeLayout) view.findViewById(R.id.ad_wrap);
		ad_close = (RelativeLayout) view.findViewById(R.id.ad_close_wrap);
		// The close button hides the ad and then calls generateRemoveAds on the activity.
		ad_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAd();
				((MainActivity) activity).generateRemoveAds();
			}
		});  
		// First run: start a refresh at once, signal a new notification and put a dot on the
		// Discover tab.
		if (helper.score == 0) {
			refreshNew();
			newNotification();
			btn_discover.setCompoundDrawablesWithIntrinsicBounds(btn_discover.getCompoundDrawables()[0], null, getResources().getDrawable(R.drawable.new_messages_dot), null);
		} else {
			SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
			// Times are in epoch seconds. A refresh starts by itself when the last successful one
			// ("rt", written by refreshScore) is more than 86400 s, one day, old. With no stored
			// value the default 0 always qualifies.
			long refreshTimeDiscover = prefs.getLong(helper.id + "rd", 0L);
			long timeToday = System.currentTimeMillis() / 1000L;
			long refreshTime = prefs.getLong(helper.id + "rt", 0L);
			long timeYest = timeToday-86400L;
			if (refreshTime < timeYest) refreshNew();
			
			// The Discover dot appears when the tab was last opened ("rd", written by
			// selectDashButton for page 3) more than 21600 s, six hours, ago.
			long sixHoursAgo = timeToday-21600L;
			if (refreshTimeDiscover < sixHoursAgo) {
				btn_discover.setCompoundDrawablesWithIntrinsicBounds(btn_discover.getCompoundDrawables()[0], null, getResources().getDrawable(R.drawable.new_messages_dot), null);
			}
		}
		// The promo views are kept in fields for setupPromo. wrap is the area that shareRank
		// captures.
		wrap = (LinearLayout) view.findViewById(R.id.wrap);
		wrap_promo = (LinearLayout) view.findViewById(R.id.wrap_promo);
		promo_title = (TextView) view.findViewById(R.id.promo_title);
		promo_descrip = (TextView) view.findViewById(R.id.promo_descrip);
		promo_btn = (Button) view.findViewById(R.id.promo_btn);
		promo_icon = (ImageView) view.findViewById(R.id.promo_icon);
		return view;
	}
    
    /**
     * Restores the bottom bar after a drawer or the Discover page hid it. While the refresh panel
     * is up only the bar returns. Otherwise the ad is resumed, and if it has loaded (tag 1) and
     * the bar is hidden, it slides in with its close button. ad_wrap's tag must already hold a
     * number, set by initAds or removeAds, for the parse to succeed.
     */
    public void showAd() {
    	if (refresh_wrap.getVisibility() == View.VISIBLE) bottom_wrap.setVisibility(View.VISIBLE);
    	else if (helper.adsEnabled && !helper.unlockedEngagement) {
    		mAdView.resume();
    		if (Integer.parseInt(ad_wrap.getTag().toString()) == 1 && bottom_wrap.getVisibility() == View.GONE) {
				bottom_wrap.setVisibility(View.VISIBLE);
				ad_wrap.setVisibility(View.VISIBLE);
				ad_close.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideInUp).duration(250).playOn(mAdView);
			}
    	}
    }
    
    /**
     * Pauses the ad and hides the whole bottom bar, including a refresh panel inside it.
     * refreshProfile shows the bar again right after calling this.
     */
    public void hideAd() {
    	mAdView.pause();
    	bottom_wrap.setVisibility(View.GONE);
    	ad_wrap.setVisibility(View.GONE);
    	ad_close.setVisibility(View.GONE);
    }
    
    /**
     * The AdView follows the fragment's lifecycle: resume, pause and destroy are forwarded to it.
     */
    @Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}
    
    @Override
	public void onPause() {
		mAdView.pause();
		super.onPause();
	}
    
    @Override
	public void onDestroy() { 
		mAdView.destroy();
		super.onDestroy();
	}
    
    /**
     * Shows a promo banner sent by the backend. It starts at height 0 and grows to 58 dp after 100
     * ms. Either button of the dialog removes the banner and stores its version as "bVersion",
     * which checkForMessages sends with every request. color must be a form Color.parseColor
     * accepts, such as #RRGGBB, or it throws IllegalArgumentException. Once wrap_promo is null,
     * later calls do nothing.
     */
    public void setupPromo(String title, String descrip, String icon, final String link, String color, final float version) {
		if (wrap_promo != null) {
			Drawable drawable = wrap_promo.getBackground();
			drawable.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrap_promo.getLayoutParams();
			// Height 0 lets the later resize animate the banner up from nothing.
			params.height = 0;
			wrap_promo.setLayoutParams(params);
			wrap_promo.setVisibility(View.VISIBLE);
			wrap_promo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle(null);
					alert.setMessage(null);
					alert.setCancelable(true);
					alert.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							wrap_promo.setVisibility(View.GONE);
							// After this wrap_promo is null, so the guard at the top of setupPromo
							// stops any later promo.
							wrap_promo.removeAllViews();
							wrap_promo = null;
							SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
							Editor editor = prefs.edit();
							editor.putFloat("bVersion", version);
    				    	    editor.commit();
						}
					});
					alert.setNegativeButton("Open in Google Play", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							wrap_promo.setVisibility(View.GONE);
							wrap_promo.removeAllViews();
							wrap_promo = null;
							SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
							Editor editor = prefs.edit();
							editor.putFloat("bVersion", version);
    				    	editor.commit();
    				    	// The link from the backend is opened through ACTION_VIEW.
    				    	// startActivity throws ActivityNotFoundException if no app handles it.
    				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    						startActivity(browserIntent);
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				}					
			});
			
			promo_title.setTypeface(helper.fontMedium);
			promo_title.setText(title);
			
			promo_descrip.setTypeface(helper.fontRegular);
			promo_descrip.setText(descrip);
			
			promo_btn.setTypeface(helper.fontMedium);
			// The icon is loaded by URL into promo_icon.
			helper.imageLoader.displayImage(icon, promo_icon);
					
			// Delayed because getWidth and getHeight return 0 until the banner has been laid out,
			// and resize reads both.
			helper.handler.postDelayed(new Runnable() {
		        @Override
				public void run() {
		        	resize(Helper.dpToPx(58, getResources()), wrap_promo, false);
		        }
		    }, 100);
		}
	}
    
    /**
     * Animates v's height from its current value to height over 350 ms and keeps the width. With
     * hide set, wrap_promo, not v, is removed 100 ms after the animation ends, and only while
     * helper exists and the app is open.
     */
    public void resize(final int height, final View v, final boolean hide) {
		ResizeAnimation animation = new ResizeAnimation(v);
	    animation.setDuration(350);
	    animation.setParams(v.getWidth(), v.getWidth(), v.getHeight(), height); 
	    animation.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if (hide && helper != null && helper.isAppOpen) {
				    helper.handler.postDelayed(new Runnable() {
				        @Override
						public void run() {
							wrap_promo.setVisibility(View.GONE);
							wrap_promo.removeAllViews();
							wrap_promo = null;							
				        }
				    }, 100);
				}
		    }
		    @Override
			public void onAnimationRepeat(Animation animation) { }
		    @Override
			public void onAnimationStart(Animation animation) { }
	    });
	    v.startAnimation(animation);
	}

	/**
	 * Builds a screenshot of wrap with a square overlay of screenWidth x screenWidth drawn over
	 * it, saves it to the media store and sends the saved image to the Instagram app alone.
	 * Without that app, a dialog offers its store page, trying the market: scheme first and the
	 * web page when no app handles that scheme.
	 */
	public void shareRank() {
		if (Helper.appInstalledOrNot(activity, "com.instagram.android")) {
			Bitmap oldImage =  helper.loadBitmapFromView(wrap);
			Bitmap img1 = BitmapFactory.decodeResource(getResources(), R.drawable.share_overlay_rank);
			// The overlay is scaled to a square as wide as the screen, whatever the source
			// bitmap's proportions.
			Bitmap img2 = Bitmap.createScaledBitmap(img1, helper.screenWidth, helper.screenWidth, true);
			Bitmap shareImage = Helper.overlay(oldImage, img2);
			// wrap is set to full-screen size after the capture, so the captured bitmap is not
			// affected by this change.
			FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) wrap.getLayoutParams();
	    	params.height = helper.screenHeight;
	    	params.width = helper.screenWidth;
			wrap.setLayoutParams(params);
			
			// insertImage returns null when the save fails, which leads to the alert below instead
			// of a share.
			String filePath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), shareImage, "Instameter", "Search Instameter on iPhone or Android \n#instameter");
			if (filePath == null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			    alert.setTitle("Save failed");
			    alert.setMessage("Instameter could not save a screenshot to your gallery");
			    alert.setCancelable(true);
			    alert.setNegativeButton("Ok", null);
			    AlertDialog alertDialog = alert.create();
			    alertDialog.show();
			}
			else {
			    Intent share = new Intent(Intent.ACTION_SEND);
			    share.setType("image/*");
			    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
			    share.putExtra(Intent.EXTRA_TEXT, "Search Instameter on iPhone or Android \n#instameter"); 
			    // Restricting the intent to the one package skips the chooser. The image goes in
			    // EXTRA_STREAM and the caption in EXTRA_TEXT.
			    share.setPackage("com.instagram.android");
			    startActivity(share);
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		    alert.setTitle("Instagram app required");
		    alert.setMessage("Please install instagram to share your popularity");
		    alert.setCancelable(true);
		    alert.setNegativeButton("Later", null);
		    alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int which) {
		        	try {
		    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
		    		} catch (ActivityNotFoundException anfe) {
		    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
		    		}
		        }
		    });
		    AlertDialog alertDialog = alert.create();
		    alertDialog.show();
		}
	}
    
    /**
     * Grows the settings button's dot to 8 x 8 dp over 500 ms. The work runs through
     * doOnMainThread, so callers on any thread may use it.
     */
    public void newNotificationSettings() {
    	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				navBtn2img.requestFocus();
				ResizeAnimation animation = new ResizeAnimation(navBtn2img);
				animation.setDuration(500);
				animation.setParams(navBtn2img.getWidth(), Helper.dpToPx(8, getResources()), navBtn2img.getHeight(), Helper.dpToPx(8, getResources()));
				navBtn2img.setAnimation(animation);
				animation.startNow();
				navBtn2img.startAnimation(animation);
    		}
		});
	}
    
    /**
     * Rebuilds the account list from the database columns id, n and p, keeping accountIds in the
     * same order as the rows. Positions after the accounts are fixed rows: size + 7 scrolls to
     * messages and size + 9 opens a support page in the browser. For example, with three accounts
     * these are rows 10 and 12.
     */
    public void resetSettingsListData() {
    	settingsList.setOnItemClickListener(null);
		settingsList.setAdapter(null);
		
		accountIds.clear();
		ArrayList<String> accountNames = new ArrayList<String>();
		ArrayList<String> accountPics = new ArrayList<String>();
		Cursor curs = helper.db.getAccounts();
		while (curs.moveToNext()) {
			accountIds.add(curs.getString(curs.getColumnIndex("id")));
			accountNames.add(curs.getString(curs.getColumnIndex("n")));
			accountPics.add(curs.getString(curs.getColumnIndex("p")));
		}
		// The cursor is closed once all rows are copied into the three lists.
		curs.close();

		settingsAdapter = new MainActivitySettingsListAdapter(activity, accountPics, accountNames, accountIds);
		settingsList.setAdapter(settingsAdapter);
		
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapter, final View v, final int position, long id) {
		    	// Rows 1 to size are accounts, and row 1 only closes the drawer. Any other row
		    	// moves its id to the front of accountIds, locks the screen, closes the drawer
		    	// after 400 ms, and 400 ms after that switches the database to that account, tears
		    	// down helper and restarts the activity with its own intent.
		    	if (position > 0 && position <= accountIds.size()) {
		    		// Tag 2 makes toggleNav take its branch that closes whichever drawer is open.
		    		v.setTag(2);
		        	if (position == 1) {
		        		toggleNav(v);
		        	} else {
			    		final String account = accountIds.get(position-1);
			    		accountIds.remove(position-1);
			    		accountIds.add(0, account);
			    		// The adapter receives the old index so its rows are reordered the same
			    		// way as accountIds.
			    		settingsAdapter.updateData(position-1);
			    		((MainActivity) activity).lockScreen();
			    		helper.handler.postDelayed(new Runnable() {
				    		@Override
							public void run() {
				    			toggleNav(v);
				    			helper.handler.postDelayed(new Runnable() {
		    			    		@Override
									public void run() {
		    			    			helper.db.switchUser(account);
		    			    			helper.db.close();
		        						helper.imageLoader.destroy();
		        						helper.handler.removeCallbacksAndMessages(null);
		        						helper.destroy();
		        						// From here helper is null. Callbacks that still fire stop
		        						// at their helper != null checks.
		        						helper = null;
		        						
		        					    Intent intent = activity.getIntent();
		        					    activity.finish();
		        					    // finish followed by starting the same intent restarts the
		        					    // activity for the switched account.
		        					    startActivity(intent);    			    				
		    			    		}
		    			    	}, 400);
				    		}
				    	}, 400);
		        	}
		    	} else if (position == accountIds.size()+7) {
					((MainActivity) activity).scrollToMessages();
		    	} else if (position == accountIds.size()+9) {
			    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-support.example/product-support"));
					startActivity(browserIntent);
		    	}
		    }
		});
    }
    
    /**
     * Shrinks the settings dot to 0 x 0 over 500 ms. toggleNav calls it when the right drawer
     * opens by button.
     */
    public void clearNotificationSettings() {
    	ResizeAnimation animation = new ResizeAnimation(navBtn2img);
		animation.setDuration(500);
		animation.setParams(navBtn2img.getWidth(), 0, navBtn2img.getHeight(), 0);
		navBtn2img.startAnimation(animation);
	}
  
    /**
     * Signals new notifications. The left button's dot is set to 1 dp and animated to 8 dp, the
     * list is reloaded and a short sound plays. Each call creates its own MediaPlayer and releases
     * it when playback completes.
     */
    public void newNotification() {
    	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			@Override
			public void doInUIThread() {
				navBtn1img.requestFocus();
				RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams) navBtn1img.getLayoutParams();
				params.width = Helper.dpToPx(1, getResources());
				params.height = Helper.dpToPx(1, getResources());
				navBtn1img.setLayoutParams(params);
				ResizeAnimation animation = new ResizeAnimation(navBtn1img);
				animation.setDuration(500);
				animation.setParams(navBtn1img.getWidth(), Helper.dpToPx(8, getResources()), navBtn1img.getHeight(), Helper.dpToPx(8, getResources()));
				navBtn1img.requestLayout();
				navBtn1img.startAnimation(animation);
				resetNotifListData();
				final MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.positive);
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
    		}
		});
	}
    
    public void clearNotification() {
    	ResizeAnimation animation = new ResizeAnimation(navBtn1img);
		animation.setDuration(500);
		animation.setParams(navBtn1img.getWidth(), 0, navBtn1img.getHeight(), 0);
		navBtn1img.startAnimation(animation);
	}
    
    /**
     * Reloads this account's notifications from getNotifs(id, 0). Column ty is the type and
     * decides the click action; d and d2 go to the adapter alongside it. A fresh adapter is set
     * even when there are no rows, so the clear button's cast finds one.
     */
    public void resetNotifListData() {
    	notifList.setOnItemClickListener(null);
    	notifList.setAdapter(null);
    	final ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> data2 = new ArrayList<String>();
        ArrayList<String> data3 = new ArrayList<String>();
    	Cursor curs = helper.db.getNotifs(helper.id, 0);
    	while (curs.moveToNext()) {
    		data.add(curs.getString(curs.getColumnIndex("ty")));
    		data2.add(curs.getString(curs.getColumnIndex("d")));
    		data3.add(curs.getString(curs.getColumnIndex("d2")));
    	}
    	curs.close();
    	// The row listener exists only when there are rows, and data is captured by it for the
    	// type lookup.
    	if (data.size() > 0) {
    		notifList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {
					// Every handled type first closes the drawer (tag 2), then navigates 400 ms
					// later. Types 0 and 2 go to page 1, 1 and 3 to page 2, and 4 to messages.
					// Types 5 and 6, 8, 9 and 10 need pager item 1 and then go to pages 10, 6, 7
					// and 8. Type 7 and unknown types do nothing, and ty must parse as an int.
					switch (Integer.parseInt(data.get(position))) {
						case 0:
						case 2:
							v.setTag(2);
							toggleNav(v);
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(1, false);
								}
							}, 400);
							break;
						case 1:
						case 3:
							v.setTag(2);
							toggleNav(v);
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(2, false);
								}
							}, 400);
							break;
						case 4:
							v.setTag(2);
							toggleNav(v);
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToMessages();
								}
							}, 400);
							break;
						case 5:
						case 6:
							v.setTag(2);
							toggleNav(v);
							// If the pager shows another item, it moves to item 1 at 400 ms and
							// the page scroll slips to 800 ms. Otherwise the scroll runs at 400
							// ms. The same timing repeats for types 8, 9 and 10.
							int animTime = 400;
							if (vp.getCurrentItem() != 1) {
								helper.handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										vp.setCurrentItem(1, true);
									}
								}, animTime);
								animTime += 400;
							}
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(10, false);
								}
							}, animTime);
							break;
						case 8:
							v.setTag(2);
							toggleNav(v);
							int animTime1 = 400;
							if (vp.getCurrentItem() != 1) {
								helper.handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										vp.setCurrentItem(1, true);
									}
								}, animTime1);
								animTime1 += 400;
							}
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(6, false);
								}
							}, animTime1);
							break;
						case 9:
							v.setTag(2);
							toggleNav(v);
							int animTime2 = 400;
							if (vp.getCurrentItem() != 1) {
								helper.handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										vp.setCurrentItem(1, true);
									}
								}, animTime2);
								animTime2 += 400;
							}
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(7, false);
								}
							}, animTime2);
							break;
						case 10:
							v.setTag(2);
							toggleNav(v);
							int animTime3 = 400;
							if (vp.getCurrentItem() != 1) {
								helper.handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										vp.setCurrentItem(1, true);
									}
								}, animTime3);
								animTime3 += 400;
							}
							helper.handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									((MainActivity) activity).scrollToPage(8, false);
								}
							}, animTime3);
							break;
					}
				}
			});
    	} else notifList.setOnItemClickListener(null);
    	MainActivityNotifListAdapter notifAdapter = new MainActivityNotifListAdapter(activity, data, data2, data3);
		notifList.setAdapter(notifAdapter);
    }
    
    /**
     * Starts a full refresh run. If helper is null it is fetched again from the activity. The run
     * fields are reset before any request because refreshFollowers, refreshFollowing and
     * refreshPhotos add into them. A score of 0 marks the run as a first run.
     */
    public void refreshNew() {
    	if (activity != null) {
	    	if (helper == null) helper = ((MainActivity) activity).gethelper();
	    	if (helper != null && activity != null) { 
	    		if (helper.score == 0) _first = true;
				first_photo = "";
				last_photo = "";
				likes_count = 0L;
		    	comments_count = 0L;
		    	scanCount = 0;
		    	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
					@Override
					public void doInUIThread() {
						updateProgress(5, "Connecting..");
						// One time value in epoch seconds for the whole run. Every stage passes
						// this same string to its database writes.
						final String time = "" + System.currentTimeMillis() / 1000L;
				    	refreshProfile(time, 0);
		    		}
				});
	    	}
    	}
	}
    
    /**
     * Asks for confirmation, then removes the account whose list position is stored in v's tag.
     * Position p maps to accountIds[p - 1], as in the settings list's click handler, and the
     * adapter drops the same index.
     */
    public void removeAccount(final View v) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("Confirm");
	    alert.setMessage("Are you sure you would like to remove this account?");
	    alert.setCancelable(true);
	    alert.setNegativeButton("Cancel", null);
	    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	        	int position = Integer.parseInt(v.getTag().toString());
	        	String account = accountIds.get(position-1);
	    		helper.db.removeUser(account);
	    		accountIds.remove(position-1);
	    		settingsAdapter.removeData(position-1);
	        }
	    });
	    AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Caps the score at 100 and buckets it into quarters: up to 25 is rank 0, above 25 up to 50 is
	 * 1, above 50 up to 75 is 2, and above 75 is 3. For example, 60 gives rank 2, and 140 is first
	 * clamped to 100 and gives rank 3. Scores of 25 or less, negatives included, give rank 0.
	 */
	public void calculateRank() {
		if (helper.score > 100) helper.score = 100;
		if (helper.score <= 25) helper.rank = 0;
		else if (helper.score <= 50) helper.rank = 1;
		else if (helper.score <= 75) helper.rank = 2;
		else if (helper.score <= 100) helper.rank = 3;
	}
	
	/**
	 * Applies an engagement purchase locally: ads are removed and the pager unlocks its content.
	 */
	public void unlockEngagement() {
		removeAds();
		adapterViewPager.unlockEngagement();
	}
    
	/**
	 * Posts a notifs request with the account id, the backend token, the stored promo and blast
	 * versions and the device type. The reply is handled on helper.executorServiceBackground.
	 * Purchase flags are synced both ways with the hashed preferences, prices are updated,
	 * messages are stored, and the promo, blast and ad toggle are applied. A code other than 200
	 * or a parse error stops the handler at that point after printing a stack trace, and an HTTP
	 * failure is ignored.
	 */
	public void checkForMessages(final boolean first) {
		if (activity != null) {
			final SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
			// Anonymous RequestParams subclass whose instance initializer calls add, so the
			// parameters are filled in during construction.
			RequestParams params = new RequestParams() {
				{
					add("t", "notifs");
					add("id", helper.id);
					add("t2", helper.tokenBack);
					// The versions default to 0.0 when nothing was stored yet.
					add("bVersion", String.valueOf(prefs.getFloat("bVersion", 0)));
					add("mVersion", String.valueOf(prefs.getFloat("mVersion", 0)));
					add("device", "android");
				}
			};
			RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
	        		AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
						@Override
						public void doOnBackground() {
							try {
								int code = Integer.parseInt(response.get("code").toString());
								if (code == 200) {
									final JSONObject data = response.getJSONObject("data");
									
									JSONObject purchases = data.getJSONObject("purchases");
									// org.json returns a JSON integer as an Integer, so equals(1)
									// holds only for the number 1. A string "1" or the number 1.0
									// counts as not purchased.
									if (purchases.get("i").equals(1)) {							
										// The stored pair is written only when the flag changes,
										// with the same hashing as onCreate and suffix 1.
										if (!helper.unlockedInsights) {
											helper.unlockedInsights = true;
											MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
											messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 1).getBytes());
											String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
											messageDigest.update((helper.tokenBack + 1).getBytes());
											String valueHash = new String(Hex.encodeHex(messageDigest.digest()));
											Editor editor = prefs.edit();
			 				    	  		editor.putString(keyHash, valueHash);
			 				    	  		editor.commit();
		    				    	  	}
									} else {
										if (helper.unlockedInsights) {
											helper.unlockedInsights = false;
											MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
											messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 1).getBytes());
											String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
											Editor editor = prefs.edit();
			 				    	  		editor.remove(keyHash);
			 				    	  		editor.commit();
										}
									}
									
									if (purchases.get("e").equals(1)) {							
										if (!helper.unlockedEngagement) {
											helper.unlockedEngagement = true;
											// View changes go back to the main thread. The
											// engagement page is 519 dp tall when unlocked and 629
											// dp when locked, and the pager is resized only while
											// it shows that item.
											AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													removeAds();
													adapterViewPager.unlockEngagement();
													if (vp.getCurrentItem() == 1) vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(519, getResources())));
												}
											});
											
											MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
											messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 4).getBytes());
											String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
											messageDigest.update((helper.tokenBack + 4).getBytes());
											String valueHash = new String(Hex.encodeHex(messageDigest.digest()));
											Editor editor = prefs.edit();
			 				    	  		editor.putString(keyHash, valueHash);
			 				    	  		editor.commit();
		    				    	  	}
									} else {
										if (helper.unlockedEngagement) {
											helper.unlockedEngagement = false;
											AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													adapterViewPager.lockEngagement();
													if (vp.getCurrentItem() == 1) vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(629, getResources())));
												}
											});
											MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
											messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 4).getBytes());
											String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
											Editor editor = prefs.edit();
			 				    	  		editor.remove(keyHash);
			 				    	  		editor.commit();
										}
									}
									
									JSONObject prices = data.getJSONObject("prices");
									// d and dp are parsed as floats. A non-numeric value throws
									// NumberFormatException and ends the handler here, before any
									// message is stored.
									if (prices != null) {
										helper.mDiscover = Float.parseFloat(prices.getString("d"));
										helper.mDiscoverPlus = Float.parseFloat(prices.getString("dp"));
									}

									final JSONArray messages = data.getJSONArray("messages");
									long time = System.currentTimeMillis() / 1000L;
									helper.db.startTransaction();
									JSONObject obj;
									// Message i gets time + i as its stamp, so a batch of three at
									// t is stored as t, t+1 and t+2 and keeps its order. The
									// inserts share one transaction.
									for (int i = 0; i < messages.length(); i++) {
										obj = messages.getJSONObject(i);
										helper.db.insertMessage(helper.id, obj.getString("message"), (i + time) + "", 1);
				    		    	}
									helper.db.endTransaction();
									
									SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
									Editor editor = preferences.edit();
	    				    	  	// The "nm" + id counter is set back to 0 once the messages are
	    				    	  	// stored.
	    				    	  	editor.putInt("nm" + helper.id, 0);
	    				    	  	editor.commit();
	    				    	  	
	    				    	  	// The promo is built on the main thread because setupPromo
	    				    	  	// changes views. A missing promo field ends that job with a
	    				    	  	// printed JSONException.
	    				    	  	if (data.has("promo") && !first) {
	    				    	  		final JSONObject promo = data.getJSONObject("promo");
	    				    	  		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
										@Override
										public void doInUIThread() {
											try {
												String icon = promo.getString("icon");
												String title = promo.getString("title");
												String color = promo.getString("color");
												String description = promo.getString("description");
												float version = Float.parseFloat(promo.getString("version"));
												String link = promo.getString("link");
												setupPromo(title, description, icon, link, color, version);
											} catch (JSONException e) { e.printStackTrace(); }
										}
									});
	    				    	  	}
	    				    	  	
	    				    	  	if (data.has("blast") && !first) {
	    				    	  		JSONObject blast = data.getJSONObject("blast");
				    		    		// The blast is stamped time + messages.length(), one past
				    		    		// the batch: with three messages at t it gets t+3. Its
				    		    		// version is saved as "mVersion", so the next request
				    		    		// reports it.
				    		    		int messagesCount = messages.length();
				    		    		String message = blast.getString("message");
				    		    		float version = Float.parseFloat(blast.getString("version"));
				    		    		helper.db.insertMessage(helper.id, message, (messagesCount + time) + "", 1);
				    		    		editor.putFloat("mVersion", version);
		    				    	  	editor.commit();
				    		    	}
	    				    	  	
	    				    	  	// toggle.a of 1 turns ads on. If they were off and engagement
	    				    	  	// is locked, a banner is requested and the ads-off key is
	    				    	  	// removed. A value of 0 turns ads off and writes the suffix-5
	    				    	  	// pair, as a purchase would. Any other value changes nothing.
	    				    	  	if (data.has("toggle")) {
	    				    	  		JSONObject toggle = data.getJSONObject("toggle");
	    				    	  		int t = toggle.getInt("a");
	    				    	  		if (t == 1) {
	    				    	  			if (!helper.adsEnabled && !helper.unlockedEngagement) {
	    				    	  				initAds();
	    				    	  				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
	    				    	  				messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 5).getBytes());
		    				    	  			String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
		    				    	  			// Removing needs only the key, so the value hash is
		    				    	  			// not computed here.
		    				    	  			editor.remove(keyHash);
		    				    	  			editor.commit();
	    				    	  			}
	    				    	  			helper.adsEnabled = true;
	    				    	  		} else if (t == 0) {
	    				    	  			if (helper.adsEnabled) removeAds();
	    				    	  			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
	    				    	  			messageDigest.update((1 + helper.id + helper.token + helper.tokenBack + 5).getBytes());
	    				    	  			String keyHash = new String(Hex.encodeHex(messageDigest.digest()));
	    				    	  			messageDigest.update((helper.tokenBack + 5).getBytes());
	    				    	  			String valueHash = new String(Hex.encodeHex(messageDigest.digest()));
	    				    	  			editor.putString(keyHash, valueHash);
	    				    	  			editor.commit();
	    				    	  			helper.adsEnabled = false;
	    				    	  		}
	    				    	  	}
	    				    	  	
	    				    	  	// The list and the dot refresh when the reply carried messages
	    				    	  	// or a blast.
	    				    	  	if (messages.length() > 0 || data.has("blast")) {
    				    	  			AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
										@Override
										public void doInUIThread() {
											resetNotifListData();
		    				    			newNotification();
										}
									});    				    	  			
    				    	  		}
	    				    	  	
	    				    	} else throw new Exception();
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		    		};
		    		// RejectedExecutionException means the executor takes no more jobs, for
		    		// example after shutdown. The reply is then dropped.
		    		try {
		    			AsyncJob.doInBackground(job, helper.executorServiceBackground);
		    	  	} catch (RejectedExecutionException e) { 
		    	  		e.printStackTrace();
		    	  	}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) { }
			});
		}
	}

	/**
	 * Passes the chosen Discover mode to the pager and jumps to the Discover item without
	 * animation. Position 0 also reloads the data 100 ms later.
	 */
	public void toggleDiscover(int position) {
		adapterViewPager.toggleDiscover(position);
		vp.setCurrentItem(2, false);
		if (position == 0) {
			helper.handler.postDelayed(new Runnable() {
		        @Override 
				public void run() {
		        	adapterViewPager.loadData();
		        }
		    }, 100);
		}
	}

	/**
	 * Spins the loader without end, one turn per 750 ms about its centre, until
	 * updateProgress(100) clears it.
	 */
	public void startRefreshLoader() {
		RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	rAnim.setRepeatCount(Animation.INFINITE);
    	rAnim.setInterpolator(new LinearInterpolator());
    	rAnim.setDuration(750);
    	progressLoader.startAnimation(rAnim);
	}
	
	/**
	 * Animates the bar to progressAmount (0 to 100) over 500 ms and shows text. 5 marks the start
	 * of a run and starts the spinner. 100 marks its end, on success or on error. 1.5 s later it
	 * hides the panel, gives the bar back to a loaded ad, resets the bar to 0 and clears the
	 * first-run flag. The callers keep this scale: 5 connecting, 10 profile, 10-35 followers,
	 * 35-60 following, 60-80 photos, 95 scoring.
	 */
	public void updateProgress(int progressAmount, String text) {
		if (progressAmount == 5) startRefreshLoader();
		else if (progressAmount == 100) {
			progressLoader.clearAnimation();
			helper.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh_wrap.setVisibility(View.GONE);
					// bottom_wrap is hidden first, so that showAd, which reopens only a hidden
					// bar, can slide the ad back in.
					if (Integer.parseInt(ad_wrap.getTag().toString()) == 1 && helper.adsEnabled) {
						bottom_wrap.setVisibility(View.GONE);
						showAd();
					} else {
						bottom_wrap.setVisibility(View.GONE);
						ad_close.setVisibility(View.GONE);
					}
					progress.setProgress(0);
					progressText.setText("Connecting..");
					if (_first) _first = false;
				}
			}, 1500);
		}
		ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", new int[]{progressAmount});
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
		progressText.setText(text);
	}

	/**
	 * Offers a new login when the API rejects the token. "Log In" calls logout on the activity.
	 */
	public void promptLogout() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("Please log in");
	    alert.setMessage("You were logged out, please log back in");
	    alert.setCancelable(true);
	    alert.setNegativeButton("Later", null);
	    alert.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	        	((MainActivity) activity).logout();
	        }
	    });
	    AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Shown after the retries when the API reports its rate limit. It only informs the user.
	 */
	public void promptTokens() {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
	    alert.setTitle("Refresh Limit Reached");
	    alert.setMessage("Instagram refresh limit has been reached for this hour, please try again in 60 minutes");
	    alert.setCancelable(true);
	    alert.setNegativeButton("OK", null);
	    AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * First stage of a run. It shows the refresh panel in the bottom bar, waits 500 ms, then reads
	 * the user's profile. The counts are kept on helper as strings for the later progress maths
	 * and the database is updated. Control then goes to refreshFollowers, or for accounts whose
	 * followers plus follows exceed helper.followersLimit, straight to refreshPhotos with eight
	 * "-" placeholders in the dashboard list. HTTP failures are retried with retryCount + 1, four
	 * attempts in all.
	 */
	public void refreshProfile(final String time, final int retryCount) {
		if (helper != null && helper.isAppOpen) {
			if (refresh_wrap.getVisibility() == View.GONE) {
				hideAd();
				bottom_wrap.setVisibility(View.VISIBLE);
				refresh_wrap.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.SlideInUp).duration(250).playOn(refresh_wrap);
			}
			helper.handler.postDelayed(new Runnable() {
		        @Override
				public void run() {
		        	RequestParams params = new RequestParams();
					params.add("access_token", helper.token);
					RestClient.get("https://api.instagram.com/v1/users/" + helper.id, params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
							if (helper != null && helper.isAppOpen) {
								AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
									@Override
									public void doOnBackground() {
										// A reply that is not a profile ends the refresh as a failure does.
										final AsyncJob.OnMainThreadJob failed = new AsyncJob.OnMainThreadJob() {
											@Override
											public void doInUIThread() {
												updateProgress(100, "Error:Instagram servers are busy");
											}
										};
										try {
											JSONObject meta = response.getJSONObject("meta");
											int code = Integer.parseInt(meta.get("code").toString());
											// meta.code must be 200. Any other code, like a parse
											// error, runs failed and ends the run at 100 percent.
											if (meta != null && code == 200) {
												JSONObject obj  = response.getJSONObject("data");
												final String responseId = obj.get("id").toString();
												final String responsePic = obj.get("profile_picture").toString();
												final String responseUsername = obj.get("username").toString();
												final String responseMedia;
												final String responseFollowedBy;
												final String responseFollows;
												
												JSONObject responseCounts = obj.getJSONObject("counts");
												responseFollows = responseCounts.get("follows").toString(); 
												responseFollowedBy = responseCounts.get("followed_by").toString();
												responseMedia = responseCounts.get("media").toString();
												
												// For example, 900 followers and 300 follows make
												// 1200. Above followersLimit the stored dashboard
												// info is cleared, and the follower scans are
												// skipped further down.
												int friendsCount = Integer.parseInt(responseFollowedBy) + Integer.parseInt(responseFollows);
												if (friendsCount > helper.followersLimit) helper.db.clearAllDashInfo(helper.id);
												helper.media_count = responseMedia;
												helper.followed_by_count = responseFollowedBy;
												helper.follows_count = responseFollows;
												helper.name = responseUsername;
												// The picture is reloaded only when its URL changed.
												// The bitmap arrives from the loader, so the view
												// update is posted to the main thread.
												if (!helper.pp.equals(responsePic)) {
													helper.pp = responsePic;
													helper.imageLoader.loadImage(responsePic, helper.options, new SimpleImageLoadingListener() {
														@Override
														public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
															AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
																@Override
																public void doInUIThread() {
																	pp.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
																}
															});
														}
													});
												}

												// The user row and the dashboard counts are written
												// before the UI moves on.
												helper.db.updateUser(responseId, responseUsername, responsePic);
												helper.db.updateDashboard(responseId, responseMedia, responseFollowedBy, responseFollows);
												AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
													@Override
													public void doInUIThread() {
														adapterViewPager.updateDashHeader(responseMedia, responseFollowedBy, responseFollows, _first);
														updateProgress(10, "Scanning followers..");
														// The sum is computed again on the main thread to
														// pick the same branch as the clearing step above.
														int friendsCount = Integer.parseInt(responseFollowedBy) + Integer.parseInt(responseFollows);
														if (friendsCount > helper.followersLimit) {
															ArrayList<String> data = new ArrayList<String>();
															data.add("-");
															data.add("-");
															data.add("-");
															data.add("-");
															data.add("-");
															data.add("-");
															data.add("-");
															data.add("-");
															adapterViewPager.updateDashList(data);
															refreshPhotos("https://api.instagram.com/v1/users/" + helper.id + "/media/recent", time, 0);
														} else {
															refreshFollowers("https://api.instagram.com/v1/users/" + helper.id + "/followed-by", time, 0, true, 0);
														}
													}
												});
											} else throw new Exception();
										} catch (NumberFormatException e) {
											e.printStackTrace();
											AsyncJob.doOnMainThread(failed);
										} catch (JSONException e) {
											e.printStackTrace();
											AsyncJob.doOnMainThread(failed);
										} catch (Exception e) {
											e.printStackTrace();
											AsyncJob.doOnMainThread(failed);
										}
									}
								};
								try {
					    			AsyncJob.doInBackground(job, helper.executorService);
					    	  	} catch (RejectedExecutionException e) { 
					    	  		e.printStackTrace();
					    	  	}
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
							// The error body is read only after the fourth failed attempt. A token
							// error under meta asks the user to log in again, and a rate-limit
							// error_type at the top level explains the hourly limit. In every case
							// the run then ends with the error text.
							if (retryCount >= 3) {
								try {
									if (error != null) {
										if (error.has("meta")) {
											JSONObject meta = error.getJSONObject("meta");
											final String error_type = meta.get("error_type").toString();
											if (error_type.equals("OAuthAccessTokenError") || error_type.equals("OAuthAccessTokenException")) {
												promptLogout();
											}
										} else if (error.has("error_type")) {
											final String error_type = error.get("error_type").toString();
											if (error_type.equals("OAuthRateLimitException")) {
												promptTokens();
											}
										}
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								updateProgress(100, "Error:Instagram servers are busy");					
							} else refreshProfile(time, retryCount+1);
						}
					});
		        }
		    }, 500);
		}
	}

	/**
	 * Pages through the follower list at url and stores each entry with the run's time. With show
	 * true it drives the main progress bar and starts refreshFollowing at the last page. With show
	 * false it reports through secondPage's label and hands back to secondPage.refreshCycle with
	 * 1, 4 or 7 for type 6, 7 or 8. The next page is requested before the current page is written.
	 */
	public void refreshFollowers(final String url, final String time, final int retryCount, final boolean show, final int type) {
		if (helper != null && helper.isAppOpen) {
			RequestParams params = new RequestParams();
			params.add("access_token", helper.token);
			// count is set far above any list size. Pagination still drives the loop when a page
			// holds fewer items.
			params.add("count", "9999999");
			RestClient.get(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							@Override
							public void doOnBackground() {
								try {
									JSONObject meta = response.getJSONObject("meta");
									int code = Integer.parseInt(meta.get("code").toString());
									if (meta != null && code == 200) {
										final JSONObject pagination = response.getJSONObject("pagination");
										if (pagination.has("next_url")) {
					    	    			final String nextUrl = pagination.getString("next_url");
					    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													// Each new page starts with retryCount 0, so the
													// three retries apply per page.
													refreshFollowers(nextUrl, time, 0, show, type);
												}
											});
					    	    		}
										final JSONArray data = response.getJSONArray("data");
										helper.db.startTransaction();
										int count = 0;
										for (int i = 0; i < data.length(); i++) {
											count++;
											JSONObject obj  = data.getJSONObject(i);
											final String responseId = obj.get("id").toString();
											final String responsePic = obj.get("profile_picture").toString();
											final String responseUsername = obj.get("username").toString();
											helper.db.updateFriendFollowedBy(helper.id, responseId, responseUsername, responsePic, time);
											// With score 0 (no finished run yet) the rows are
											// stored with flag 0, and on later runs with 1.
											if (helper.score == 0) helper.db.insertFriendFollowedBy(helper.id, responseId, responseUsername, responsePic, time, 0);
											else helper.db.insertFriendFollowedBy(helper.id, responseId, responseUsername, responsePic, time, 1);
			    		    	    	}
										scanCount += data.length();
										helper.db.endTransaction();
										final int countFinal = count;
										AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
											@Override
											public void doInUIThread() {
												long followed_by = Long.parseLong(helper.followed_by_count);
												// Followers fill 10-35 percent: scanCount /
												// followed_by * 25, rounded up, plus 10. For
												// example, 120 of 400 gives 7.5, which rounds up to
												// 8, so 18. With show true the bar only moves
												// forward.
												int newProgress = (int)(Math.ceil(((float)scanCount / (float)followed_by) * 25f) + 10f);
												if (newProgress > progress.getProgress() && show) updateProgress(newProgress, scanCount + " followers scanned..");
												else if (!show) ((MainActivity) activity).secondPage.updateLabel(newProgress, scanCount + " followers scanned..");
												// count equals data.length() once the loop has run
												// through, so the stage ends on the page that has no
												// next_url. scanCount is then zeroed for the next
												// stage.
												if (!pagination.has("next_url") && countFinal == data.length()) {
													scanCount = 0;
													if (!show) {
														if (type == 6) {
															((MainActivity) activity).secondPage.refreshCycle(1, time);
														} else if (type == 7) {
															((MainActivity) activity).secondPage.refreshCycle(4, time);
														} else if (type == 8) {
															((MainActivity) activity).secondPage.refreshCycle(7, time);
														}
													} else {
														refreshFollowing("https://api.instagram.com/v1/users/" + helper.id + "/follows", time, 0, show, type);
													}
												}
											}
										});
				    	        	} else throw new Exception();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						try {
			    			AsyncJob.doInBackground(job, helper.executorService);
			    	  	} catch (RejectedExecutionException e) { 
			    	  		e.printStackTrace();
			    	  	}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					// The same page is retried up to three more times. After that a visible run
					// ends with the error, while a run for secondPage just stops.
					if (retryCount >= 3) {
						if (show) updateProgress(100, "Error:Instagram servers are busy");
					} else refreshFollowers(url, time, retryCount+1, show, type);
				}
			});
		}
	}

	/**
	 * Shows in the dashboard the activity list the database builds for this run's time.
	 */
	public void updateActivity(final String time) {
		adapterViewPager.updateDashList(helper.db.updateActivity(helper.id, time, activity));
	}

	/**
	 * One step of a background loop on executorServiceBackground. It takes the first row of
	 * getFollowingMutual, keeps the id part before ":", marks it scanned with the current time,
	 * and fetches the follows of that user. When the cursor has no row, the loop stops until
	 * refreshMutual is called again.
	 */
	public void refreshMutual() {
		if (helper != null && helper.isAppOpen) { 
			AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
				@Override
				public void doOnBackground() {
					Cursor curs = helper.db.getFollowingMutual(helper.id);
					if (curs.moveToNext()) {
						final String cursId = curs.getString(curs.getColumnIndex("id")).split(":")[0];
						final String time = "" + System.currentTimeMillis() / 1000L;
						helper.db.updateUserMutualScanned(helper.id, cursId, time);
						AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
							@Override
							public void doInUIThread() {
								// The token is part of the URL, so refreshMutualFollows sends no
								// params and passes next_url pages on as they are.
								refreshMutualFollows("https://api.instagram.com/v1/users/" + cursId + "/follows?access_token=" + helper.token, cursId, time, 0);
							}
						});
					}
					curs.close();
					AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
						@Override
						public void doInUIThread() {
						}
					});
				}
    		};
    		try {
    			AsyncJob.doInBackground(job, helper.executorServiceBackground);
    	  	} catch (RejectedExecutionException e) { 
    	  		e.printStackTrace();
    	  	}
		}
	}

	/**
	 * Stores each user the friend follows as a mutual candidate, except the account itself and
	 * users for which checkIfUserIsFollowingFriend returns 1. At the last page the engagement list
	 * is recomputed and the loop continues with refreshMutual after 5 s. Parse errors, non-200
	 * codes and a fourth failed attempt wait 10 s instead.
	 */
	public void refreshMutualFollows(final String url, final String friend, final String time, final int retryCount) {
		if (helper != null && helper.isAppOpen) {
			RestClient.get(url, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							@Override
							public void doOnBackground() {
								try {
									JSONObject meta = response.getJSONObject("meta");
									int code = Integer.parseInt(meta.get("code").toString());
									if (meta != null && code == 200) {
										final JSONArray data = response.getJSONArray("data");
										helper.db.startTransaction();
										for (int i = 0; i < data.length(); i++) {
											JSONObject obj  = data.getJSONObject(i);
											final String responseId = obj.get("id").toString();
											if (!responseId.equals(helper.id)) {
												final String responsePic = obj.get("profile_picture").toString();
												final String responseUsername = obj.get("username").toString();
												if (helper.db.checkIfUserIsFollowingFriend(helper.id, responseId) != 1) {
													helper.db.updateFriendMutual(helper.id, responseId, responseUsername, responsePic);
													helper.db.insertFriendMutual(helper.id, responseId, responseUsername, responsePic);
												}
											}
			    		    	    	}
										helper.db.endTransaction();
										// Here pagination is read after the page is written, so
										// the next page is requested only once this one is stored.
										final JSONObject pagination = response.getJSONObject("pagination");
										if (pagination.has("next_url")) {
					    	    			final String nextUrl = pagination.getString("next_url");
					    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													refreshMutualFollows(nextUrl, friend, time, 0);
												}
											});
					    	    		} else {
					    	    			// refreshEngagement runs on the background thread, and
					    	    			// only the finished list is posted to the pager.
					    	    			final ArrayList<String> dashData = helper.db.refreshEngagement(helper.id, false, activity);
					    	    			AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													adapterViewPager.updateDashList(dashData);
													helper.handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															refreshMutual();
														}
													}, 5000);
												}
											});
					    	    		}
				    	        	} else throw new Exception();
								} catch (NumberFormatException e) {
									helper.handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											refreshMutual();
										}
									}, 10000);
								} catch (JSONException e) {
									helper.handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											refreshMutual();
										}
									}, 10000);
								} catch (Exception e) {
									helper.handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											refreshMutual();
										}
									}, 10000);
								}
							}
						};
						try {
			    			AsyncJob.doInBackground(job, helper.executorServiceBackground);
			    	  	} catch (RejectedExecutionException e) { 
			    	  		e.printStackTrace();
			    	  	}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					if (retryCount >= 3) {
						helper.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshMutual();
							}
						}, 10000);
					} else refreshMutualFollows(url, friend, time, retryCount+1);
				}
			});
		}
	}

	/**
	 * Same paging scheme as refreshFollowers, for the accounts the user follows, filling 35-60
	 * percent. At the last page it updates the dashboard activity list and the notification list,
	 * then starts refreshPhotos. With show false it hands back to secondPage.refreshCycle with 2,
	 * 5 or 8 for type 6, 7 or 8 instead.
	 */
	public void refreshFollowing(final String url, final String time, final int retryCount, final boolean show, final int type) {
		if (helper != null && helper.isAppOpen) {
			RequestParams params = new RequestParams();
			params.add("access_token", helper.token);
			params.add("count", "9999999");
			RestClient.get(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							@Override
							public void doOnBackground() {
								try {
									JSONObject meta = response.getJSONObject("meta");
									int code = Integer.parseInt(meta.get("code").toString());
									if (meta != null && code == 200) {
										final JSONObject pagination = response.getJSONObject("pagination");
										if (pagination.has("next_url")) {
					    	    			final String nextUrl = pagination.getString("next_url");
					    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													refreshFollowing(nextUrl, time, 0, show, type);
												}
											});
					    	    		}
										final JSONArray data = response.getJSONArray("data");
										helper.db.startTransaction();
										int count = 0;
										for (int i = 0; i < data.length(); i++) {
											count++;
											JSONObject obj  = data.getJSONObject(i);
											final String responseId = obj.get("id").toString();
											final String responsePic = obj.get("profile_picture").toString();
											final String responseUsername = obj.get("username").toString();
											helper.db.updateFriendFollows(helper.id, responseId, responseUsername, responsePic, time);
											helper.db.insertFriendFollows(helper.id, responseId, responseUsername, responsePic, time);
			    		    	    	}
										scanCount += data.length();
										helper.db.endTransaction();
										final int countFinal = count;
										AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
											@Override
											public void doInUIThread() {
												long follows = Long.parseLong(helper.follows_count);
												// For example, 50 of 200 follows gives 0.25 * 25 =
												// 6.25, which rounds up to 7, plus 35 gives 42.
												int newProgress = (int)(Math.ceil(((float)scanCount / (float)follows) * 25f) + 35f);
												if (newProgress > progress.getProgress() && show) updateProgress(newProgress, scanCount + " following scanned..");
												else if (!show) ((MainActivity) activity).secondPage.updateLabel(newProgress, scanCount + " following scanned..");
												if (!pagination.has("next_url") && countFinal == data.length()) {
													scanCount = 0;
													updateActivity(time);
													resetNotifListData();
													if (!show) {
														if (type == 6) {
															((MainActivity) activity).secondPage.refreshCycle(2, time);
														} else if (type == 7) {
															((MainActivity) activity).secondPage.refreshCycle(5, time);
														} else if (type == 8) {
															((MainActivity) activity).secondPage.refreshCycle(8, time);
														}
													} else {
														refreshPhotos("https://api.instagram.com/v1/users/" + helper.id + "/media/recent", time, 0);
													}
												}
											}
										});
				    	        	} else throw new Exception();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						try {
			    			AsyncJob.doInBackground(job, helper.executorService);
			    	  	} catch (RejectedExecutionException e) { 
			    	  		e.printStackTrace();
			    	  	}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					if (retryCount >= 3) {
						// After the fourth failure only a visible run shows the error. A
						// secondPage run stops silently.
						if (show) updateProgress(100, "Error:Instagram servers are busy");
					} else refreshFollowing(url, time, retryCount+1, show, type);
				}
			});
		}
	}

	/**
	 * Pages through recent media, adding likes and comments into the run fields and tracking the
	 * oldest and newest created_time. Each item is stored with its likes, comments, low-resolution
	 * image URL and link. At the last page the totals and per-photo averages go to the database
	 * and the header, and a calc request goes to refreshScore. Unlike the follower stages, a
	 * fourth failure here always ends the run with the error.
	 */
	public void refreshPhotos(final String url, final String time, final int retryCount) {
		if (helper != null && helper.isAppOpen) {
			RequestParams params = new RequestParams();
			params.add("access_token", helper.token);
			params.add("count", "9999999");
			RestClient.get(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							@Override
							public void doOnBackground() {
								try {
									JSONObject meta = response.getJSONObject("meta");
									int code = Integer.parseInt(meta.get("code").toString());
									if (meta != null && code == 200) {
										final JSONObject pagination = response.getJSONObject("pagination");
										if (pagination.has("next_url")) {
					    	    			final String nextUrl = pagination.getString("next_url");
					    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
												@Override
												public void doInUIThread() {
													refreshPhotos(nextUrl, time, 0);
												}
											});
					    	    		}
										final JSONArray data = response.getJSONArray("data");
										helper.db.startTransaction();
										int count = 0;
										for (int i = 0; i < data.length(); i++) {
											count++;
											JSONObject obj  = data.getJSONObject(i);
											String responseId;
											String created_time;
											JSONObject likesCount;
											String likes;
											JSONObject commentsCount;
											String comments;
											JSONObject images;
											JSONObject low_resolution;
											String link;
											responseId = obj.get("id").toString(); 
											created_time = obj.get("created_time").toString();
											// last_photo takes the created_time of an item met
											// while no likes have been summed and it is still
											// empty. first_photo keeps the smallest created_time
											// seen, compared as longs.
											if (likes_count == 0L && last_photo.equals("")) last_photo = created_time;
											if (first_photo.equals("")) first_photo = created_time;
											else if (Long.parseLong(created_time) < Long.parseLong(first_photo)) first_photo = created_time;
											
											likesCount = obj.getJSONObject("likes");
											likes = likesCount.get("count").toString();
											likes_count += Long.parseLong(likes);
											
											commentsCount = obj.getJSONObject("comments");
											comments = commentsCount.get("count").toString();
											comments_count += Long.parseLong(comments);
											
											images = obj.getJSONObject("images");
											low_resolution = images.getJSONObject("low_resolution");
											link = obj.getString("link");
											helper.db.insertUserPics(helper.id, responseId, likes, comments, low_resolution.get("url").toString(), link, time);
			    		    	    	}
										scanCount += data.length();
										helper.db.endTransaction();
										final int countFinal = count;
										if (!pagination.has("next_url") && countFinal == data.length()) {
											helper.db.cleanUserPics(helper.id, time);
											// The averages divide by media_count, not by the
											// number of photos scanned: 1200 likes over 40 posts
											// gives 30. Math.round of a float returns an int.
											helper.db.updateDashboardLikes(helper.id, likes_count, comments_count, Math.round(likes_count / Float.parseFloat(helper.media_count)), Math.round(comments_count / Float.parseFloat(helper.media_count)));
										}
										AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
											@Override
											public void doInUIThread() {
												long media = Long.parseLong(helper.media_count);
												// Photos fill 60-80 percent: 30 of 120 gives 0.25 *
												// 20 = 5, so 65. Values of 95 or more are held back,
												// so only this stage's 95 and refreshScore's 100
												// reach the top of the bar.
												int newProgress = (int)(Math.ceil(((float)scanCount / (float)media) * 20f) + 60f);
												if (newProgress > progress.getProgress() && newProgress < 95) updateProgress(newProgress, scanCount + " photos scanned..");
												if (!pagination.has("next_url") && countFinal == data.length()) {
													scanCount = 0;
													adapterViewPager.updateDash2Header(likes_count, comments_count, Math.round(likes_count / Float.parseFloat(helper.media_count)), Math.round(comments_count / Float.parseFloat(helper.media_count)));
													updateProgress(95, "Calculating rank and score..");
													// id names the account being scored, which
													// refreshScore compares with helper.id. t2 and t2id
													// carry the backend token and this account's id.
													RequestParams params = new RequestParams() {
														{
															add("t", "calc");
															add("id", helper.id);
															add("m", helper.media_count);
															add("fb", helper.followed_by_count);
															add("fl", helper.follows_count);
															add("lp", last_photo);
															add("fp", first_photo);
															add("l", likes_count + "");
															add("c", comments_count + "");
															add("t2", helper.tokenBack);
															add("t2id", helper.id);
														}
													};
													refreshScore(params, 0);
												}
											}
										});
				    	        	} else throw new Exception();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						};
						try {
			    			AsyncJob.doInBackground(job, helper.executorService);
			    	  	} catch (RejectedExecutionException e) { 
			    	  		e.printStackTrace();
			    	  	}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					if (retryCount >= 3) updateProgress(100, "Error:Instagram servers are busy");
					else refreshPhotos(url, time, retryCount+1);
				}
			});
		}
	}

	/**
	 * Recomputes the engagement list from the database and shows it. first is passed to
	 * refreshEngagement as it is.
	 */
	public void refreshDash(boolean first) {
		adapterViewPager.updateDashList(helper.db.refreshEngagement(helper.id, first, activity));
	}

	/**
	 * Posts calc params and applies the returned score. If the returned id is this account, it
	 * updates score, rank, labels and needle, stores the score details, ends the progress at 100,
	 * records daily rank changes as notifications and counts the refresh for the share and rating
	 * prompts. Any other id is a friend's score: it is stored, and the next friend scan starts 2 s
	 * later. A fourth HTTP failure ends the progress with an error.
	 */
	public void refreshScore(final RequestParams params, final int retryCount) {
		if (helper != null && helper.isAppOpen) {
			RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						try {
							int code = Integer.parseInt(response.get("code").toString());
							if (code == 200) {
								JSONObject data  = response.getJSONObject("data");
								String responseId = data.get("id").toString();
								final String responseScore = data.get("score").toString();
								final float _score =  Float.parseFloat(responseScore);
								if (responseId.equals(helper.id)) {
									helper.score = _score;
									calculateRank();
									// One decimal and a percent sign, so 57.25 becomes "57.3%".
									// The default locale is used, so the decimal separator may be
									// a comma.
									helper.scoreLbl = String.format("%.01f%%", helper.score);
									popularity.setText(helper.scoreLbl);
									
									helper.rankLbl = helper.db.getRank(helper.id, helper.score);
									rankLbl.setText(helper.rankLbl);
									
									final SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Activity.MODE_PRIVATE);
									// Per-account refresh count ("r" + id). It is incremented here
									// and written back at the end of this branch or by the dialog
									// buttons.
									final int refreshCount = prefs.getInt(helper.id + "r", 0) + 1;
									final long refreshTime = prefs.getLong(helper.id + "rt", 0L);
									final boolean isFirst = _first;
									// Turns the needle from 0 to its new angle over 750 ms and
									// leaves it there. The listener's follow-up runs only while
									// helper exists and the app is open.
									RotateAnimation rAnim = new RotateAnimation(0, 180*(helper.score/100), Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,(float) 0.5);
							    	rAnim.setRepeatCount(0);
							    	rAnim.setFillAfter(true);
							    	rAnim.setInterpolator(new LinearInterpolator());
							    	rAnim.setDuration(750);
							    	rAnim.setAnimationListener(new AnimationListener(){
										@Override
										public void onAnimationEnd(Animation animation) {
											if (helper != null && helper.isAppOpen) {
												helper.handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														// On the first run, or on every eighth refresh (8,
														// 16, 24 ...), generateShareRank runs unless
														// engagement is unlocked. On the first run,
														// secondPage then refreshes everything 500 ms later.
														if (isFirst || refreshCount % 8 == 0) {
															if (!helper.unlockedEngagement) ((MainActivity) activity).generateShareRank();
														}
														helper.handler.postDelayed(new Runnable() {
													        @Override
															public void run() {
																if (isFirst) {
																	((MainActivity) activity).secondPage.refreshAll(true, false, isFirst);
																}
													        }
													    }, 500);
													}
												}, 500);
											}
									    }
									    @Override
										public void onAnimationRepeat(Animation animation) { }
									    @Override
										public void onAnimationStart(Animation animation) { }
									});
							    	arrow.startAnimation(rAnim);
							    	
							    	JSONObject details = data.getJSONObject("details");
							    	
							    	String posts = details.getString("posts");
							    	// Each detail is "a:b" and becomes a / b, so "3:4" gives 0.75.
							    	// The division is in floats, so "3:0" gives Infinity rather
							    	// than an exception.
							    	float postsRatio = Float.parseFloat(posts.split(":")[0]) / Integer.parseInt(posts.split(":")[1]);
							    	
							    	String followers = details.getString("followers");
							    	float followersRatio = Float.parseFloat(followers.split(":")[0]) / Integer.parseInt(followers.split(":")[1]);
							    	
							    	String comments = details.getString("comments");
							    	float commentsRatio = Float.parseFloat(comments.split(":")[0]) / Integer.parseInt(comments.split(":")[1]);
							    	
							    	String engagement = details.getString("engagement");
							    	float engagementRatio = Float.parseFloat(engagement.split(":")[0]) / Integer.parseInt(engagement.split(":")[1]);
							    	
							    	String likes = details.getString("likes");
							    	float likesRatio = Float.parseFloat(likes.split(":")[0]) / Integer.parseInt(likes.split(":")[1]);
							    	
							    	// Stored in the order followers, engagement, likes, comments,
							    	// posts, which differs from the order read above.
							    	String scoreDetails = followersRatio+":"+engagementRatio+":"+likesRatio+":"+commentsRatio+":"+postsRatio;
							    	
							    	helper.scoreDetails = scoreDetails;
							    	helper.db.updateUserScore(helper.id, helper.score, scoreDetails);
							    	// Ends the run only after the score and its details are
							    	// stored.
							    	updateProgress(100, "All done!");
							    	
							    	final long timeToday = System.currentTimeMillis() / 1000L;
							    	
							    	final long timeYest = timeToday-86400L;
							    	// At most once per day (last "rt" older than 86400 s) the rank
							    	// number before "/" in rankLbl is compared with the stored
							    	// "rn", default 1. A larger number stores notification type 6
							    	// with the difference, a smaller one type 5. For example,
							    	// going from 12 to 9 stores type 5 with "3". Then "rt" and
							    	// "rn" are saved.
							    	if (refreshTime < timeYest) {
							    		int rankYest = prefs.getInt(helper.id + "rn", 1);
							    		int rankToday = Integer.parseInt(helper.rankLbl.split("/")[0]); 
							    		if (rankToday > rankYest) {
							    			helper.db.insertNotif(helper.id, "6", timeToday + "", (rankToday - rankYest) + "");
							    			resetNotifListData();
			    			    			newNotification();
							    		} else if (rankToday < rankYest) {
							    			helper.db.insertNotif(helper.id, "5", timeToday + "", (rankYest - rankToday) + "");
							    			resetNotifListData();
			    			    			newNotification();
							    		}
							    		Editor editor = prefs.edit();
										editor.putLong(helper.id + "rt", timeToday);
										editor.putInt(helper.id + "rn", rankToday);
										editor.commit();
							    	}
							    	// The rating dialog appears on the 2nd and the 15th counted
							    	// refresh. "Not now" at 2 stores 2 so counting goes on, "Not
							    	// now" at 15 restarts the count at 1, and OK stores 16, past
							    	// both triggers. Cancelling the dialog stores nothing, so the
							    	// same count comes up again on the next refresh.
							    	if (refreshCount == 15 || refreshCount == 2) {
							    		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
									    alert.setTitle("Hey instagramers!");
									    alert.setMessage("Please help this app stay free by quickly leaving a 5 star rating and/or review :)");
									    alert.setCancelable(true);
									    alert.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
									        @Override
											public void onClick(DialogInterface dialog, int which) {
									        	if (refreshCount != 2) {
									        		Editor editor = prefs.edit();
													editor.putInt(helper.id + "r", 1);
													editor.commit();
												} else {
													Editor editor = prefs.edit();
													editor.putInt(helper.id + "r", refreshCount);
													editor.commit();
												}
									        }
									    });
									    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									        @Override
											public void onClick(DialogInterface dialog, int which) {
									        	Editor editor = prefs.edit();
												editor.putInt(helper.id + "r", 16);
												editor.commit();
						    			    	String appPackageName = activity.getPackageName();
						    					try {
						    					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						    					} catch (android.content.ActivityNotFoundException anfe) {
						    					    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
						    					}
									        }
									    });
									    AlertDialog alertDialog = alert.create();
									    alertDialog.show();
									} else {
										Editor editor = prefs.edit();
										editor.putInt(helper.id + "r", refreshCount);
										editor.commit();
									}
								} else if (helper != null && helper.isAppOpen) {
									String time = System.currentTimeMillis()/1000L + "";
									helper.db.updateFriendScore(helper.id, responseId, time, _score);
									helper.rankLbl = helper.db.getRank(helper.id, helper.score);
									rankLbl.setText(helper.rankLbl);
									helper.handler.postDelayed(new Runnable() {
								        @Override
										public void run() {
											scanFriend(null);
								        }
								    }, 2000);
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					// Retries up to three times, then ends the progress with its own error text. A
					// friend's calc takes this path too, so its failure also moves the main bar to
					// 100.
					if (retryCount >= 3) updateProgress(100, "Error:Couldn't refresh");
					else refreshScore(params, retryCount+1);
				}
			});
		}
	}

	/**
	 * Sums likes and comments over a friend's media, carrying the totals and the photo times from
	 * page to page through its parameters, with "0" meaning unset. At the last page it sends a
	 * calc request for the friend to refreshScore. Parse errors, non-200 codes and HTTP failures
	 * all wait 10 s and call scanFriend(null); the same page is not retried.
	 */
	public void scanFriendPhotos(String url, final String friend, final String fb, final String f, final String m, final String first_photo, final String last_photo, final long likes, final long comments) {
		if (helper != null && helper.isAppOpen) {
			RequestParams params = new RequestParams();
			params.put("access_token", helper.token);
			params.add("count", "9999999");
			RestClient.get(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							@Override
							public void doOnBackground() {
								try {
									JSONObject meta = response.getJSONObject("meta");
									int statusCode = Integer.parseInt(meta.get("code").toString());
									if (statusCode == 200) {
										final JSONObject pagination = response.getJSONObject("pagination");			    	        		
										final JSONArray data = response.getJSONArray("data");
										int count = 0;
							    		JSONObject obj;
							    		JSONObject likesObj;
							    		JSONObject commentsObj;
							    		String created_time;
							    		String picLikes;
							    		String picComments;
							    		String lastPhoto = last_photo;
							    		String firstPhoto = first_photo;
							    		long likesTotal = likes;
							    		long commentsTotal = comments;
										for (int i = 0; i < data.length(); i++) {
											count++;
					    	    			obj  = data.getJSONObject(i);
					    	    			created_time = obj.getString("created_time");
					    	    			// lastPhoto takes the created_time of an item met
					    	    			// while no likes were carried in and it still holds
					    	    			// "0".
					    	    			if (likes == 0L && lastPhoto.equals("0")) lastPhoto = created_time;
					    	    			if (Long.parseLong(created_time) < Long.parseLong(first_photo)) firstPhoto = created_time;
					    	    			else if (first_photo.equals("0")) firstPhoto = created_time;
					    	    			
					    	    			likesObj = obj.getJSONObject("likes");
					    	    			picLikes = likesObj.get("count").toString();
					    	    			likesTotal += Long.parseLong(picLikes);
					    	    			
					    	    			commentsObj = obj.getJSONObject("comments");
					    	    			picComments = commentsObj.get("count").toString();
					    	    			commentsTotal += Long.parseLong(picComments);
					    	    		}
					    	    			
					    	    			// Only the last page, the one without next_url, sends
					    	    			// the calc request. Earlier pages pass their running
					    	    			// values on to the next call.
					    	    			if (count == data.length() && !pagination.has("next_url")) {
						    	    			final String lastPhotoFinal = lastPhoto;
						    	    			final String firstPhotoFinal = firstPhoto;
						    	    			final long likesFinal = likesTotal;
						    	    			final long commentsFinal = commentsTotal;
						    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
													@Override
													public void doInUIThread() {
														RequestParams params = new RequestParams();
														params.put("t", "calc");
														params.put("id", friend);
														params.put("m", m);
														params.put("fb", fb);
														params.put("fl", f);
														params.put("lp", lastPhotoFinal);
														params.put("fp", firstPhotoFinal);
														params.put("l", likesFinal + "");
														params.put("c", commentsFinal + "");
														params.put("t2", helper.tokenBack);
														params.put("t2id", helper.id);
														refreshScore(params, 0);
													}
												});
					    	    			} else if (pagination.has("next_url") && count == data.length()) {
						    	    			final String lastPhotoFinal = lastPhoto;
						    	    			final String firstPhotoFinal = firstPhoto;
						    	    			final long likesFinal = likesTotal;
						    	    			final long commentsFinal = commentsTotal;
					    	    				final String next_url = pagination.get("next_url").toString();
						    		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
													@Override
													public void doInUIThread() {
														scanFriendPhotos(next_url, friend, fb, f, m, firstPhotoFinal, lastPhotoFinal, likesFinal, commentsFinal);
													}
												});
					    	    			}
									} else throw new Exception();
								} catch (JSONException e) {
									helper.handler.postDelayed(new Runnable() {
								        @Override
										public void run() {
											scanFriend(null);
								        }
								    }, 10000);
								} catch (Exception e) {
									helper.handler.postDelayed(new Runnable() {
								        @Override
										public void run() {
											scanFriend(null);
								        }
								    }, 10000);
								}
							}
						};
						try {
			    			AsyncJob.doInBackground(job, helper.executorServiceBackground);
			    	  	} catch (RejectedExecutionException e) { 
			    	  		e.printStackTrace();
			    	  	}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					helper.handler.postDelayed(new Runnable() {
				        @Override
						public void run() {
							scanFriend(null);
				        }
				    }, 10000);
				}
			});
		}
	}

	/**
	 * With an id, reads that user's counts and starts scanFriendPhotos, dropping errors without a
	 * retry. With null, it reads getNextUser on executorServiceBackground and for each row fetches
	 * the profile on the main thread and starts its photo scan. Failures there wait 10 s and call
	 * scanFriend(null), which keeps the loop going.
	 */
	public void scanFriend(final String friend) {
		if (helper != null && helper.isAppOpen) {
			if (friend != null) {
				RequestParams params = new RequestParams();
				params.put("access_token", helper.token);
				RestClient.get("https://api.instagram.com/v1/users/" + friend, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
						if (helper != null && helper.isAppOpen) {
							try {
								JSONObject meta = response.getJSONObject("meta");
								int code = Integer.parseInt(meta.get("code").toString());
								if (code == 200) {
									JSONObject data  = response.getJSONObject("data");
									JSONObject counts = data.getJSONObject("counts");
									String fb = counts.get("followed_by").toString();
									String f = counts.get("follows").toString();
									String m = counts.get("media").toString();
									scanFriendPhotos("https://api.instagram.com/v1/users/" + friend + "/media/recent", friend, fb, f, m, "0", "0", 0L, 0L);
								}
							} catch (JSONException e) { }
				    	}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) { }
				});
			} else {
				AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
					@Override
					public void doOnBackground() {
						Cursor curs = helper.db.getNextUser(helper.id);
						while (curs.moveToNext()) {
							// Only the part before ":" is used as the user id.
							final String friend = curs.getString(curs.getColumnIndex("id")).split(":")[0];
							AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
								@Override
								public void doInUIThread() {
									RequestParams params = new RequestParams();
									params.put("access_token", helper.token);
									RestClient.get("https://api.instagram.com/v1/users/" + friend, params, new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
											
											try {
												JSONObject meta = response.getJSONObject("meta");
												int code = Integer.parseInt(meta.get("code").toString());
												if (code == 200) {
													JSONObject data  = response.getJSONObject("data");
													JSONObject counts = data.getJSONObject("counts");
													String fb = counts.get("followed_by").toString();
													String f = counts.get("follows").toString();
													String m = counts.get("media").toString();
													scanFriendPhotos("https://api.instagram.com/v1/users/" + friend + "/media/recent", friend, fb, f, m, "0", "0", 0L, 0L);
												} else {
													helper.handler.postDelayed(new Runnable() {
												        @Override
														public void run() {
															scanFriend(null);
												        }
												    }, 10000);
												}
											} catch (JSONException e) {
												helper.handler.postDelayed(new Runnable() {
											        @Override
													public void run() {
														scanFriend(null);
											        }
											    }, 10000);
							        		}
										}
										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
											helper.handler.postDelayed(new Runnable() {
										        @Override
												public void run() {
													scanFriend(null);
										        }
										    }, 10000);
										}
									});
								}
							});
						}
						curs.close();
					}
	    		};
	    		try {
	    			AsyncJob.doInBackground(job, helper.executorServiceBackground);
	    	  	} catch (RejectedExecutionException e) { 
	    	  		e.printStackTrace();
	    	  	}
			}
		}
	}

	/**
	 * Passes a tap on a dashboard row to the activity's scrollToPage, without animation.
	 */
	public void dashClick(int position) {
		((MainActivity) activity).scrollToPage(position, false);
	}

	/**
	 * The tab buttons carry tags 1 to 3. A larger tag is ignored, and a view with no tag would
	 * throw in the parse.
	 */
	@Override
	public void onClick(View v) {
		int position = Integer.parseInt(v.getTag().toString());
		if (position <= 3) toggleDash(v);
	}
	
	/**
	 * Colours the tab for page pos (1 dashboard, 2 engagement, 3 Discover) green with the medium
	 * font and the other tabs white, then arranges that page: pager height, indicator margin, ad
	 * visibility, scroll lock and scroll position. Cases 2 and 3 also move the pager and report a
	 * screen view. Case 1 leaves the pager move to toggleDash or to the swipe that called it.
	 */
	public void selectDashButton(String pos) {
		int position = Integer.parseInt(pos);
		switch (position) {
		case 1:
			adapterViewPager.animateEngagementUnlock(true);
			adapterViewPager.animateEngagementSlide(true);
			// Page 1 shows the ad, lets the outer view scroll and scrolls back to the top.
			showAd();
			scrollview.setScrollingEnabled(true);
			btn_dashboard.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
			btn_dashboard.setTextColor(getResources().getColor(R.color.green));
			btn_dashboard.setTypeface(helper.fontMedium);
			btn_engagement.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_engagement.setTextColor(getResources().getColor(R.color.white));
			btn_engagement.setTypeface(helper.fontRegular);
			btn_discover.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_discover.setTextColor(getResources().getColor(R.color.white));
			btn_discover.setTypeface(helper.fontRegular);
			scrollview.post(new Runnable() {
			    @Override
			    public void run() {
			        scrollview.smoothScrollTo(0, 0);
			    }
			});
			break;
		case 2:
			scrollview.setScrollingEnabled(true);
			btn_dashboard.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_dashboard.setTextColor(getResources().getColor(R.color.white));
			btn_dashboard.setTypeface(helper.fontRegular);
			btn_engagement.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
			btn_engagement.setTextColor(getResources().getColor(R.color.green));
			btn_engagement.setTypeface(helper.fontMedium);
			btn_discover.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_discover.setTextColor(getResources().getColor(R.color.white));
			btn_discover.setTypeface(helper.fontRegular);
			showAd();
			helper.mTracker.setScreenName("Home: Engagement");
    		helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
    		vp.setCurrentItem(1, false);
			// Locked engagement plays the unlock hint 1 s after the slide animation starts.
			if (!helper.unlockedEngagement) {
				helper.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						adapterViewPager.animateEngagementUnlock(false);
					}
				}, 1000);
				adapterViewPager.animateEngagementSlide(false);
			}
			if (helper.unlockedEngagement) vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(519, getResources())));
			else vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(629, getResources())));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dashScrollBar.getLayoutParams();
			// The indicator moves one bar width to the right, into the second of three slots.
			params.setMargins(dashScrollBar.getWidth(), 0, 0, 0);
			dashScrollBar.setLayoutParams(params);
			scrollview.post(new Runnable() {
			    @Override
			    public void run() {
			        scrollview.smoothScrollTo(0, Helper.dpToPx(236, getResources()));
			    }
			});
			break;
		case 3:
			adapterViewPager.animateEngagementUnlock(true);
			adapterViewPager.animateEngagementSlide(true);
			hideAd();
			// Discover hides the ad and locks the outer scroll view.
			scrollview.setScrollingEnabled(false);
			btn_dashboard.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_dashboard.setTextColor(getResources().getColor(R.color.white));
			btn_dashboard.setTypeface(helper.fontRegular);
			btn_engagement.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
			btn_engagement.setTextColor(getResources().getColor(R.color.white));
			btn_engagement.setTypeface(helper.fontRegular);
			btn_discover.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
			btn_discover.setTextColor(getResources().getColor(R.color.green));
			btn_discover.setTypeface(helper.fontMedium);
			// Dropping the top drawable removes the new-content dot. The time saved as "rd" keeps
			// it away for six hours, as checked in onCreateView.
			btn_discover.setCompoundDrawablesWithIntrinsicBounds(btn_discover.getCompoundDrawables()[0], null, null, null);
			SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putLong(helper.id + "rd", System.currentTimeMillis()/1000l);
			editor.commit();
			helper.mTracker.setScreenName("Home: Discover");
    		helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
    		vp.setCurrentItem(2, false);	
    		// The Discover page is 510 dp tall, and the indicator sits two bar widths to the
    		// right.
    		vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(510, getResources())));
    		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) dashScrollBar.getLayoutParams();
			params2.setMargins(dashScrollBar.getWidth() + dashScrollBar.getWidth(), 0, 0, 0);
			dashScrollBar.setLayoutParams(params2);
			scrollview.post(new Runnable() {
			    @Override
			    public void run() {
			        scrollview.smoothScrollTo(0, Helper.dpToPx(242, getResources()));
			    }
			});
			break;
		}
	}

	/**
	 * Handles a tab click: styles the tab, then for the dashboard moves to item 0 at 267 dp with
	 * the indicator at margin 0, and for Discover reloads data after 100 ms. Engagement needs
	 * nothing beyond selectDashButton.
	 */
	public void toggleDash(View v) {
		int position = Integer.parseInt(v.getTag().toString());
		selectDashButton(v.getTag().toString());
		if (position == 1) {
			vp.setCurrentItem(0, false);
			vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(267, getResources())));
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dashScrollBar.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			dashScrollBar.setLayoutParams(params);
		} else if (position == 3) {
			helper.handler.postDelayed(new Runnable() {
		        @Override
				public void run() {
		        	adapterViewPager.loadData();
		        }
		    }, 100);
		}
	}
	
	/**
	 * Returns true when the left drawer was open and has been told to close. The ad comes back 500
	 * ms later.
	 */
	public boolean closeNavDrawer() {
		boolean val = false;
		if (navDrawer.isDrawerOpen(Gravity.LEFT)) {
			navDrawer.closeDrawer(Gravity.LEFT);
			helper.handler.postDelayed(new Runnable() {
		        @Override
				public void run() {
		        	showAd();
		        }
		    }, 500);
			val = true;
		}
		return val;
	}
	
	/**
	 * Same as closeNavDrawer for the right drawer: returns true when it was open, and the ad comes
	 * back 500 ms later.
	 */
	public boolean closeSettingsDrawer() {
		boolean val = false;
		if (settingsDrawer.isDrawerOpen(Gravity.RIGHT)) {
			settingsDrawer.closeDrawer(Gravity.RIGHT);
			helper.handler.postDelayed(new Runnable() {
		        @Override
				public void run() {
		        	showAd();
		        }
		    }, 500);
			val = true;
		}
		return val;
	}
	
	/**
	 * Tags 1 and 2 follow one rule: an open drawer on either side is closed first. Only when both
	 * are closed does the tag pick the drawer to open, hiding the ad and clearing that button's
	 * dot. Tag 1 opens the left drawer and tag 2 the right one.
	 */
	public void toggleNav(View v) {
		switch (Integer.parseInt(v.getTag().toString())) {
			case 1:
				if (navDrawer.isDrawerOpen(Gravity.LEFT)) {
					closeNavDrawer();
				} else if (settingsDrawer.isDrawerOpen(Gravity.RIGHT)) {
					closeSettingsDrawer();
				} else {
					hideAd();
					navDrawer.openDrawer(Gravity.LEFT);
					clearNotification();
				}
				break;
			case 2:
				if (navDrawer.isDrawerOpen(Gravity.LEFT)) {
					closeNavDrawer();
				} else if (settingsDrawer.isDrawerOpen(Gravity.RIGHT)) {
					closeSettingsDrawer();
				} else {
					hideAd();
					settingsDrawer.openDrawer(Gravity.RIGHT);
					clearNotificationSettings();
				}
				break;
		}
	}

	/**
	 * While dragging, the pager takes the engagement height, 519 dp unlocked or 629 dp locked.
	 * When the swipe settles, _pageDash from onPageSelected decides what follows: page 1 clears
	 * the pager data and restores the 267 dp dashboard, page 3 reloads its data after 100 ms, and
	 * page 2 clears the data.
	 */
	@Override
	public void onPageScrollStateChanged(int state) { 
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			if (helper.unlockedEngagement) vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(519, getResources())));
			else vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(629, getResources())));
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (_pageDash == 1) {
				adapterViewPager.clearData();
				vp.setCurrentItem(0, false);
				vp.setLayoutParams(new LinearLayout.LayoutParams(Helper.dpToPx(343, getResources()), Helper.dpToPx(267, getResources())));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dashScrollBar.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				dashScrollBar.setLayoutParams(params);
			} else if (_pageDash == 3) {
				helper.handler.postDelayed(new Runnable() {
			        @Override
					public void run() {
			        	adapterViewPager.loadData();
			        }
			    }, 100);
			}
			else if (_pageDash == 2) {
				adapterViewPager.clearData();
			}
		}
	}

	/**
	 * Keeps the indicator under the visible page: position times the bar width, plus a third of
	 * the offset in pixels. For example, a 115 dp bar at 2 px per dp is 230 px wide, so on item 1
	 * with a 300 px offset the margin is 230 + 100 = 330.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dashScrollBar.getLayoutParams();
		int margin = 0;
		switch (position) {
			case 0: margin = 0;
					break;
			case 1: margin = dashScrollBar.getWidth();
					break;
			case 2: margin = dashScrollBar.getWidth() * 2;
					break;
		}
		margin += (positionOffsetPixels / 3);
		// A zero margin is applied only on item 0, so items 1 and 2 do not jump to the left edge,
		// as when getWidth() still returns 0 before layout.
		if (margin != 0 || position == 0) {
			params.setMargins(margin, 0, 0, 0);
			dashScrollBar.setLayoutParams(params);
		}
	}

	/**
	 * Pager position p is page p + 1, and the tab styling follows the new page.
	 */
	@Override
	public void onPageSelected(int position) {
		_pageDash = position+1;
		selectDashButton((position+1) + "");
	}

}
