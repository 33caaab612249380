/*
 * Shows one of fourteen list or grid pages built from the local database and runs the scans that
 * refill that database from Instagram. setPage picks the page, sets its titles and the refresh or
 * clear button, and loads the first 100 rows through populateList. The scans fetch rows on
 * helper's background executor and start each HTTP request on the main thread. They parse answers
 * in the background, write them in transactions, count answers in shared fields, and call
 * populateList and updateProgress when done. The view fields are static, and onCreateView must run
 * before setPage, updateProgress or any scan touches them.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment whose host must be MainActivity: it casts the activity for helper, refreshDash,
 * refreshCycle, scrollToMainPage and beginFirstScan.
 */
public class SecondActivityFragment extends Fragment {
	
	public static SecondActivityFragment newInstance() {
	    return new SecondActivityFragment();
	}
	
	private Activity activity;
	/**
	 * Page number from 1 to 14 chosen by setPage; static, so every click handler and scan callback
	 * reads the page that is current when it runs.
	 */
	private static int _page;
	/**
	 * Shared state from MainActivity: database, token, user id, counts, fonts, image loader,
	 * tracker and background executor.
	 */
	private Helper helper;
	private static Button clear;
	/**
	 * Kept so that setPage can put the CLEAR handler back on pages 1 to 4 after a rescan page has
	 * replaced it.
	 */
	private View.OnClickListener clearListener;
	private static ListView list;
	private static ImageView image;
	private static GridView grid;
	/**
	 * Built afresh by populateList at offset 0 and fed more rows at later offsets; null until a
	 * list page has loaded.
	 */
	private SecondActivityListAdapter adapter;
	/**
	 * The inflated root, static; setPage, the share handler and the back button look views up in
	 * it.
	 */
	private static View view;
	private RelativeLayout share_wrap;
	private static TextView title;
	private static TextView sub_title;
	private static TextView sub_title2;
	private static TextView empty_text;
	private static LinearLayout wrap_grid;
	private static TextView text;
	private static TextView text_likes;
	private static TextView text_comments;
	private Button backBtn;
	private static LinearLayout wrap_subnav;

	/**
	 * Panel holding the progress bar, its text and the spinner, shown while a scan runs and hidden
	 * by updateProgress(100).
	 */
	private static LinearLayout refresh_wrap;

	/**
	 * Static bar; scans read its current value so that the shown percentage only moves forward.
	 */
	private static ProgressBar progress;

	private static TextView progressText;
	
	/**
	 * Last visible index that asked for the next page, so one end-of-list position asks only once;
	 * reset to 0 with each new adapter.
	 */
	private int preLast;
	/**
	 * Step of the refreshAll chain: 0 while comments are scanned, 1 after they finish, 2 while
	 * likes are scanned, 3 after they finish.
	 */
	private int refreshAllCount;
	// refreshBlocked counts its answers apart: refreshAll's steps read refreshAllCount.
	private int blockedAnswers;

	/**
	 * Runs before onCreateView, so helper is ready for the fonts and click handlers set there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    activity = getActivity();
	    helper = ((MainActivity) activity).gethelper();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflated without attaching; the fragment machinery adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.second_activity_fragment, container, false);
        
        progress = (ProgressBar) view.findViewById(R.id.progressBar);
        refresh_wrap = (LinearLayout) view.findViewById(R.id.refresh_wrap);
        progressText = (TextView) view.findViewById(R.id.progressText);
        // Spinner view rotated by startRefreshLoader; its field is declared further down the
        // class.
        progressLoader = view.findViewById(R.id.progressLoader);
        
        share_wrap = (RelativeLayout)view.findViewById(R.id.share_wrap);
        // Share button: snapshots the content area, lays the share overlay over it, saves the
        // result to the gallery and sends it to the Instagram app. Without that app it offers to
        // install it.
        share_wrap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Helper.appInstalledOrNot(activity, "com.instagram.android"))
		    	{
					RelativeLayout wrap = (RelativeLayout) view.findViewById(R.id.wrap);
				    
				    Bitmap shareImage = helper.loadBitmapFromView(wrap);
				    // The overlay is scaled to a square one screen width on each side, e.g. 1080
				    // by 1080 pixels on a 1080-pixel-wide screen, before Helper.overlay combines
				    // it with the snapshot.
				    Bitmap newShareImage = Helper.overlay(shareImage, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.share_overlay), helper.screenWidth, helper.screenWidth, true));
				    
					// insertImage returns the new image's content URI as a string, or null when
					// the gallery refuses the write.
					String filePath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), newShareImage, "Instameter", "Search Instameter on iPhone or Android \n#instameter");
					  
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
			            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			            shareIntent.setType("image/*");
			            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
			            shareIntent.putExtra(Intent.EXTRA_TEXT, "Search Instameter on iPhone or Android \n#instameter");
			            // Restricting the intent to the Instagram package skips the system
			            // chooser.
			            shareIntent.setPackage("com.instagram.android");
			            startActivity(shareIntent);
			        }
			    }
				
				else {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		            alert.setTitle("Instagram app required");
		            alert.setMessage("Please install instagram to share your popularity");
		            
		            alert.setCancelable(true);
		            
		            alert.setNegativeButton("Later", null);
		            
		            alert.setPositiveButton("Install", new AlertDialog.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	// The market scheme opens the store app; when no app handles it, the
					    	// catch opens the store's web page instead.
					    	try {
					        	startActivity(new Intent(Intent.ACTION_VIEW, Uri
					                    .parse("market://details?id=com.instagram.android")));
					        } catch (ActivityNotFoundException anfe) {
					        	startActivity(new Intent(Intent.ACTION_VIEW, Uri
					                    .parse("http://play.google.com/store/apps/details?id=com.instagram.android")));
					        }
					    }
					});
		           
		            
		            AlertDialog alertDialog = alert.create();
		            alertDialog.show();
		    }
			}
        });
        
        TextView share_text = (TextView) view.findViewById(R.id.share_text);
        share_text.setTypeface(helper.fontRegular);
        
        backBtn = (Button) view.findViewById(R.id.backBtn);
        // Clearing first is not required, since setOnClickListener replaces any listener already
        // set.
        backBtn.setOnClickListener(null);
        backBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		  	  // On the top-likers page the back button hands the main page a snapshot of the
		  	  // content area; on other pages it just scrolls back.
		  	  if (_page == 9) {
		  		RelativeLayout wrap = (RelativeLayout) view.findViewById(R.id.wrap);
	  		    Bitmap shareImage = helper.loadBitmapFromView(wrap);
		  		  
		  		((MainActivity) activity).scrollToMainPageWithBitmap(shareImage);
		  	  }
		  	  else {
		  		((MainActivity) activity).scrollToMainPage(v);
		  	  }
		    }
		  });
        
        title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(helper.fontMedium);
        
        clear = (Button) view.findViewById(R.id.clear);
  	    clear.setTypeface(helper.fontMedium);
  	    
  	    sub_title = (TextView) view.findViewById(R.id.subnav_title);
        sub_title.setTypeface(helper.fontMedium);
        
        sub_title2 = (TextView) view.findViewById(R.id.subnav_title2);
        sub_title2.setTypeface(helper.fontMedium);
        
        wrap_grid = (LinearLayout) view.findViewById(R.id.wrap_grid);
        wrap_grid.setVisibility(View.GONE);
        
        text = (TextView) view.findViewById(R.id.text);
        text.setTypeface(helper.fontMedium);
        
        text_likes = (TextView) view.findViewById(R.id.text2);
        text_likes.setTypeface(helper.fontMedium);
        
        text_comments = (TextView) view.findViewById(R.id.text3);
        text_comments.setTypeface(helper.fontMedium);
        
        image = (ImageView) view.findViewById(R.id.image);
        grid = (GridView) view.findViewById(R.id.grid);
        
        wrap_subnav = (LinearLayout) view.findViewById(R.id.wrap_subnav);
        
        list = (ListView) view.findViewById(R.id.list);
        
        // Pages 1 and 2 delete their stored rows for the user, reload an empty first page and
        // refresh the dashboard; on other pages this handler only toggles the button.
        clear.setOnClickListener(clearListener = new View.OnClickListener() {
		    public void onClick(View v) {
		  	  // All steps run on the main thread, so the button is off only for the length of this
		  	  // call, which keeps a second tap from queueing while the delete runs.
		  	  clear.setEnabled(false);
		  	  
		  	  switch (_page) {
		  	  	case 1:
		  	  	  helper.db.clearUnfollowers(helper.id);
		  	  	  populateList(0, false);
		  	  	  ((MainActivity) activity).refreshDash(false);
		  	  	  break;
		  	  	case 2:
		  	  	  helper.db.clearFollowers(helper.id);
		  	  	  populateList(0, false);
		  	  	  ((MainActivity) activity).refreshDash(false);
		  	  	  break;
		  	  }
		  	  clear.setEnabled(true);
		    }
		});
        
        empty_text = (TextView) view.findViewById(R.id.emptyText);
  	    empty_text.setTypeface(helper.fontLight);
  	    
  	    // The int under "b" plus the user id is set to 1 by refreshBlocked when a blocked scan
  	    // without progress panel finishes.
  	    SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		  
	    // When that flag is still 0 and the user has a score, the stored blocked list is wiped and
	    // the full chain starts through the activity's secondPage, with first true, show false and
	    // isFirst true so beginFirstScan follows.
	    if (preferences.getInt("b" + helper.id, 0) == 0 && helper.score != 0) {
	    	helper.db.clearBlocked(helper.id);
	    	
	    	((MainActivity) activity).secondPage.refreshAll(true, false, true);
	    }
  	    
        return view;
    }
   
    /**
     * Must be called after onCreateView. It resets visibility, sets titles, logs the screen, loads
     * the first rows with first true and then sets up the clear or refresh button for the page.
     */
    public void setPage(int page) {
    	_page = page;
    	
    	// Sharing is hidden for the first four pages and shown for the others. Pages 5 and 11 hide
    	// it again when their list loads.
    	if (_page < 5) {
    		share_wrap.setVisibility(View.GONE);
    	} else {
    		share_wrap.setVisibility(View.VISIBLE);
    	}
    	
    	// Every view setPage may hide is first made visible again, so a page shown after page 11
    	// gets its list and header back.
    	RelativeLayout wrap = (RelativeLayout) view.findViewById(R.id.wrap);
    	wrap.setVisibility(View.VISIBLE);
    	wrap_grid.setVisibility(View.GONE);
    	wrap_subnav.setVisibility(View.VISIBLE);
    	empty_text.setVisibility(View.GONE);
    	list.setVisibility(View.VISIBLE);
    	sub_title2.setText("");
    	
    	// Unknown page numbers keep the previous title text and still load through populateList,
    	// whose switch also ignores them.
    	switch (page) {
    		case 1:
    			title.setText("Unfollowers");
    			sub_title.setText("");
    			break;
    			
    		case 2:
    			title.setText("New Followers");
    			sub_title.setText("");
    			break;
    			
    		case 3:
    			title.setText("Not Following Me Back");
    			sub_title.setText("");
    			break;
    			
    		case 4:
    			title.setText("I'm Not Following Back");
    			sub_title.setText("Followers");
    			break;
    			
    		case 5:
    			title.setText("People You May Know");
    			sub_title.setText("People");
    			sub_title2.setText("Mutual Friends");
    			break;
    			
    		case 6:
    			title.setText("Blocked Me");
    			sub_title.setText("People");
    			break;
    			
    		case 7:
    			title.setText("Ghost Followers");
    			sub_title.setText("Gave Me No Likes or Comments");
    			break;
    			
    		case 8:
    			title.setText("Secret Admirers");
    			sub_title.setText("Secret Admirers");
    			sub_title2.setText("Likes & Comments");
    			break;
    			
    		case 9:
    			title.setText("My Top Likers");
    			sub_title.setText("Gave Me Most Likes");
    			sub_title2.setText("Likes");
    			break;
    			
    		case 10:
    			title.setText("My Friends Ranks");
    			sub_title.setText("Rank");
    			sub_title2.setText("Score");
    			break;
    			
    		// The posts page swaps the list for a header image and a grid; populateList fills both
    		// and sets the like and comment counts shown here as 0.
    		case 11:
    			wrap.setVisibility(View.GONE);
    			title.setText("My Most Popular Posts");
    			sub_title.setText("");
    			list.setVisibility(View.GONE);
    			wrap_grid.setVisibility(View.VISIBLE);
    			wrap_subnav.setVisibility(View.GONE);
    			
    			text.setText("MOST POPULAR");
    			text_likes.setText("0 Likes");
    			text_comments.setText("0 Comments");
    			break;
    			
    		case 12:
    			title.setText("Who I Liked The Most");
    			sub_title.setText("Who I Gave Most Likes To");
    			sub_title2.setText("Likes");
    			break;
    			
    		case 13:
    			title.setText("Who I Liked But Not Following");
    			sub_title.setText("I Liked But Not Following");
    			sub_title2.setText("Likes");
    			break;
    			
    		case 14:
    			title.setText("My Top Commenters");
    			sub_title.setText("Gave Me Most Comments");
    			sub_title2.setText("Comments");
    			break;
    	}
    	
    	// The screen name is the title just set, so the analytics screen changes with each page.
    	helper.mTracker.setScreenName(title.getText() + "");
        helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
        
    	// first true lets populateList start a scan automatically when pages 6, 9, 12, 13 or 14
    	// turn out empty.
    	populateList(0, true);
    	
    	// Pages 5, 10 and 11 stay with no text and no background here, and no listener is set for
    	// them in this call.
    	clear.setText("");
    	clear.setBackgroundResource(0);
    	
    	if (_page > 4) {
        	if (_page == 5 || _page == 10 || _page == 11) {
        	}
        	else {
        		// Rescan pages get a refresh icon and a new listener, replacing CLEAR until a page
        		// from 1 to 4 is shown again.
        		clear.setBackgroundResource(R.drawable.nav_refresh_button);
        		clear.setOnClickListener(new View.OnClickListener() {        		    
        		    public void onClick(View v) {
        		    	// Disabled at once; each scan turns it back on when it finishes, and the
        		    	// page 6 to 8 paths may hand that to MainActivity.
        		    	clear.setEnabled(false);
        		    	
        		    	if (_page == 6) {
        		    		// Page 6 enters refreshCycle at stage 0, page 7 at 3 and page 8 at 6.
        		    		// The time argument is whole seconds, e.g. 1,234,567 ms becomes
        		    		// "1234".
        		    		refreshCycle(0, System.currentTimeMillis() /1000 + "");
        		    	}
        		    	
        		    	else if (_page == 7) {
        		    		refreshCycle(3, System.currentTimeMillis() /1000 + "");
        		    	}

        		    	else if (_page == 8) {
        		    		refreshCycle(6, System.currentTimeMillis() /1000 + "");
        		    	}
        		    	
        		    	else if (_page == 9) {
        		    		// Type 0 makes the likers scan show the progress panel itself.
        		    		refreshTopLikers(true, 0, helper.db.getTotalPicsCount(helper.id), 0);
        		    	}
        		    	
        		    	else if (_page == 12 || _page == 13) {
        		    		clear.setEnabled(false);
     			    	    clear.setAlpha(0.5f);
     			    	    
     			    	    // Liked counts are rebuilt from nothing, so the old rows go before the
     			    	    // feed is read again.
     			    	    helper.db.clearUserLiked(helper.id);
     			    	    
     			    	    updateProgress(5, "Connecting..");
     			    	    
     			    	    refresh_wrap.setVisibility(View.VISIBLE);
     	    		  	    startRefreshLoader();
	    					
	    					// The feed walk starts at its first page, asking for 99 items per
	    					// request; refreshTopLiked follows the next links from there.
	    					refreshTopLiked("https://api.instagram.com/v1/users/self/media/liked?access_token=" + helper.token + "&count=99", 0);
        		    	}
        		    	
        		    	else if (_page == 14) {
        		    		// The comment scan always starts from offset 0, which clears its table
        		    		// and counter first.
        		    		refreshTopCommenters(true, 0, helper.db.getTotalPicsCount(helper.id));
        		    	}
        		    }
        		});
        	}
        }
        
        else {
        	// Pages 1 to 4 take back the CLEAR listener that a rescan page may have replaced.
        	clear.setOnClickListener(clearListener);
        	// Pages 3 and 4 get the CLEAR listener with no text, and that listener's switch acts
        	// only on pages 1 and 2.
        	if (_page < 3) {
        		clear.setText("CLEAR");
        	}
        }
    }
    
    /**
     * Runs one stage of a stepped scan. Stages 0, 3 and 6 check page size, show the panel and hand
     * over to MainActivity, and so do 1, 4 and 7 without the check. Stage 2 starts the blocked
     * scan, and 5 and 8 start the likers scan with types 7 and 8.
     */
    public void refreshCycle(int number, final String time) {
		switch (number) {
			case 0:
				// Follower and following counts are kept as strings and parsed on each check. When
				// their sum is above followersLimit the stage does nothing, e.g. 800 + 300 = 1100
				// against a limit of 1000.
				if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
					refresh_wrap.setVisibility(View.VISIBLE);
	    		  	startRefreshLoader();
	    		  	
					((MainActivity) activity).refreshCycle(number, time);
				}
				
				break;
			
			case 1:
				((MainActivity) activity).refreshCycle(number, time);
				
				break;

			case 2:					
				// The blocked scan ends when its answer count equals this total, so the count is
				// read first; with no row it stays 0.
				Cursor curs = helper.db.getAnons2Count(helper.id);
				int count = 0;
				
				if (curs.moveToFirst())
				{
					count = curs.getInt(curs.getColumnIndex("count"));
				}
				curs.close();

				// show is true, so this scan disables the button, shows progress and reloads the
				// list at the end.
				refreshBlocked(true, 0, count);
			
				break;
			
			case 3:
				if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
					refresh_wrap.setVisibility(View.VISIBLE);
	    		  	startRefreshLoader();
	    		  	
					((MainActivity) activity).refreshCycle(number, time);
				}
				
				break;
				
			case 4:
				((MainActivity) activity).refreshCycle(number, time);
				
				break;
				
			case 5:
				// A type other than 0 skips the Connecting step, and the type is passed on to
				// every later batch.
				refreshTopLikers(true, 0, helper.db.getTotalPicsCount(helper.id), 7);
				
				break;
				
			case 6:
				if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
					refresh_wrap.setVisibility(View.VISIBLE);
		  	    	startRefreshLoader();
		  	    	
					((MainActivity) activity).refreshCycle(number, time);
				}
				
				break;
				
			case 7:
				((MainActivity) activity).refreshCycle(number, time);
				
				break;
				
			case 8:
				refreshTopLikers(true, 0, helper.db.getTotalPicsCount(helper.id), 8);
				
				break;
		}
    }
    
    /**
     * The progress parameter hides the static ProgressBar of the same name inside this method; the
     * value goes straight to updateProgress.
     */
    public void updateLabel(final int progress, String progressText) {
    	updateProgress(progress, progressText);
	}
    
    public void refreshAll(final boolean first, final boolean show, final boolean isFirst) {
		if (helper != null && helper.isAppOpen) { 
			// refreshAll runs as a chain. A first call resets the counter and starts the
			// commenters scan. When that scan finishes it sets the counter to 1, which starts the
			// likers scan. The likers scan sets it to 3, which resets the counter to 0 and starts
			// the blocked scan; that scan counts its answers in blockedAnswers.
			if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
				// While the step is below 3 the method calls itself again after 500 ms, each time
				// with first false, so only the first call resets and starts the comment scan. The
				// Handler binds to the calling thread's looper, so this must run on a thread that
				// has one, such as the main thread.
				if (refreshAllCount < 3) {
					Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
				         public void run() { 
				        	refreshAll(false, show, isFirst); 
				         } 
				    }, 500);
				}
				
				// Database reads run on helper's background executor, and each scan is started
				// back on the main thread because the scans touch views.
				AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
	    			@Override
	    	        public void doOnBackground() {
	    				if (first) {
	    				  refreshAllCount = 0;  
	    				  
	    				  // The picture count taken now is the total that total_scan_done must
	    				  // reach before the comment scan ends.
	    				  final int totalPicsCount = helper.db.getTotalPicsCount(helper.id);
	    				  
	    			      AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
	    		    			@Override
	    		    	        public void doInUIThread() {
	    		    			  refreshTopCommenters(show, 0, totalPicsCount);
	    		    			}
	    		    		});
	    				}
	    				
	    				// A poll that finds step 1 moves it to 2 at once, so the later polls
	    				// started every 500 ms do not start the likes scan a second time.
	    				if (refreshAllCount == 1) {
	    					refreshAllCount++;
	    					
	    					final int totalPicsCount = helper.db.getTotalPicsCount(helper.id);
		  				  
		  				    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
		  		    			@Override
		  		    	        public void doInUIThread() {
		  		    			  refreshTopLikers(show, 0, totalPicsCount, 0);
		  		    			}
	    		    		});
	    				}
	    				
	    				else if (refreshAllCount == 3) {   			
	    			    	// The counter is reset before the blocked scan starts, which counts its
	    			    	// responses in blockedAnswers.
	    			    	refreshAllCount = 0;
	    			    	
		            		// The anons2 row count becomes the total for the blocked scan.
		            		Cursor curs = helper.db.getAnons2Count(helper.id);
	    					int count = 0;
	    					
	    					if (curs.moveToFirst())
	    					{
	    						count = curs.getInt(curs.getColumnIndex("count"));
	    					}
	    					curs.close();
	    					
	    					final int cursCount = count;
	    					
	    				    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
	    		    			@Override
	    		    	        public void doInUIThread() {
	    		    			  refreshBlocked(show, 0, cursCount);
	    		    			  
	    		    			  // beginFirstScan is called right after the blocked scan is
	    		    			  // started, not when it ends.
	    		    			  if (isFirst) {
	    			    		    ((MainActivity) activity).beginFirstScan();
	    			    		  }
	    		    			}
	    		    		});
	            		}
	    			}
	    		};
		    	try {
		    		AsyncJob.doInBackground(job, helper.executorServiceBackground);
		    	} catch (RejectedExecutionException e) {
		    	    //executor must have been terminated...
		    	    e.printStackTrace();
		    	}
			}
			
			else {
				// When the account is too large none of the scans run, but a first run still goes
				// on to beginFirstScan.
				if (isFirst) {
					((MainActivity) activity).beginFirstScan();
				}
			}
    	}
    }
    
    public void cleanData() {
    	// adapter is null until a list page has loaded at offset 0.
    	if (adapter != null) {
    		adapter.cleanData();
    	}
    }
    
	/**
	 * Reads up to one page of rows for the current page into parallel lists and shows them. Offset
	 * 0 builds a new adapter and sets the empty text; a later offset appends rows when any come
	 * back. The scroll listener asks for offset plus 100 when the end is reached. first true lets
	 * empty pages start their scan.
	 */
	public void populateList(final int offset, boolean first) {
		// Index i in each list is the same row: usually name, count text and picture URL. data4 is
		// filled only on page 5, and dataIds stays empty on pages 6, 8, 9, 10 and 12 to 14.
		final ArrayList<String> data = new ArrayList<String>();
	    final ArrayList<String> data2 = new ArrayList<String>();
	    final ArrayList<String> data3 = new ArrayList<String>();
	    final ArrayList<String> data4 = new ArrayList<String>();
	    final ArrayList<String> dataIds = new ArrayList<String>();
	  	 
	    Cursor curs;
		  
		switch (_page) {
			case 1:
				// Pages 1 to 8 and 10 skip the query for accounts over followersLimit, so they
				// show the "too large" text instead of rows.
				if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
					curs = helper.db.getUnfollowers(helper.id, offset);
					 
				    while (curs.moveToNext()) {
				    	data.add(curs.getString(curs.getColumnIndex("n")));
				    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
				    	data3.add(curs.getString(curs.getColumnIndex("p")));
				    	
				    	// Only the part before the first colon is kept, e.g. "12345:9" gives
				    	// "12345".
				    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
				    	dataIds.add(id);
				    }
				    curs.close();
				  }
				  // The subtitle counts only the rows returned for offset 0, not what later pages
				  // add.
				  if (offset == 0) {
					  sub_title.setText(data.size() + " Unfollowed Me");
				  }
				  
				  // The empty text is set only at offset 0, so an empty later page leaves the rows
				  // already shown alone.
				  if (data.size() == 0 && offset == 0) {
					  empty_text.setText("No unfollowers");
					  
					  // When the account is over the limit, this text replaces the page's own
					  // empty message.
					  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
						  empty_text.setText("Your page is too large for this feature");
					  }
					  
					  empty_text.setVisibility(View.VISIBLE);
				  }
				  
				  else {
					  empty_text.setVisibility(View.GONE);
				  }
				  
				break;
				
				case 2:
					if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
						curs = helper.db.getNewFollowers(helper.id, offset);
						 
					    while (curs.moveToNext()) {
					    	data.add(curs.getString(curs.getColumnIndex("n")));
					    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
					    	data3.add(curs.getString(curs.getColumnIndex("p")));
					    	
					    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
					    	dataIds.add(id);
					    }
					    curs.close();
					}
					
					if (offset == 0) {
						  sub_title.setText(data.size() + " New Followers");
					 }
					
					if (data.size() == 0 && offset == 0) {
						  empty_text.setText("No new followers");
						  
						  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
							  empty_text.setText("Your page is too large for this feature");
						  }
						  
						  empty_text.setVisibility(View.VISIBLE);
					  }
					  
					  else {
						  empty_text.setVisibility(View.GONE);
					  }
					
					break;
				  
				  case 3:
					  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
						  curs = helper.db.getFYB(helper.id, offset);
						  
						  while (curs.moveToNext()) {
						    	data.add(curs.getString(curs.getColumnIndex("n")));
						    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
						    	data3.add(curs.getString(curs.getColumnIndex("p")));
						    	
						    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
						    	dataIds.add(id);
						    }
						    curs.close();
					  }
					  
					  if (offset == 0) {
						  sub_title.setText(data.size() + " Not Following Me Back");
					  }
					
					  if (data.size() == 0 && offset == 0) {
						  empty_text.setText("Everyone is following me back");
						  
						  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
							  empty_text.setText("Your page is too large for this feature");
						  }
						  
						  empty_text.setVisibility(View.VISIBLE);
					  }
					  
					  else {
						  empty_text.setVisibility(View.GONE);
					  }
					  
					break;
					
					case 4:
						if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) { 
							curs = helper.db.getNFB(helper.id, offset);
							
							while (curs.moveToNext()) {
							    	data.add(curs.getString(curs.getColumnIndex("n")));
							    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
							    	data3.add(curs.getString(curs.getColumnIndex("p")));
							    	
							    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
							    	dataIds.add(id);
							    }
							    curs.close();
						}
						
						if (data.size() == 0 && offset == 0) {
							  empty_text.setText("I'm following everyone back");
							  
							  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
								  empty_text.setText("Your page is too large for this feature");
							  }
							  
							  empty_text.setVisibility(View.VISIBLE);
						}
						
						else {
							empty_text.setVisibility(View.GONE);
						}
						
						break;
						
						case 5:
							if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
								curs = helper.db.getMutual(helper.id, offset);
								
								while (curs.moveToNext()) {
								    	data.add(curs.getString(curs.getColumnIndex("n")));
								    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
								    	data3.add(curs.getString(curs.getColumnIndex("p")));
								    	// The "m" column is the mutual-friends count shown in the
								    	// page's second column.
								    	data4.add(curs.getInt(curs.getColumnIndex("m")) + "");
								    	
								    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
								    	dataIds.add(id);
								    }
								    curs.close();
							}
							
							if (data.size() == 0 && offset == 0) {
								  empty_text.setText("No people I may know");
								  
								  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
									  empty_text.setText("Your page is too large for this feature");
								  }
								  
								  empty_text.setVisibility(View.VISIBLE);
							  }
							  
							  else {
								  empty_text.setVisibility(View.GONE);
							  }
							
							// Page 5 hides sharing on every load, though setPage showed it for
							// pages above 4.
							share_wrap.setVisibility(View.GONE);
							
							break;
							
							case 6:
								if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
									curs = helper.db.getBlocked(helper.id, offset);
									
									while (curs.moveToNext()) {
									    	data.add(curs.getString(curs.getColumnIndex("n")));
									    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
									    	data3.add(curs.getString(curs.getColumnIndex("p")));
									    }
									    curs.close();
								}
									
								  if (data.size() == 0 && offset == 0) {
									  empty_text.setText("Nobody has blocked you!");
									  
									  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
										  empty_text.setText("Your page is too large for this feature");
									  }
									  
									  empty_text.setVisibility(View.VISIBLE);
									  
									  // An empty blocked page opened through setPage starts the
									  // blocked scan at stage 0 by itself.
									  if (first) {
										  refreshCycle(0, System.currentTimeMillis() /1000 + "");
									  }
								  }
								  
								  else {
									  empty_text.setVisibility(View.GONE);
								  }
									
								break;
								
								case 7:
									if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
										curs = helper.db.getGhosts(helper.id, offset);
										 
									    while (curs.moveToNext()) {
									    	data.add(curs.getString(curs.getColumnIndex("n")));
									    	data2.add(curs.getInt(curs.getColumnIndex("f")) + "");
									    	data3.add(curs.getString(curs.getColumnIndex("p")));
									    	
									    	String id = curs.getString(curs.getColumnIndex("id")).split(":")[0];
									    	dataIds.add(id);
									    }
									    curs.close();
									}
									
									if (data.size() == 0 && offset == 0) {
										  empty_text.setText("I don't have any ghost followers");
										  
										  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
											  empty_text.setText("Your page is too large for this feature");
										  }
										  
										  empty_text.setVisibility(View.VISIBLE);
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
								  
									break;
									
									case 8:
										if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
											curs = helper.db.getSecretAdmirers(helper.id, offset);
											 
										    while (curs.moveToNext()) {
										    	data.add(curs.getString(curs.getColumnIndex("n")));
										    	int likes = curs.getInt(curs.getColumnIndex("l"));
										    	int comments = curs.getInt(curs.getColumnIndex("c"));
										    	
										    	// The shown value is likes plus comments, e.g. 3
										    	// likes and 2 comments give "5".
										    	data2.add((likes + comments) + "");
										    	data3.add(curs.getString(curs.getColumnIndex("p")));
										    }
										    curs.close();
										}
										
										if (offset == 0) {
											  sub_title.setText(data.size() + " Secret Admirers");
										}
										  
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("I don't have any secret admirers");
										  
										  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
											  empty_text.setText("Your page is too large for this feature");
										  }
										  
										  empty_text.setVisibility(View.VISIBLE);
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
									  
									break;
									
									case 9:
										// Pages 9 and 11 to 14 read their rows whatever the
										// account size.
										curs = helper.db.getTopLikers(helper.id, offset);
										
										while (curs.moveToNext()) {
										    	data.add(curs.getString(curs.getColumnIndex("n")));
										    	data2.add(curs.getInt(curs.getColumnIndex("l")) + "");
										    	data3.add(curs.getString(curs.getColumnIndex("p")));
										}
										curs.close();
									  
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("Nobody has liked my pictures yet");
										  empty_text.setVisibility(View.VISIBLE);
										  
										  // An empty likers page opened through setPage starts a
										  // full likers scan with type 0.
										  if (first) {
									  		  refreshTopLikers(true, 0, helper.db.getTotalPicsCount(helper.id), 0);
									      }
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
									  
									break;
									
									case 10:
										if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
											// The rank is the text before "/", e.g. "12/340" gives
											// 12.
											int rankToday = Integer.parseInt(helper.rankLbl.split("/")[0]);
											
											curs = helper.db.getRanks(helper.id, offset);    											
	        					
											int count = 0;
	    									
	    									while (curs.moveToNext()) {
	    										count++;
	    										
	    										// count is the 1-based position inside this query,
	    										// so offset + count is the overall position. For
	    										// offset 0 and rank 3, the user's own row goes in
	    										// just before the third stored row and ends up
	    										// third.
	    										if (offset + count == rankToday) {
	    											data.add(helper.name);
	    											data2.add(helper.scoreLbl);
	    											data3.add(helper.pp);
	    										}
	    										
	    								    	data.add(curs.getString(curs.getColumnIndex("n")));
	    								    	// One decimal and a percent sign, e.g. 12.345
	    								    	// becomes "12.3%".
	    								    	data2.add(String.format("%.01f%%", curs.getFloat(curs.getColumnIndex("s"))));
	    								    	data3.add(curs.getString(curs.getColumnIndex("p")));
	    								    }
	    									
	    								    curs.close();
										}
										
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("No ranks scanned yet, check back soon");
										  
										  if (Integer.parseInt(helper.followed_by_count) + Integer.parseInt(helper.follows_count) > helper.followersLimit) { 
											  empty_text.setText("Your page is too large for this feature");
										  }
										  
										  empty_text.setVisibility(View.VISIBLE);
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
									  
									break;
									
									case 11:
										// count only marks whether the first row has filled the
										// header yet; it stops at 1.
										int count = 0;
										final ArrayList<String> dataLinks = new ArrayList<String>();
										
										curs = helper.db.getTopPosts(helper.id, offset);
										
										while (curs.moveToNext()) 
					    				{
					    					// The first row is the most popular post, so it fills
					    					// the large image and its counts. Tag 0 points the
					    					// image at the first link.
					    					if (count == 0) {
					    						text_likes.setText(curs.getInt(curs.getColumnIndex("l")) + " Likes");
					    						text_comments.setText(curs.getInt(curs.getColumnIndex("c")) + " Comments");
					    						
					    						helper.imageLoader.displayImage(curs.getString(curs.getColumnIndex("p")), image, helper.options);
					    						image.setTag(0);
					    						
					    						count++;
					    					}
					    					
					    					// On this page data holds image URLs, data2 likes,
					    					// data3 comments, and dataLinks the post addresses
					    					// from column "l2" in the same order.
					    					data.add(curs.getString(curs.getColumnIndex("p")));
					    					data2.add(curs.getInt(curs.getColumnIndex("l")) + "");
					    					data3.add(curs.getInt(curs.getColumnIndex("c")) + "");
					    					dataLinks.add(curs.getString(curs.getColumnIndex("l2")));
					    				}
										curs.close();
										
										share_wrap.setVisibility(View.GONE);
										
										// The image's tag holds the index of the post shown, so a
										// tap opens the matching link; grid taps change that tag.
										image.setOnClickListener(null);
										image.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (Helper.appInstalledOrNot(activity, "com.instagram.android") && dataLinks.size() > 0)
										    	{
													final int tag = Integer.parseInt(v.getTag().toString());
													
												    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
										            alert.setTitle("Confirm");
										            alert.setMessage("Would you like to open this post in Instagram?");
										            
										            alert.setCancelable(true);
										            alert.setNegativeButton("Cancel", null);
										            
										            alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
													    public void onClick(DialogInterface dialog, int which) {
													        Uri uri = Uri.parse(dataLinks.get(tag));
										
										                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										                    intent.setPackage("com.instagram.android");
										                    startActivity(intent);
										                }
										            });
										          
										            AlertDialog alertDialog = alert.create();
										            alertDialog.show();
										        }
											}
										});
	  
										// The grid is rebuilt on each load and gets no scroll
										// listener, so this page never asks for later offsets.
										grid.setAdapter(null);
					    		        SecondActivityGridAdapter adapterGrid = new SecondActivityGridAdapter(activity, data);
					    		        grid.setAdapter(adapterGrid);
					    		        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					    		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					    		            	helper.imageLoader.displayImage(data.get(position), image);
					    		            	text_likes.setText(data2.get(position) + " Likes");
					    		            	text_comments.setText(data3.get(position) + " Comments");
					    		            	
					    		            	// Position 0 keeps the "MOST POPULAR" label; others
					    		            	// show their 1-based rank, e.g. position 2 shows
					    		            	// "3".
					    		            	if (position > 0) {
					    		            		text.setText((position + 1) + "");
					    		            	}
					    		            	
					    		            	else {
					    		            		text.setText("MOST POPULAR");
					    		            	}
					    		            	
					    		            	image.setTag(position);
					    		            }
					    		        });
					    		        
									break;
									
									case 12:
										curs = helper.db.getTopLiked(helper.id, offset);
										 
									    while (curs.moveToNext()) {
									    	data.add(curs.getString(curs.getColumnIndex("n")));
									    	// Column "ld" is the like count shown beside each name
									    	// on pages 12 and 13.
									    	data2.add(curs.getInt(curs.getColumnIndex("ld")) + "");
									    	data3.add(curs.getString(curs.getColumnIndex("p")));
									    }
									    curs.close();
									
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("I haven't liked any posts");
										  empty_text.setVisibility(View.VISIBLE);
										  
										  // An empty page 12 or 13 opened through setPage starts
										  // the liked-feed walk with the panel shown.
										  if (first) {
									    	clear.setEnabled(false);
					    			 	    clear.setAlpha(0.5f);
					    		        	
					    			 	    updateProgress(5, "Connecting..");
					    			 	    
					    		    		refresh_wrap.setVisibility(View.VISIBLE);
					    		    		startRefreshLoader();
											
											refreshTopLiked("https://api.instagram.com/v1/users/self/media/liked?access_token=" + helper.token + "&count=99", 0);
					    		        }
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
										
									break;
									
									case 13:
										curs = helper.db.getTopLiked2(helper.id, offset);
										 
									    while (curs.moveToNext()) {
									    	data.add(curs.getString(curs.getColumnIndex("n")));
									    	data2.add(curs.getInt(curs.getColumnIndex("ld")) + "");
									    	data3.add(curs.getString(curs.getColumnIndex("p")));
									    }
									    curs.close();
									
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("I haven't liked any posts");
										  empty_text.setVisibility(View.VISIBLE);
										  
										  if (first) {
									    	clear.setEnabled(false);
					    			 	    clear.setAlpha(0.5f);
					    		        	
					    			 	    updateProgress(5, "Connecting..");
					    			 	    
					    		    		refresh_wrap.setVisibility(View.VISIBLE);
					    		    		startRefreshLoader();
											
											refreshTopLiked("https://api.instagram.com/v1/users/self/media/liked?access_token=" + helper.token + "&count=99", 0);
					    		        }
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
									
									break;
									
									case 14:
										curs = helper.db.getTopCommenters(helper.id, offset);
										 
									    while (curs.moveToNext()) {
									    	data.add(curs.getString(curs.getColumnIndex("n")));
									    	data2.add(curs.getInt(curs.getColumnIndex("c")) + "");
									    	data3.add(curs.getString(curs.getColumnIndex("p")));
									    }
									    curs.close();
									
									  if (data.size() == 0 && offset == 0) {
										  empty_text.setText("I haven't commented on any posts");
										  empty_text.setVisibility(View.VISIBLE);
										  
										  if (first) {
									  		  // An empty commenters page opened through setPage
									  		  // starts the comment scan from offset 0.
									  		  refreshTopCommenters(true, 0, helper.db.getTotalPicsCount(helper.id));
										  }
									  }
									  
									  else {
										  empty_text.setVisibility(View.GONE);
									  }
									break;
									
				  }
		  
		  // Page 11 shows its rows in the grid above, so no list adapter is built for it.
		  if (_page != 11) {
			  // Later pages go into the existing adapter. The scroll listener is set again so that
			  // its captured offset and list are this call's, e.g. after offset 100 the next
			  // end-of-list asks for 200.
			  if (offset > 0 && data.size() > 0) {
				  adapter.updateData(data, data2, data3, dataIds, data4);
			  
		  		  list.setOnScrollListener(new AbsListView.OnScrollListener() {
		
		  			@Override
		  		    public void onScrollStateChanged(AbsListView view, int scrollState) {}
		  		
		  			@Override
		  			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		  			    final int lastItem = firstVisibleItem + visibleItemCount;
		  			 
		  			    if(lastItem == totalItemCount) {
		  			        // Another page is asked for only when this call got at least 100 rows;
		  			        // fewer means the table has run out.
		  			        if(data.size() >= 100 && preLast != lastItem) { //to avoid multiple calls for last item
		  			            preLast = lastItem;
		  			            
		  					    populateList(offset + 100, false);
		  			        }  	   
		  			    }
		  			}
		  		  });
			  }
		  
			  else if (offset == 0) {
				  // The old adapter is detached before the new one replaces it, so the list never
				  // shows rows from the previous page.
				  list.setAdapter(null);
				  adapter = new SecondActivityListAdapter(activity, data, data2, data3, dataIds, data4);
				  adapter.setPage(_page);
				  
				  list.setAdapter(adapter);
				  
				  // Reset so that the end of the new list can trigger its first extra page.
				  preLast = 0;
				  
			  	  list.setOnScrollListener(new AbsListView.OnScrollListener() {
			  		
			  			@Override
			  		    public void onScrollStateChanged(AbsListView view, int scrollState) {}
			  		
			  			@Override
			  			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			  			    final int lastItem = firstVisibleItem + visibleItemCount;
			  			 
			  			    if(lastItem == totalItemCount) {
			  			        if(data.size() >= 100 && preLast != lastItem) { //to avoid multiple calls for last item
			  			            preLast = lastItem;
			  			            
			  					    populateList(offset + 100, false);
			  			        }  	   
			  			    }
			  			}
			  	  });
			  
			  	  list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			  		    public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
			  		    	// The confirm dialog appears when Instagram is installed or the
			  		    	// fragment is detached; otherwise a tap does nothing.
			  		    	if (Helper.appInstalledOrNot(activity, "com.instagram.android") || !isAdded()) {
			  		    		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					            alert.setTitle("Confirm");
					            alert.setMessage("Would you like to open this profile in Instagram?");
					            
					            alert.setCancelable(true);
					            alert.setNegativeButton("Cancel", null);
					            
					            alert.setPositiveButton("Yes", new AlertDialog.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        // The profile is opened by username, taken from the name
								        // list at the tapped position.
								        Uri uri = Uri.parse("http://instagram.com/_u/" + data.get(position));
					
					                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					                    intent.setPackage("com.instagram.android");
					                    startActivity(intent);
					                }
					            });
					          
					            AlertDialog alertDialog = alert.create();
					            alertDialog.show();
			  		    	}
			  		    }
			  	   });
		    }
		  }
	}

	/**
	 * Checks stored accounts ten at a time with one relationship request each. offset walks the
	 * anons2 rows in steps of 10, and total is their full count. Each answer adds to
	 * blockedAnswers; a success marks the account not blocked and a refusal marks it blocked.
	 */
	public void refreshBlocked(final boolean show, final int offset, final int total) {	
		if (helper != null && helper.isAppOpen) {
			// Only the first batch resets the counter, since later batches continue the same
			// count; with show the button is also dimmed.
			if (show && offset == 0) {
				clear.setEnabled(false);
			    clear.setAlpha(0.5f);
			    
			    blockedAnswers = 0;
		    }
		    
		    else if (offset == 0) {
		        blockedAnswers = 0;
		    }
		    
		    AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
    			@Override
    	        public void doOnBackground() {				    				
				      // The last batch may hold fewer than ten rows; cursSize holds that smaller
				      // number for the next-batch check.
				      Cursor curs = helper.db.getAnons2(helper.id, offset, 10);
				      
				      final int cursSize = curs.getCount();
				      
				      while (curs.moveToNext()) 
					  {
				    	  final String cursId = curs.getString(curs.getColumnIndex("id")).split(":")[0];
				    	    
					  	  // The request itself is started from the main thread, while this loop
					  	  // runs on the background executor.
					  	  AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
			    			@Override
			    	        public void doInUIThread() {
					  	  		RequestParams params = new RequestParams();
					      		params.add("access_token", helper.token);
					      		  
					      		RestClient.get("https://api.instagram.com/v1/users/" + cursId + "/relationship", params, new JsonHttpResponseHandler() {
					      			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					      			  // The answer is counted before the open check, so the total
					      			  // still moves when the app is no longer open.
					      			  blockedAnswers++;
					      			  
					      			  if (helper != null && helper.isAppOpen) {
						      			  // blockedAnswers counts answered relationship requests
						      			  // across all pages. The scan ends when it equals total,
						      			  // the row count read from getAnons2Count. If fewer
						      			  // answers ever arrive, the end branch never runs.
						      			  if (total == blockedAnswers) {		      				  
						      				  // refreshDash gets false when this scan shows its
						      				  // own progress and true when it runs unseen.
						      				  if (show) {
						      					  ((MainActivity) activity).refreshDash(false);
						      				  }
						      				  
						      				  else {
						      					  ((MainActivity) activity).refreshDash(true);
						      				  }
					      				      
					      				      if (show) {
					      				    	clear.setEnabled(true);
						      				    clear.setAlpha(1f);
						      				    
						      				    populateList(0, false);
						  					  	updateProgress(100, "All done!");
					      				      }
					      				      
					      			    	  else {
						                          // An unseen scan that finishes sets the "b" flag to
						                          // 1, so onCreateView does not wipe and rescan the
						                          // blocked list again. commit writes at once.
						                          SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
						  					  
						  					      if (preferences.getInt("b" + helper.id, 0) == 0) {
						  					          SharedPreferences.Editor editor = preferences.edit();
						  						      editor.putInt("b" + helper.id, 1);
						  						      editor.commit();
					      			    	  }
					      				      }
					      				    }
						      			    
						      			  else {
						      				if (show) {
							      					  AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
							      						    @Override
							      						    public void doOnBackground() {
							      						    	// An answered request means access is allowed, so
							      						    	// the account is marked not blocked on the
							      						    	// background executor.
							      						    	helper.db.updateFriendUnBlocked(helper.id, cursId);
							    			      				
							      						    }
							      						};
							      					  try {
							      						AsyncJob.doInBackground(job, helper.executorServiceBackground);
							      					  } catch (RejectedExecutionException e) {
							      					      //executor must have been terminated...
							      					      e.printStackTrace();
							      					  }
								      					  
								      					// Percent of answers received, e.g. 7 of 20 gives
								      					// 35; a lower value than the bar shows is ignored.
								      					int progress = Math.round((Float.parseFloat(blockedAnswers + "") / Float.parseFloat(total + "") * 100f));
								      					
								      					if (progress > SecondActivityFragment.progress.getProgress()) {
								    		            	updateProgress(progress, "Scanning friends..");
								    		            }
						      				}
					      					  
							      			// A page of ten is complete only when every request in
							      			// it has answered, so the next page starts only then.
							      			// For offset 20 and ten rows, that is when
							      			// blockedAnswers reaches 30. Each success and each
							      			// failure adds one to the counter.
							      			if (blockedAnswers - offset == cursSize) {
							      				refreshBlocked(show, offset + 10, total);
							      			}
					      				  }
					      			  }
					      			  
					      			}
					      			@Override
					      			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) 
					      			{
					      				if (helper != null && helper.isAppOpen) {
					      					// Without an error body the failure is still counted
					      					// below, but the account is left as it was.
					      					if (errorResponse != null) {
						      					try {
					                  		      JSONObject meta = errorResponse.getJSONObject("meta");
					  					  	      
					      		  					  // the relationship endpoint refuses access when this user blocked us
					      		  					  if (meta != null && meta.getString("error_type").equals("APINotAllowedError")) 
					      		  					  {
					      		  						  AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
								      						    @Override
								      						    public void doOnBackground() {
								      						    	// The blocked flag is written on the background
								      						    	// executor, then the list reloads on the main thread
								      						    	// so the new row shows up.
								      						    	helper.db.updateFriendBlocked(helper.id, cursId);
								      						    	
								      						    	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
								    		    		    			@Override
								    		    		    	        public void doInUIThread() {
								    		    		    				populateList(0, false);
								    		    		    			}
								    		    		    		});
									    			      				
								      						    }
								      						};
								      					  try {
								      						AsyncJob.doInBackground(job, helper.executorServiceBackground);
								      					  } catch (RejectedExecutionException e) {
								      					      //executor must have been terminated...
								      					      e.printStackTrace();
								      					  }
					      		  					  }
					      		  					  
					      		  					} catch (NumberFormatException e) {
			                  		        	 	e.printStackTrace();
		                  		        	 	} catch (JSONException e) {
			                  		        	  e.printStackTrace();
		                  		        	}
			                  		      }
					      				
					      				  // Counted after the error body is read, whatever that
					      				  // body held.
					      				  blockedAnswers++;
					      				  
					      				  if (total == blockedAnswers) {		      				  
							      				  if (show) {
							      					  ((MainActivity) activity).refreshDash(false);
							      				  }
							      				  
							      				  else {
							      					  ((MainActivity) activity).refreshDash(true);
							      				  }
						      				      
						      				      if (show) {
						      				    	clear.setEnabled(true);
							      				    clear.setAlpha(1f);
							      				    
							      				    populateList(0, false);
							      					updateProgress(100, "All done!");
						      				      }
						      				      
						      			    	  else {
							                          SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
							  					  
							  					      if (preferences.getInt("b" + helper.id, 0) == 0) {
							  					          SharedPreferences.Editor editor = preferences.edit();
							  						      editor.putInt("b" + helper.id, 1);
							  						      editor.commit();
						      			    	  }
						      				      }
					      				      }
				      					  
							      				else {
							      					if (show) {
								      					  int progress = Math.round((Float.parseFloat(blockedAnswers + "") / Float.parseFloat(total + "") * 100f));
								      					
								      					if (progress > SecondActivityFragment.progress.getProgress()) {
								    		            	updateProgress(progress, "Scanning friends..");
								    		            }
							      					  }
								      					  
								      				if (blockedAnswers - offset == cursSize) {
								      					refreshBlocked(show, offset + 10, total);
								      				}
							      				}
					      				}
					      			}
					      		  });
			    			}
					  	  	});
					  }
				      // The loop has only queued the requests; their handlers use the captured id
				      // strings, not the cursor, so it can be closed here.
				      curs.close();
				}
		    };
	    	try {
	    		AsyncJob.doInBackground(job, helper.executorServiceBackground);
	    	} catch (RejectedExecutionException e) {
	    	    //executor must have been terminated...
	    	    e.printStackTrace();
	    	}
		}
	}
	
	/**
	 * The spinner view in the progress panel.
	 */
	private View progressLoader;

	public void startRefreshLoader() {
		// One full turn around the view's centre every 750 ms at even speed, repeated until
		// updateProgress(100) clears it.
		RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		rAnim.setRepeatCount(Animation.INFINITE);
        
        rAnim.setInterpolator(new LinearInterpolator());
        rAnim.setDuration(750);
        
        progressLoader.startAnimation(rAnim);
	}
	
	/**
	 * 5 marks the start of a scan and restarts the spinner; 100 stops it and hides the panel 1.5 s
	 * later. Any value animates the bar to it and sets the text.
	 */
	public void updateProgress(int progressAmount, String text) {
    	if (progressAmount == 5) {
    		startRefreshLoader();
    	}
    	
    	else if (progressAmount == 100) {
    		progressLoader.clearAnimation();
    		
    		// The delay leaves the full bar and "All done!" on screen before the panel goes.
    		Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 refresh_wrap.setVisibility(View.GONE);
		         } 
		    }, 1500);
    	}
    	
    	// Animates through ProgressBar.setProgress from the current value to the new one, so
    	// progress shows up as a slide.
    	ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", progressAmount); 
    	
	    animation.setDuration(500); // 0.5 second
	    animation.setInterpolator(new DecelerateInterpolator());
	    animation.start();
	    
	    progressText.setText(text);
    }
	
	/**
	 * Answers counted by the comments and likes scans, which share this one field. Each scan
	 * resets it at offset 0 and when it finishes.
	 */
	private int total_scan_done;
	
	/**
	 * One more picture of the comments scan answered. The scan is finished when the number of
	 * answered pictures equals the count from getTotalPicsCount; else a full batch of ten starts
	 * the next one.
	 */
	private void commentsBatchAnswered(boolean show, int offset, int total_pics, int picInBatch) {
		if (total_pics == total_scan_done) {
			clear.setEnabled(true);
			clear.setAlpha(1f);
			
			populateList(0, false);
			updateProgress(100, "All done!");
			
			// Step 0 becomes 1, so the next refreshAll poll starts the likes scan.
			refreshAllCount++;
			
			// Reset here so that a scan started next begins from zero.
			total_scan_done = 0;
		}
		
		else if (picInBatch == 10) {
			// The next batch starts when the tenth picture of this batch answers, whichever order
			// the others arrive in. A batch of fewer than ten is the last one and can only end
			// through the total check.
			refreshTopCommenters(show, offset + 10, total_pics);
		}
	}
	
	/** One more picture of the likes scan answered, with the same end and next-batch checks. */
	private void likesBatchAnswered(boolean show, int offset, int total_pics, int type, int picInBatch) {
		if (total_pics == total_scan_done) {
			clear.setEnabled(true);
			clear.setAlpha(1f);
			
			populateList(0, false);
			updateProgress(100, "All done!");
			
			// Set to 3 rather than incremented, so the next refreshAll poll starts the blocked
			// scan and ends its polling.
			refreshAllCount = 3;
			
			total_scan_done = 0;
		}
		
		else if (picInBatch == 10) {
			refreshTopLikers(show, offset + 10, total_pics, type);
		}
	}
	
	/**
	 * Counts how often each user commented on the user's pictures, ten pictures per call. Offset 0
	 * clears the stored counts and the shared counter. Each picture's comments request starts on
	 * the main thread, and its answer is stored on the background executor in one transaction. The
	 * tenth answer of a batch starts the next batch.
	 */
	public void refreshTopCommenters(final boolean show, final int offset, final int total_pics) {
		if (helper != null && helper.isAppOpen) {
			AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
			    @Override
			    public void doOnBackground() {
			    	if (offset == 0) {
			    		helper.db.clearFriendCommented(helper.id);
			    		
			    		total_scan_done = 0;
			    	}
			    	
			    	// Only a shown scan dims the button and opens the panel; refreshAll runs it
			    	// unseen by passing show false.
			    	if (offset == 0 && show) {
			    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
		    			@Override
		    	        public void doInUIThread() {
		    				clear.setEnabled(false);
			    			 clear.setAlpha(0.5f);
			    			 
			    		  	updateProgress(5, "Connecting..");
			    		  	
			    		  	refresh_wrap.setVisibility(View.VISIBLE);
					  	    startRefreshLoader();
		    			}
					  });
			    	}
			       
			    	// Up to ten picture ids from this offset; an offset past the end gives an
			    	// empty cursor and starts no request.
			    	final Cursor result = helper.db.getPicIds(helper.id, offset, 10);

					int picsRead = 0;
					
					while (result.moveToNext()) 
	    			{
						picsRead++;
						// A copy of the 1-based position in the batch for the callbacks, since
						// picsRead keeps changing.
						final int picInBatch = picsRead;
						
					  final String picId = result.getString(result.getColumnIndex("id"));

					  AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
			    			@Override
			    	        public void doInUIThread() {
							  RequestParams params = new RequestParams();
				      		  params.add("access_token", helper.token);
				      		  
				      		  RestClient.get("https://api.instagram.com/v1/media/" + picId + "/comments", params, new JsonHttpResponseHandler() {
				      			public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) 
				      			{
				      			  if (helper != null && helper.isAppOpen) {
				      				AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
			    			    	    @Override
			    			    	    public void doOnBackground() {
				      					JSONObject meta;
		    		  				    JSONObject from;
		    		  				    
		    		  				    String responseId, responseName, responsePic;
		    		  				    
		    		  				  	try {
		    		  				  		  meta = response.getJSONObject("meta");
		    		  					  	      
		    		      		  		      int code = Integer.parseInt(meta.get("code").toString());
		    		      		  		      
		    		      		  		      if (meta != null && code == 200) {
		    		      		  		  	    JSONArray array = response.getJSONArray("data");									    
		    		
		    									helper.db.startTransaction();
		    									
		    									for (int i=0 ; i < array.length() ; i++) 
		    		  				    	    {
		    		  				    	  	from = array.getJSONObject(i).getJSONObject("from");
		    		  				    	  	
		    		  				    	  	responseId = from.getString("id");
		    		  				    	  	
		    		  				    	  	// The user's own comments are skipped so the user is
		    		  				    	  	// never counted as a commenter.
		    		  				    	  	if (!responseId.equals(helper.id)) {
		    		  				    	  		responseName = from.getString("username");
		    		  				    	  		responsePic = from.getString("profile_picture");
		    		  				    	  		
		    		  				    	  		// An insert that returns false means the user
		    		  				    	  		// already has a row, so that row's count goes up by
		    		  				    	  		// one; a new row starts from the insert.
		    		  				    	  		if (!helper.db.insertFriendComments(helper.id, responseId, responseName, responsePic)) {
		    		  				    	  			helper.db.incrementFriendCommented(helper.id, responseId);
		    		  				    	  		}
		    		  				    	  	}
		    		  				    	  }
		    		      		  		      
		    		      		  		    // Successful responses with code 200 and failed requests
		    		      		  		    // count toward total_scan_done; a response with another
		    		      		  		    // code does not, so its scan never reaches total_pics.
		    		      		  		    total_scan_done++;
		    		      		  		    
		    		    				    helper.db.endTransaction();
		    		    				    
		    		    				    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
		    		    		    			@Override
		    		    		    	        public void doInUIThread() {
		    		    		    				// Progress is scan-wide: picture 4 of the batch at
		    		    		    				// offset 20 with 50 pictures is 24 of 50, or 48%.
		    		    		    				int progress = Math.round((Float.parseFloat((picInBatch + offset) + "") / total_pics * 100f));
		    		    		    			  	  
		    		    		    			  	if (progress > SecondActivityFragment.progress.getProgress()) {
		    		    		                	  	   updateProgress(progress, (picInBatch + offset) + " photos scanned..");
		    		    		                    }
		    		    		             		  
		    		    		                    commentsBatchAnswered(show, offset, total_pics, picInBatch);
		    		    		    			}
		    		    		    		});
			    			    	    }
		    		  				  	}
		    		  				    	  catch (NumberFormatException e) {
		    					  		  e.printStackTrace();
		    					  	  } catch (JSONException e) {
		    							  e.printStackTrace();
		    						  }
			    			    }
				      				 };
					    	     try {
					    	    	AsyncJob.doInBackground(job, helper.executorServiceBackground);
					    	     } catch (RejectedExecutionException e) {
					    	    	//executor must have been terminated...
					    	    	e.printStackTrace();
					    	     }
				    	      }
				      			}
				      			@Override
				      			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				      				// A failed request counts as answered too, with the same end and
				      				// next-batch checks, so a failure does not stall the scan.
				      				total_scan_done++;
				      				commentsBatchAnswered(show, offset, total_pics, picInBatch);
				      			}
				      		  });
			    		}
					  };
					  
					  // Posted to the main thread even though this loop runs on the background
					  // executor.
					  AsyncJob.doOnMainThread(job);
					  
	    			}
					
					result.close();
			    }
			};
			try {
		    	AsyncJob.doInBackground(job, helper.executorServiceBackground);
		    } catch (RejectedExecutionException e) {
		    	//executor must have been terminated...
		    	e.printStackTrace();
		    }
    	}
	}
	
	/**
	 * Walks the user's liked-media feed page by page through next_url and counts likes per post
	 * owner. offset counts the pages read so far and drives the progress value. It finishes on the
	 * page that has no next_url.
	 */
	public void refreshTopLiked(final String url, final int offset) {
		if (helper != null && helper.isAppOpen) {
			// Params are null because the token is already in the URL, as is each next_url the
			// answer gives.
			RestClient.get(url, null, new JsonHttpResponseHandler() {
      			public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) 
      			{
  					if (helper != null && helper.isAppOpen) {
						AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
					    	    @Override
					    	    public void doOnBackground() {
			      		    JSONObject pagination;
			      		  	JSONObject meta;
			      		  	JSONObject friend;
			      		  	
				  		    try {
					  				  meta = response.getJSONObject("meta");
					  					  	      
					      		      int code = Integer.parseInt(meta.get("code").toString());
					      		      
					      		      if (meta != null && code == 200) {	
					      		    	pagination = response.getJSONObject("pagination");
					      		    	
					      		    	// The next page is asked for before this one is stored, so
					      		    	// pages can be written while the following request is in
					      		    	// flight.
					      		    	if (pagination.has("next_url")) {	    	
						      		    	final String nextUrl = pagination.getString("next_url");
							      		    
						      		    	AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
							      			@Override
							    	        	public void doInUIThread() {
						      		    		refreshTopLiked(nextUrl, offset + 1);
							      		    							
							    	        	}
						      		    	});
					      		    	}
					      		    	
					      		    	    JSONArray array = response.getJSONArray("data");
					    	  				    
					    	  				    String responseId, responseName, responsePic;
					    	  				    
					    				    helper.db.startTransaction();
					      		    	    
					      		    	    int count = 0;
					    	  				    
						    	  		    for (int i=0 ; i < array.length() ; i++) 
							    	  		{
							    	  		  count++;
							    	  			friend = array.getJSONObject(i).getJSONObject("user");
							    	  				    	  		
							    	  			responseId = friend.getString("id");
							    	  				    	  		
							    	  			// Posts by the user are skipped so the user never
							    	  			// appears in the list.
							    	  			if (!responseId.equals(helper.id)) {
							    	  				responseName = friend.getString("username");
							    	  				responsePic = friend.getString("profile_picture");
							    	  				    	  		
							    	  				// A false insert means a row exists, so its like
							    	  				// count goes up instead.
							    	  				if (!helper.db.insertFriendLiked(helper.id, responseId, responseName, responsePic)) {
							    	  					helper.db.incrementUserLiked(helper.id, responseId);
							    	  				}
							    	  			}
							    	  		}
						    	  			
						    	  		    helper.db.endTransaction();
						    	  		    
						    	  		    final int countFinal = count; 
						    	  		    
						    	  		    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
						      			@Override
						    	        	public void doInUIThread() {
						    	  		    	// Only the page without a next link reloads the
						    	  		    	// list, turns the button back on and closes the
						    	  		    	// panel.
						    	  		    	if (!pagination.has("next_url") && countFinal == array.length()) {
						    	  		    		clear.setEnabled(true);
						    	  		    		clear.setAlpha(1f);
						    	  		    		
						    	  		    		populateList(0, false);
					    	  						updateProgress(100, "All done!");
				  		    				}
						    	  		    	
						    	  		    	else {
					    					  		// Each page read adds 10 percent, e.g. offset 3
					    					  		// gives 30; the bar only moves forward.
					    					  		int progress = Math.round((Float.parseFloat((offset) + "") / 10f * 100f));
					    		    			  	  
					    		    			  	if (progress > SecondActivityFragment.progress.getProgress()) {
					    		                	  	updateProgress(progress, "Scanning photos..");
					    		                    }
					    		             	}
						    	  		    	}
						    	  		    });
						      		    }
				  		    }
		    		  				    	  catch (NumberFormatException e) {
		    					  		  e.printStackTrace();
		    					  	  } catch (JSONException e) {
		    							  e.printStackTrace();
		    						  }
						      		  
						    	    }
					    	     };
					    	     try {
					    	    	 AsyncJob.doInBackground(job, helper.executorServiceBackground);
					    	     } catch (RejectedExecutionException e) {
					    	    	 //executor must have been terminated...
					    	    	 e.printStackTrace();
					    	     }
  					}
		      	  }
      		});
		}
	}
	
/**
 * Counts how often each user liked the user's pictures, in batches of ten, in the same way as
 * refreshTopCommenters but with the likes endpoint. type 0 opens the panel on a shown scan. type
 * is passed through to likesBatchAnswered and every later batch.
 */
public void refreshTopLikers(final boolean show, final int offset, final int total_pics, final int type) {
	if (helper != null && helper.isAppOpen) {
		AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
		    @Override
		    public void doOnBackground() {
		    	if (offset == 0) {
		    		helper.db.clearFriendLiked(helper.id);
		    		
		    		total_scan_done = 0;
		    	}
		    	
		    	if (offset == 0 && show) {
		    		AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
	    			@Override
	    	        public void doInUIThread() {
	    			  clear.setEnabled(false);
	     			  clear.setAlpha(0.5f);
	     			  
	     			  // A shown scan of type 7 or 8 only dims the button here; it does not open
	     			  // the panel.
	     			  if (type == 0) {
		     			  updateProgress(5, "Connecting..");
		     			  
		     			  refresh_wrap.setVisibility(View.VISIBLE);
		     		  	  startRefreshLoader();
     			  }
	     			 }
				  });
		    	}
		       
		    	// Batch of up to ten picture ids from this offset.
		    	final Cursor result = helper.db.getPicIds(helper.id, offset, 10);

				int picsRead = 0;
				
				while (result.moveToNext()) 
    			{
					picsRead++;
					final int picInBatch = picsRead;
					
				  final String picId = result.getString(result.getColumnIndex("id"));

				  AsyncJob.OnMainThreadJob job = new AsyncJob.OnMainThreadJob() {
		    			@Override
		    	        public void doInUIThread() {
						  RequestParams params = new RequestParams();
			      		  params.add("access_token", helper.token);
			      		  
			      		  RestClient.get("https://api.instagram.com/v1/media/" + picId + "/likes", params, new JsonHttpResponseHandler() {
			      			public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) 
			      			{
			      			  if (helper != null && helper.isAppOpen) {
			      				AsyncJob.OnBackgroundJob job = new AsyncJob.OnBackgroundJob() {
		    			    	    @Override
		    			    	    public void doOnBackground() {
			      					JSONObject meta;
	    		  				    JSONObject liker;
	    		  				    
	    		  				    String responseId, responseName, responsePic;
	    		  				    
	    		  				  	try {
	    		  				  		  meta = response.getJSONObject("meta");
	    		  					  	      
	    		      		  		      int code = Integer.parseInt(meta.get("code").toString());
	    		      		  		      
	    		      		  		      if (meta != null && code == 200) {
	    		      		  		  	    JSONArray array = response.getJSONArray("data");									    
	    		
	    									helper.db.startTransaction();
	    									
	    									for (int i=0 ; i < array.length() ; i++) 
	    		  				    	    {
	    		  				    	  	// Each entry of a likes answer is the user object
	    		  				    	  	// itself, where a comments answer nests it under
	    		  				    	  	// "from".
	    		  				    	  	liker = array.getJSONObject(i);
	    		  				    	  	
	    		  				    	  	responseId = liker.getString("id");
	    		  				    	  	
	    		  				    	  	if (!responseId.equals(helper.id)) {
	    		  				    	  		responseName = liker.getString("username");
	    		  				    	  		responsePic = liker.getString("profile_picture");
	    		  				    	  		
	    		  				    	  		if (!helper.db.insertFriendLikes(helper.id, responseId, responseName, responsePic)) {
	    		  				    	  			helper.db.incrementFriendLiked(helper.id, responseId);
	    		  				    	  		}
	    		  				    	  	}
	    		  				    	  }
	    		      		  		      
	    		      		  		    // Counted only for answers with code 200, after their
	    		      		  		    // likers are stored.
	    		      		  		    total_scan_done++;
	    		      		  		    
	    		    				    helper.db.endTransaction();
	    		    				    
	    		    				    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
	    		    		    			@Override
	    		    		    	        public void doInUIThread() {
	    		    		    				int progress = Math.round((Float.parseFloat((picInBatch + offset) + "") / total_pics * 100f));
	    		    		    			  	  
	    		    		    			  	if (progress > SecondActivityFragment.progress.getProgress()) {
	    		                	  	   		   updateProgress(progress, (picInBatch + offset) + " photos scanned..");
	    		                    		}
	    		             		  
	    		                    		likesBatchAnswered(show, offset, total_pics, type, picInBatch);
	    		    		    			}
	    		    		    		});
		    			    	    }
		    			    	    else {
		    			    	    	// Any other code goes to the catch below, so this picture
		    			    	    	// is not counted and the batch checks do not run for it.
		    			    	    	throw new Exception();
		    			    	    }
	    		  				  	}
	    		  				    	  catch (NumberFormatException e) {
	    					  		  e.printStackTrace();
	    					  	  } catch (JSONException e) {
	    							  e.printStackTrace();
	    						  } catch (Exception e) {
	    							  e.printStackTrace();
	    						  }
		    			    }
			      				 };
				    	     try {
				    	    	AsyncJob.doInBackground(job, helper.executorServiceBackground);
				    	     } catch (RejectedExecutionException e) {
				    	    	//executor must have been terminated...
				    	    	e.printStackTrace();
				    	     }
			    	      }
			      			}
			      			
			      			@Override
		      			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	                            // A failed request still counts as done here, and the end and
	                            // next-batch checks of a success follow, so a failure does not
	                            // stall the scan.
	                            total_scan_done++;
	                            likesBatchAnswered(show, offset, total_pics, type, picInBatch);
		      			}
			      		  });
  				}
				  };
				  
					// Posted to the main thread, which starts the HTTP request for this picture.
					AsyncJob.doOnMainThread(job);
				  
    			}
				
				result.close();
		    }
		};
		try {
	    	AsyncJob.doInBackground(job, helper.executorServiceBackground);
	    } catch (RejectedExecutionException e) {
	    	//executor must have been terminated...
	    	e.printStackTrace();
	    }
	}
}
}
