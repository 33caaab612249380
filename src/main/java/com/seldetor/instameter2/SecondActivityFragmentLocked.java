/*
 * Shows a locked-feature page with the page title and two buttons, one that starts a purchase and
 * one that starts a video check. newInstance stores the title and page as arguments. onCreate
 * reads them, takes the helper from the MainActivity host and logs a screen view, and onCreateView
 * builds the view; both must run before the buttons or finishBtn are used. A tap shrinks the
 * button, spins it and, 200 ms later, calls into MainActivity or shows a waiting message.
 * finishPurchase and finishBtn stop the spin and resize the button back to 305 dp wide.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

public class SecondActivityFragmentLocked extends Fragment 
{
	private Activity activity;
	/**
	 * Each instance reads its title and page from its arguments, which survive recreation.
	 */
	private String titleString;
	/**
	 * Page number from the arguments, returned by getPage.
	 */
	private int _page;
	private Helper helper;
	private Button locked_btn;
	private Button locked_btn2;
	private TextView text_message;
	
	public static SecondActivityFragmentLocked newInstance(String title, int page) 
	{
		SecondActivityFragmentLocked fragment = new SecondActivityFragmentLocked();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("page", page);
		fragment.setArguments(args);
	    return fragment;
	}
	
	public int getPage()
	{
		return _page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    titleString = getArguments().getString("title");
	    _page = getArguments().getInt("page");
	    activity = this.getActivity();
	    // The host must be a MainActivity; the helper supplies the fonts, tracker and handler used
	    // below.
	    helper = ((MainActivity) activity).gethelper();
	    
	    // Logs the title with a "(Locked)" suffix as an app view, once per onCreate.
	    helper.mTracker.setScreenName(titleString + " (Locked)");
	    helper.mTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.second_activity_locked, container, false);
		TextView nav_title = (TextView) view.findViewById(R.id.title);
		nav_title.setTypeface(helper.fontMedium);
		nav_title.setText(titleString);
		
		TextView locked_title = (TextView) view.findViewById(R.id.locked_title);
		locked_title.setTypeface(helper.fontMedium);
		
		TextView locked_text = (TextView) view.findViewById(R.id.locked_text1);
		locked_text.setTypeface(helper.fontRegular);
		locked_text.setText(titleString);
		
		TextView locked_text2 = (TextView) view.findViewById(R.id.locked_text2);
		locked_text2.setTypeface(helper.fontRegular);
		
		TextView locked_text3 = (TextView) view.findViewById(R.id.locked_text3);
		locked_text3.setTypeface(helper.fontRegular);
		
		text_message = (TextView) view.findViewById(R.id.text_message);
		text_message.setTypeface(helper.fontRegular);
		text_message.setText("");
		
		locked_btn = (Button) view.findViewById(R.id.locked_btn1);
		locked_btn.setTypeface(helper.fontMedium);
		// Tags 1 and 2 tell finishBtn which button it is restoring, and so which size and label to
		// give back.
		locked_btn.setTag(1);
		locked_btn.setOnClickListener(null);
		locked_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// process purchase button press
				locked_btn.setText("");
				locked_btn.setCompoundDrawables(null, null, null, null);
				locked_btn.setEnabled(false);
				
				ResizeAnimation animation = new ResizeAnimation(v);
				animation.setDuration(200);
				// Passes the current width and height, with the button's own height in the other
				// two slots; finishBtn later passes 305 dp and 65 dp in those slots to restore it.
				animation.setParams(v.getWidth(), locked_btn.getHeight(), v.getHeight(), locked_btn.getHeight());
				animation.setAnimationListener(new Animation.AnimationListener() 
				{
				    @Override
				    public void onAnimationStart(Animation animation) 
				    {
				 
				    }
				 
				    @Override
				    public void onAnimationRepeat(Animation animation) 
				    {
				 
				    }
				 
				    @Override
				    public void onAnimationEnd(Animation animation) 
				    {
				    	// do rotating animation
			            RotateAnimation rAnim = new RotateAnimation(0, 360, 
			                                      RotateAnimation.RELATIVE_TO_SELF, 
			                                      0.5f, RotateAnimation.RELATIVE_TO_SELF, 
			                                      0.5f);

			            // The spin repeats without end, and the only place this class stops it is
			            // clearAnimation in finishBtn.
			            rAnim.setRepeatCount(Animation.INFINITE);
			            rAnim.setInterpolator(new LinearInterpolator());
			            rAnim.setDuration(1000);
			            v.startAnimation(rAnim);
			            
				    	// The purchase call waits 200 ms on the helper's handler, so the spin has
				    	// already started when it runs.
				    	helper.handler.postDelayed(new Runnable() 
				    	{
							@Override
							public void run() 
							{
								((MainActivity) activity).purchase(0);
							}
						}, 200);
				    }
				});
				
				v.startAnimation(animation);
			}
		});
		
		locked_btn2 = (Button) view.findViewById(R.id.locked_btn2);
		locked_btn2.setTypeface(helper.fontMedium);
		locked_btn2.setTag(2);
		locked_btn2.setOnClickListener(null);
		locked_btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// process playVideo button press
				locked_btn2.setText("");
				locked_btn2.setCompoundDrawables(null, null, null, null);
				locked_btn2.setEnabled(false);
				((MainActivity) activity).lockScreen();
				
				ResizeAnimationWidth animation = new ResizeAnimationWidth(v);
				animation.setDuration(200);
				// Only the current width and height are passed here, unlike the four values the
				// purchase button gives ResizeAnimation.
				animation.setParams(v.getWidth(), v.getHeight());
				animation.setAnimationListener(new Animation.AnimationListener() 
				{
				    @Override
				    public void onAnimationStart(Animation animation) 
				    {
				 
				    }
				 
				    @Override
				    public void onAnimationRepeat(Animation animation) 
				    {
				 
				    }
				 
				    @Override
				    public void onAnimationEnd(Animation animation) 
				    {
				    	// do rotating animation
			            RotateAnimation rAnim = new RotateAnimation(0, 360, 
			                                      RotateAnimation.RELATIVE_TO_SELF, 
			                                      0.5f, RotateAnimation.RELATIVE_TO_SELF, 
			                                      0.5f);

			            rAnim.setRepeatCount(Animation.INFINITE);
			            rAnim.setInterpolator(new LinearInterpolator());
			            rAnim.setDuration(1000);
			            v.startAnimation(rAnim);
			            
				    	helper.handler.postDelayed(new Runnable() 
				    	{
							@Override
							public void run() 
							{
								// Runs 200 ms after the spin starts, and the message stays until
								// something else sets it.
								text_message.setText("Verifying video has completed to the end..");
							}
						}, 200);
				    }
				});
				
				v.startAnimation(animation);
			}
		});
		
		return view;
	}
	
	/**
	 * success is not read, so button 1 is restored either way.
	 */
	public void finishPurchase(boolean success)
	{
		finishBtn(locked_btn);
	}
	
	public void finishBtn(View v)
	{
		// Stops the endless spin first so the resize animation can take over the view.
		v.clearAnimation();
		
		final Button btn = (Button) v;
		final int tag = Integer.parseInt(btn.getTag().toString());
		
		ResizeAnimation animation = new ResizeAnimation(v);
		animation.setDuration(200);
		// Button 1 returns to 305 by 65 dp; button 2 returns to 305 dp wide and keeps its current
		// height.
		if (tag == 1)
			animation.setParams(v.getWidth(), Helper.dpToPx(305, activity.getResources()), v.getHeight(), Helper.dpToPx(65, activity.getResources()));
		else if (tag == 2)
			animation.setParams(v.getWidth(), Helper.dpToPx(305, activity.getResources()), v.getHeight(), v.getHeight());
			
		animation.setAnimationListener(new Animation.AnimationListener() 
		{
		    @Override
		    public void onAnimationStart(Animation animation) 
		    {
		 
		    }
		 
		    @Override
		    public void onAnimationRepeat(Animation animation) 
		    {
		 
		    }
		 
		    @Override
		    public void onAnimationEnd(Animation animation) 
		    {
		    	if (tag == 1)
		    	{
		    		// Gives button 1 back its arrow icon and price label and enables it again.
		    		btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.button_arrow_right), null);
			    	btn.setText("Unlock All Features for $0.99");
			    	btn.setEnabled(true);
		    	}
		    	else if (tag == 2)
		    	{
		    		// Button 2 gets its video icon back but stays disabled, with the disabled
		    		// background and a checking label; nothing in this class enables it again.
		    		btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.button_video_icon), null, null, null);
		    		locked_btn2.setText("Checking if videos available..");
		    		locked_btn2.setBackgroundResource(R.drawable.button_disabled);
		    		locked_btn2.setEnabled(false);
		    	}
		    }
		});
		
		v.startAnimation(animation);
	}
}
