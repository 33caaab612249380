/*
 * Shows the current account's profile card from the shared Helper: picture, follower counts,
 * popularity rank and name. It also offers two paid Discover placements and a follow button for
 * one fixed id. onCreate takes the Helper from MainActivity and reads the follow state from the
 * local db. onCreateView builds the UI and calls checkAvailableSpots, which enables the buy
 * buttons that have room. A buy press locks the screen, spins the button and calls
 * reserveDiscoverSpot, which hands off to MainActivity.purchase. A refused reservation or a failed
 * purchase goes through finishBtn(View) and unreserveDiscoverSpot, while a nonzero helper.isFeed
 * swaps the matching buy button for a 24-hour countdown bar.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DashActivityDiscoverAccount extends Fragment {
	private Activity activity;
	private Helper helper;
	
	/**
	 * No arguments are set; every value the fragment shows is read from Helper.
	 */
	public static DashActivityDiscoverAccount newInstance() {
		return new DashActivityDiscoverAccount();
	}
	
	private TextView text7, text8;
	private Button btn1, btn2;
	/**
	 * Set from the db lookup in onCreate. 0 shows the follow button; any other value empties the
	 * follow area in onCreateView.
	 */
	private int isFollowing;
	/**
	 * Assigned in both branches of onCreateView, so finishBtn(View, int) can clear it after a
	 * follow succeeds.
	 */
	private LinearLayout follow_wrap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The cast requires MainActivity as host; any other activity makes it throw
		// ClassCastException.
		helper = ((MainActivity) activity).gethelper();
		
		helper.mTracker.setScreenName("Home: Discover Profile");
		helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
		
		// Read once per fragment creation; onCreateView uses this stored value rather than asking
		// the db again.
		isFollowing = helper.db.checkIfUserIsFollowingFriend(helper.id, "1275147633");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dash_activity_discover_account, container, false);
		
		final ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageBitmap(helper.placeholder);
        // The placeholder set above remains if loading fails, since only onLoadingComplete is
        // overridden.
        helper.imageLoader.loadImage(helper.pp, new SimpleImageLoadingListener(){
        	@Override 
        	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
        		icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
        	}
        });
		
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(helper.followed_by_count);
        text.setTypeface(helper.fontRegular);
        
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        text2.setTypeface(helper.fontLight);
        
        TextView text3 = (TextView) view.findViewById(R.id.text3);
        text3.setText(helper.follows_count);
        text3.setTypeface(helper.fontRegular);
        
        TextView text4 = (TextView) view.findViewById(R.id.text4);
        text4.setTypeface(helper.fontLight);
        
        TextView text5 = (TextView) view.findViewById(R.id.text5);
        text5.setTypeface(helper.fontMedium);
        
        // Ranks 0 to 3 tint the badge and set its label; any other rank leaves the layout's own
        // text and background.
        switch(helper.rank) {
			case 0:
				text5.getBackground().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.MULTIPLY);
		        text5.setText("Not Popular");
		        break;
			case 1:
				text5.getBackground().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
		        text5.setText("Sorta Popular");
		        break;
			case 2:
				text5.getBackground().setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.MULTIPLY);
		        text5.setText("Above Average");
		        break;
			case 3:
				text5.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
		        text5.setText("Very Popular");
		        break;
		}
        
        TextView text6 = (TextView) view.findViewById(R.id.text6);
        text6.setTypeface(helper.fontRegular);
        text6.setText(helper.name);
        
        text7 = (TextView) view.findViewById(R.id.text7);
        text7.setTypeface(helper.fontMedium);
        // Kept until checkAvailableSpots answers; a non-200 code or a parse error there leaves it
        // showing.
        text7.setText("Checking available spots..");
        
        // Any nonzero isFeed means a placement is running. 1 replaces the first buy button below,
        // 2 the second.
        if (helper.isFeed != 0) {
        	text7.setText("Your profile is live in Discover!");
        }
        
        btn1 = (Button) view.findViewById(R.id.btn1);
        btn1.setText("Show in feed for 24 Hours for $"+helper.mDiscover);
        
        btn2 = (Button) view.findViewById(R.id.btn2);
        btn2.setText("Show in 6 for 24 Hours for $"+helper.mDiscoverPlus);
        
        // With a running feed placement, btn1 is taken out of its wrapper and a countdown bar with
        // a time label takes its place.
        if (helper.isFeed == 1) {
        	RelativeLayout btn1wrap = (RelativeLayout) view.findViewById(R.id.btn1wrap);
        	
        	ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(Helper.dpToPx(280, activity.getResources()), Helper.dpToPx(23, activity.getResources()));
            progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundResource(R.drawable.account_progress_bg);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_account));
            progressBar.setMax(100);
            
            // isFeedTime is set against the clock in seconds, and the placement ends 86400 seconds
            // after it.
            long postTime = helper.isFeedTime + 24 * 3600;
            float time = System.currentTimeMillis()/1000;
            float tmp;
            // Kept when the end time has passed, so an expired placement still reads "1 minute
            // left".
            String timeText = "1 minute left";
            
            if (postTime - time > 0) {
            	// Minutes left, rounded. Example: 5400 seconds left gives 90 minutes, which is
            	// an hour or more, so the next step gives 2 hours.
            	tmp = Math.round((postTime - time) / 60);
             	// An hour or more is shown in hours, less in minutes: 20 minutes say
             	// "20 minutes left".
             	if (tmp >= 60) {
             		tmp = Math.round(tmp / 60);
             		if (tmp > 1) {
             			timeText = (int)tmp+" hours left";
             		}else{
             			timeText = "1 hour left";
             		}
             	}else{
             		// Below one rounded minute the text is "1 minute left": 20 seconds rounds to 0
             		// minutes and lands here.
             		if (tmp > 1) {
             			timeText = (int)tmp+" minutes left";
             		}else{
             			timeText = "1 minute left";
             		}
             	}
            }
			
            // Share of the day remaining as a percentage: 43200 seconds left gives 43200 / 86400 *
            // 100 = 50. Past the end the value turns negative.
            progressBar.setProgress(Math.round((postTime - time) / 86400 * 100));
            btn1wrap.addView(progressBar);
            // The btn1 field still points at the removed button. Its tag is never set in this
            // branch, and checkAvailableSpots only enables it while isFeed is 0.
            btn1wrap.removeView(btn1);
            
            TextView progressText = new TextView(activity);
            RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            progressText.setLayoutParams(progressTextParams);
            progressText.setText(timeText);
            progressText.setTextColor(Color.parseColor("#FFFFFF"));
            progressText.setTextSize(13);
            progressText.setTypeface(helper.fontMedium);
            // The 15dp left padding keeps the label inside the bar instead of on its edge.
            progressText.setPadding(Helper.dpToPx(15, getResources()), 0, 0, 0);
            btn1wrap.addView(progressText);
        }else {
        	// Both buy buttons start grey and disabled; checkAvailableSpots enables them. The tag
        	// tells finishBtn(View) which label and price to restore.
        	btn1.setTypeface(helper.fontMedium);
            btn1.setTextColor(Color.parseColor("#80FFFFFF"));
            btn1.setEnabled(false);
            btn1.setBackgroundResource(R.drawable.button_disabled);
            btn1.setTag(new Integer(1));
        	
        	btn1.setOnClickListener(null);
        	btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Button btn = (Button) v;
					
					// Text and arrow icon are cleared first, so the shrunken button spins as a
					// bare shape.
					btn.setText("");
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					btn.setEnabled(false);
					((MainActivity) activity).lockScreen();
					
					// The other buy button is disabled too, so only one reservation can be in
					// flight. finishBtn(View) restores the pressed button and asks for the spot
					// counts again, which enable the other as they allow.
					btn2.setTextColor(Color.parseColor("#80FFFFFF"));
					btn2.setEnabled(false);
					btn2.setBackgroundResource(R.drawable.button_disabled);
					
					// Narrows the button from its width to its height over 200 ms. When that ends,
					// an endless one-second rotation starts and the reservation is sent; finishBtn
					// clears the rotation.
					final ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
			    	animation.setDuration(200);
			    	animation.setParams(v.getWidth(), v.getHeight());
			    	animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation anim) {
							RotateAnimation rAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
							rAnim.setRepeatCount(Animation.INFINITE);
							rAnim.setInterpolator(new LinearInterpolator());
							rAnim.setDuration(1000);
							v.startAnimation(rAnim);
							
							// false asks for a regular spot, sent as p=0.
							reserveDiscoverSpot(false, v);
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}
	
						@Override
						public void onAnimationStart(Animation anim) {
						}
			    	});
			    	v.startAnimation(animation);
				}
			});
        }
		        
        // Same countdown as the feed block, placed over btn2. Example: 7200 seconds left is 120
        // minutes, rounded to 2 hours, and 7200 / 86400 * 100 rounds to 8 percent.
        if (helper.isFeed == 2) {
        	RelativeLayout btn2wrap = (RelativeLayout) view.findViewById(R.id.btn2wrap);
        	
        	ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(Helper.dpToPx(280, activity.getResources()), Helper.dpToPx(23, activity.getResources()));
            progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundResource(R.drawable.account_progress_bg);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_account));
            progressBar.setMax(100);
            
            long postTime = helper.isFeedTime + 24 * 3600;
            float time = System.currentTimeMillis()/1000;
            float tmp;
            String timeText = "1 minute left";
            
            if (postTime - time > 0) {
            	tmp = Math.round((postTime - time) / 60);
             	if (tmp >= 60) {
             		tmp = Math.round(tmp / 60);
             		if (tmp > 1) {
             			timeText = (int)tmp+" hours left";
             		}else{
             			timeText = "1 hour left";
             		}
             	}else{
             		if (tmp > 1) {
             			timeText = (int)tmp+" minutes left";
             		}else{
             			timeText = "1 minute left";
             		}
             	}
            }
			
            progressBar.setProgress(Math.round((postTime - time) / 86400 * 100));
            btn2wrap.addView(progressBar);
            btn2wrap.removeView(btn2);
            
            TextView progressText = new TextView(activity);
            RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            progressText.setLayoutParams(progressTextParams);
            progressText.setText(timeText);
            progressText.setTextColor(Color.parseColor("#FFFFFF"));
            progressText.setTextSize(13);
            progressText.setTypeface(helper.fontMedium);
            progressText.setPadding(Helper.dpToPx(15, getResources()), 0, 0, 0);
            btn2wrap.addView(progressText);
        }else {
        	btn2.setTypeface(helper.fontMedium);
            btn2.setTextColor(Color.parseColor("#80FFFFFF"));
            btn2.setEnabled(false);
            // Tag 2 makes finishBtn(View) restore the six-spot label and price.
            btn2.setTag(new Integer(2));
            btn2.setBackgroundResource(R.drawable.button_disabled);
            btn2.setOnClickListener(null);
            btn2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Button btn = (Button) v;
					
					btn.setText("");
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					btn.setEnabled(false);
					((MainActivity) activity).lockScreen();
					
					// Mirror of the first button: btn1 goes grey and disabled while this
					// reservation runs.
					btn1.setTextColor(Color.parseColor("#80FFFFFF"));
					btn1.setEnabled(false);
					btn1.setBackgroundResource(R.drawable.button_disabled);
					
					final ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
			    	animation.setDuration(200);
			    	animation.setParams(v.getWidth(), v.getHeight());
			    	animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation anim) {
							RotateAnimation rAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
							rAnim.setRepeatCount(Animation.INFINITE);
							rAnim.setInterpolator(new LinearInterpolator());
							rAnim.setDuration(1000);
							v.startAnimation(rAnim);
							
							// true asks for one of the six plus spots, sent as p=1.
							reserveDiscoverSpot(true, v);
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}
	
						@Override
						public void onAnimationStart(Animation anim) {
						}
			    	});
			    	v.startAnimation(animation);
				}
			});
        }
        
        // The follow button is wired only while the db says this account is not following the
        // fixed id.
        if (isFollowing == 0) {
        	text8 = (TextView) view.findViewById(R.id.text8);
        	text8.setTypeface(helper.fontRegular);
        	
        	follow_wrap = (LinearLayout) view.findViewById(R.id.follow_wrap);
        	Button btn3 = (Button) view.findViewById(R.id.btn3);
        	btn3.setTypeface(helper.fontMedium);
        	btn3.setOnClickListener(null);
        	btn3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final Button btn = (Button) v;
					
					btn.setText("");
					// Only this button is disabled, with no screen lock. Both response callbacks
					// enable it again before anything else.
					btn.setEnabled(false);
					
					final ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
			    	animation.setDuration(200);
			    	animation.setParams(v.getWidth(), v.getHeight());
			    	animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation anim) {
							RotateAnimation rAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
							rAnim.setRepeatCount(Animation.INFINITE);
							rAnim.setInterpolator(new LinearInterpolator());
							rAnim.setDuration(1000);
							btn.startAnimation(rAnim);
							
							// The anonymous subclass's initializer block fills the params as the
							// object is built.
							RequestParams params = new RequestParams(){{
								add("t", "rel");
								add("id", helper.id);
								add("id2", "1275147633");
								add("access_token", helper.token);
								add("action", "follow");
								add("t2", helper.tokenBack);
							}};
							
							RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
					    		@Override
					    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					    			btn.setEnabled(true);
					    			
					    			try {
					    				// A nonzero meta.code is used as it is; a meta.code of 0
					    				// falls back to the top-level code. A missing meta object
					    				// throws JSONException and resets the button to Follow.
					    				int code = Integer.parseInt(response.getJSONObject("meta").get("code").toString());
					    				if (code == 0) {
					    					code = Integer.parseInt(response.get("code").toString());
					    				}
										if (code!=200) {
											finishBtn(btn, 0);
										}else{
											JSONObject data = response.getJSONObject("data");
											// outgoing_status decides the stored state: follows
											// gives 1, requested gives 2, anything else 0. The
											// same number goes to the db, the button's look and
											// its tag.
											String follows = data.getString("outgoing_status");
											if (follows.equals("follows")) {
												helper.db.updateFriendFollowsToggle(helper.id, "1275147633", 1);
												finishBtn(btn, 1);
												btn.setTag(1);
											}else{
												if (follows.equals("requested")) {
													helper.db.updateFriendFollowsToggle(helper.id, "1275147633", 2);
													finishBtn(btn, 2);
													btn.setTag(2);
												}else{
													helper.db.updateFriendFollowsToggle(helper.id, "1275147633", 0);
													finishBtn(btn, 0);
													btn.setTag(0);
												}
											}
										}
									} catch (JSONException e) {
										finishBtn(btn, 0);
									}
					    		}
								 
					    		@Override
					            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					    			btn.setEnabled(true);
					    			finishBtn(btn, 0);
					            }
					    	 });
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}
	
						@Override
						public void onAnimationStart(Animation anim) {
						}
			    	});
			    	v.startAnimation(animation);
				}
			});
        }else {
        	// Already following: the follow area and caption are emptied, but both fields are
        	// still assigned.
        	follow_wrap = (LinearLayout) view.findViewById(R.id.follow_wrap);
        	follow_wrap.removeAllViews();
        	
        	text8 = (TextView) view.findViewById(R.id.text8);
        	text8.setText("");
        }
        
        TextView textBottom1 = (TextView) view.findViewById(R.id.textBottom1);
        textBottom1.setTypeface(helper.fontRegular);
        textBottom1.setOnClickListener(null);
        textBottom1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the Discover screen view before asking MainActivity to switch with
				// argument 0.
				helper.mTracker.setScreenName("Home: Discover");
				helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
				((MainActivity) activity).toggleDiscover(0);
			}
		});
        
        TextView textBottom2 = (TextView) view.findViewById(R.id.textBottom2);
        textBottom2.setTypeface(helper.fontMedium);
        
        // Runs after every view field is assigned, because its callback writes btn1, btn2 and
        // text7.
        checkAvailableSpots();
        
		return view;
	}
	
	/**
	 * Ends the follow button's spinner. The background for the new state is set at once, the width
	 * grows back to 65dp, and the label is written when the resize ends. A state outside 0 to 2
	 * changes neither background nor text.
	 */
	public void finishBtn(View v, final int follows) {
		v.clearAnimation();
		
		final Button btn = (Button) v;
		
		switch(follows) {
			case 0:
				btn.setBackgroundResource(R.drawable.follow);
				break;
			case 1:
				btn.setBackgroundResource(R.drawable.following);
				break;
			case 2:
				btn.setBackgroundResource(R.drawable.requested);
				break;
		}
    	
    	ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
    	animation.setDuration(200);
    	animation.setParams(v.getWidth(), Helper.dpToPx(65, activity.getResources()));
    	animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				switch(follows) {
					case 0:
						btn.setText("Follow");
						break;
					case 1:
						// A confirmed follow hides the whole follow area and its caption.
						follow_wrap.removeAllViews();
						text8.setText("");
						btn.setText("Following");
						break;
					case 2:
						btn.setText("Requested");
						break;
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
			}
    	});
    	v.startAnimation(animation);
	}
	
	/**
	 * Asks the backend to hold a spot before payment. plus picks the six-spot list (p=1) over the
	 * regular one (p=0), and the profile's name, picture, counts and rank are sent with it.
	 */
	public void reserveDiscoverSpot(final boolean plus, final View v) {
		RequestParams params = new RequestParams(){{
			add("t", "discRes");
			add("id", helper.id);
			add("n", helper.name);
			add("pp", helper.pp);
			add("f", helper.follows_count);
			add("fb", helper.followed_by_count);
			add("m", "");
			add("r", helper.rank+"");
			if (plus) {
				add("p", "1");
			}else{
				add("p", "0");
			}
			add("t2", helper.tokenBack);
		}};
		
		RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			try {
    				int code = Integer.parseInt(response.get("code").toString());
					if (code==200) {
						// Only the exact data string Success goes on to payment: purchase(2) for
						// regular, purchase(3) for plus. The button keeps spinning and the screen
						// stays locked; a failed purchase comes back through finishPurchase.
						if (response.get("data").toString().equals("Success")) {
							if (!plus) {
								((MainActivity) activity).purchase(2);
							}else if (plus) {
				        		((MainActivity) activity).purchase(3);
				        	}
						}else{
							// A refused hold restores the button and sends a release for the spot.
							finishBtn(v);
							unreserveDiscoverSpot();
						}
					}else{
						finishBtn(v);
						unreserveDiscoverSpot();
					}
				} catch (NumberFormatException | JSONException e) {
					finishBtn(v);
					unreserveDiscoverSpot();
				}
    		}
			 
    		@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    			// On a failed request the button is restored, but no release request is sent.
    			finishBtn(v);
            }
    	});
	}
	
	/**
	 * This finishBtn is for the buy buttons. It unlocks the screen, asks for the spot counts again
	 * (the other buy button was disabled with the press) and grows the button back to 280dp using
	 * its tag of 1 or 2. If the tag is missing, this throws.
	 */
	public void finishBtn(View v) {
		v.clearAnimation();
		
		((MainActivity) activity).unlockScreen();
		// The counts arrive asynchronously, so the other buy button may be enabled before or after
		// this one finishes resizing.
		checkAvailableSpots();
		
		final Button btn = (Button) v;
		
		// Reads back the Integer 1 or 2 stored in onCreateView through toString and parseInt.
		final int tag = Integer.parseInt(btn.getTag().toString());
		
		ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
    	animation.setDuration(200);
    	// For any other tag the resize bounds stay unset and the end listener changes nothing.
    	if (tag == 1 || tag == 2) {
    		animation.setParams(v.getWidth(), Helper.dpToPx(280, activity.getResources()));
    	}
    	animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation anim) {
				if (tag==1) {
					btn.setText("Show in feed for 24 Hours for $"+helper.mDiscover);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.button_arrow_right), null);
					btn.setEnabled(true);
				}else if (tag==2){
					btn.setText("Show in 6 for 24 Hours for $"+helper.mDiscoverPlus);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.button_arrow_right), null);
					btn.setEnabled(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationStart(Animation anim) {
			}
    	});
    	v.startAnimation(animation);
	}
	
	/**
	 * An unpaid spot purchase restores its button and releases the spot that reserveDiscoverSpot
	 * held for it.
	 */
	public void finishPurchase(boolean success, int item) {
		if (!success) {
			// purchase(2) came from btn1 and purchase(3) from btn2, so item 2 maps to btn1 and any
			// other item to btn2. A successful purchase changes nothing here.
			finishBtn(item == 2 ? btn1 : btn2);
			unreserveDiscoverSpot();
		}
	}
	/**
	 * Releases the hold taken by reserveDiscoverSpot. Both the response and a failure are ignored.
	 */
	public void unreserveDiscoverSpot() {
		RequestParams params = new RequestParams(){{
			add("t", "discUnRes");
			add("id", helper.id);
			add("t2", helper.tokenBack);
		}};
		
		RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    		}
			 
    		@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
    	});
	}
	
	/**
	 * Buttons are only ever enabled here, never disabled, so a button enabled by an earlier answer
	 * stays enabled.
	 */
	public void checkAvailableSpots() {
		RequestParams params = new RequestParams(){{
			add("t", "discCount");
			add("id", helper.id);
			add("t2", helper.tokenBack);
		}};
		
		RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    			try {
					// A non-numeric code or a missing field throws into the empty catch, leaving
					// the buttons and text7 unchanged.
					int code = Integer.parseInt(response.get("code").toString());
					if (code==200) {
						JSONObject data = response.getJSONObject("data");
						int total = Integer.parseInt(data.getString("total"));
						int plus = Integer.parseInt(data.getString("plus"));
						int reg = Integer.parseInt(data.getString("reg"));
						
						// spots still free after plus and regular reservations
						total = total - plus - reg;
						
						// The plus list allows six holds and the regular list 95. Each button
						// opens only while no placement runs. Example: total 100, plus 4, reg 90
						// leaves 6 free, enables both buttons and shows "Hurry only 6 spots
						// left!".
						if (plus < 6 && helper.isFeed == 0) {
							btn2.setEnabled(true);
							btn2.setBackgroundResource(R.drawable.button_green);
							btn2.setTextColor(Color.parseColor("#FFFFFF"));
						}
						
						if (reg < 95 && helper.isFeed == 0) {
							btn1.setEnabled(true);
							btn1.setBackgroundResource(R.drawable.button_green);
							btn1.setTextColor(Color.parseColor("#FFFFFF"));
						}
						
						if (total > 0 && helper.isFeed == 0) {
							text7.setText("Hurry only " + total + " spots left!");
						} else if (helper.isFeed != 0) {
							text7.setText("Your profile is live in Discover!");
						} else {
							text7.setText("No available spots at this time");
						}
					}
				} catch (NumberFormatException | JSONException e) {
				}
    		}
			 
    		@Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    			// A failed request sets this text even while a placement is live, replacing the
    			// live message.
    			text7.setText("No available spots at this time");
            }
    	});
	}
}
