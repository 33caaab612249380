/*
 * Feeds MainActivity's settings list one flat run of rows: an Accounts header, one row per
 * account, then fixed sections for push notification toggles, a bug report link and an FAQ link.
 * Account rows come from three parallel lists of names, picture URIs and ids, which must keep the
 * same length and order. updateData and removeData reorder or shrink those lists and ask the list
 * to redraw. getView picks the section by comparing the position with the account count n, reuses
 * a recycled view only when its tag names the same layout, and wires buttons and toggles to
 * MainActivity, SharedPreferences and a backend call through RestClient.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivitySettingsListAdapter extends BaseAdapter 
{
	private Activity activity;
	/**
	 * Account names; its size n fixes where every later section starts. The constructor replaces
	 * it with the caller's list, so this initial empty list is dropped.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * Picture URIs and ids are indexed like the names: index i in all three lists describes the
	 * row at adapter position i + 1.
	 */
	private ArrayList<String> dataPics = new ArrayList<String>();
	private ArrayList<String> dataIds = new ArrayList<String>();
	
	private Helper helper;
	/**
	 * Static, so every instance uses the inflater taken by the most recently constructed adapter
	 * of this class.
	 */
	private static LayoutInflater inflater = null;
	
	/**
	 * Labels for the four toggle rows, in the order of their toggle tags 1 to 4.
	 */
	@SuppressWarnings("serial")
	private ArrayList<String> notificationLabels = new ArrayList<String>()
	{{ 
		add("Notification Sounds");
		add("When someone Follows me");
		add("When someone Unfollows me");
		add("Popularity Score Changed");
	}};

	/**
	 * The parent must be a MainActivity, because its helper is read through a cast. The three
	 * lists are stored as given, not copied, so later changes the caller makes to them are what
	 * the next redraw shows.
	 */
	public MainActivitySettingsListAdapter(Activity parent, ArrayList<String> accountPics, ArrayList<String> accountNames, ArrayList<String> accountIds) 
	{
		activity = parent;
		helper = ((MainActivity) activity).gethelper();
		inflater = activity.
				getLayoutInflater();
		data = accountNames;
		dataPics = accountPics;
		dataIds = accountIds;
	}

	/**
	 * One header, n account rows, then nine fixed rows: the Push Notifications header, four
	 * toggles, the Bug Report header and row, and the FAQs header and row. With 3 accounts this
	 * returns 13, for positions 0 to 12.
	 */
	public int getCount() 
	{
		return data.size() + 10;
	}

	/**
	 * Returns the position itself, boxed as an Integer; rows carry no item object.
	 */
	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}
	
	
	// reload the screen with the last selected account as the top one
	public void updateData(int position)
	{
		// position is a list index, not an adapter position. Each list removes that entry and
		// reinserts it at index 0, so names [a, b, c] with updateData(2) become [c, a, b], and c
		// moves to adapter position 1, the green-bordered row with no remove button.
		String accountPic = dataPics.get(position);
		dataPics.remove(position);
		String accountName = data.get(position);
		data.remove(position);
		String accountId = dataIds.get(position);
		dataIds.remove(position);
		
		dataIds.add(0, accountId);
		dataPics.add(0, accountPic);
		data.add(0, accountName);
        notifyDataSetChanged();
    } 
	
	
	/**
	 * Only names and pictures shrink here; the caller removes the id from its ids list, which is
	 * this adapter's ids list too.
	 */
	public void removeData(int position)
	{
		// The index is into the lists, so it is one less than the row's adapter position.
		dataPics.remove(position);
		data.remove(position);
		notifyDataSetChanged();
    } 

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		 // Each layout sets a string tag on its root view: "0" for headers, "1" for accounts, "2"
		 // for toggles, and "3" and "4" for the two link rows. A recycled view is reused only if
		 // its tag matches; otherwise a new one is inflated.
		 View vi=convertView;
		 if (position == 0)
		 {
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("0"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_header, null);
			     vi.setTag("0");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontMedium);
			 text.setText("Accounts");
			 
			 Button btn = (Button) vi.findViewById(R.id.btn);
			 btn.setTypeface(helper.fontMedium);
			 // Four positions share the header layout, and only this one gives its button text and
			 // a listener. The other headers clear both when they reuse a view that was bound
			 // here.
			 btn.setText("+Add");
			 btn.setOnClickListener(new View.OnClickListener() 
			 {
				 @Override
				 public void onClick(View v) 
				 {
					 activity.startActivity(new Intent(activity, LogInWebActivity.class).putExtra("type", 0));
				 }
			 });
		 }
		 else if (position <= data.size())
		 {
			 // Positions 1 to n are accounts and read list index position - 1, so position 1 shows
			 // the first entry of each list.
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("1"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_accounts, null);
			     vi.setTag("1");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontRegular);
			 text.setText(data.get(position - 1));
			 
			 final RelativeLayout icon_wrap = (RelativeLayout) vi.findViewById(R.id.icon_wrap);
			 final ImageView icon = (ImageView) vi.findViewById(R.id.icon);
			 
			 // The placeholder shows until loading finishes. The tag set next is the value the
			 // load listener compares against.
			 icon.setImageBitmap(helper.placeholder);
			 icon.setTag(dataPics.get(position - 1));
			 helper.imageLoader.loadImage(dataPics.get(position - 1), helper.options, new SimpleImageLoadingListener() 
			 {
				 @Override
				 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				 {
					 // The listener writes to the icon captured for this call only while the icon's
					 // tag still names this picture, so a row reused for another account keeps its own.
					 if (imageUri.equals(icon.getTag()))
						 icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
				 }
			 });
			 
			 // A dot left by an earlier bind of this view goes first; the icon is the only child.
			 icon_wrap.removeViews(1, icon_wrap.getChildCount() - 1);
			 
			 // Position 1 gets the green filter and skips both the new-messages dot and the remove
			 // button.
			 if (position == 1)
			 {
				 @SuppressWarnings("deprecation")
				int color = activity.getResources().getColor(R.color.green);
				 icon_wrap.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY); // green border for MAIN account, others transparent
			 }
			 else
			 {
				 // Setting the transparent filter matters on a recycled view that may still carry
				 // the green filter from position 1.
				 @SuppressWarnings("deprecation")
				int color = activity.getResources().getColor(R.color.transparent);
				 icon_wrap.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			 
				 // new notification settings
				 SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				 // The count is stored per account under "nm" plus its id and defaults to 0, so an
				 // account that was never written shows no dot.
				 int newMessages = prefs.getInt("nm" + dataIds.get(position - 1), 0);
				 if (newMessages > 0)
				 {
					 // Every bind of a non-main account with a positive count also calls
					 // MainActivity's newNotificationSettings.
					 MainActivity mainActivity = (MainActivity) activity;
					 if (mainActivity != null)
						 mainActivity.newNotificationSettings();
					 
					 ImageView imageView = new ImageView(activity);
					 // The dot is 8 dp square and inset 4 dp from the top and left of the icon
					 // wrapper.
					 RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(Helper.dpToPx(8, activity.getResources()), Helper.dpToPx(8, activity.getResources()));
					 imageViewParams.topMargin = Helper.dpToPx(4, activity.getResources());
					 imageViewParams.leftMargin = Helper.dpToPx(4, activity.getResources());
					 imageView.setLayoutParams(imageViewParams);
					 imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_messages_dot));
					 // The dot is added each time this row binds with a positive count; the next
					 // bind of the view removes it.
					 icon_wrap.addView(imageView);
				 }
			 }
			 
			 Button btn = (Button) vi.findViewById(R.id.btn);
			 btn.setTypeface(helper.fontMedium);
			 btn.setVisibility(View.VISIBLE);
			 // The tag puts the adapter position on the button passed to removeAccount; the
			 // matching list index is tag - 1.
			 btn.setTag(position);
			 btn.setOnClickListener(new View.OnClickListener() 
			 {
				 @Override
				 public void onClick(View v) 
				 {
					 ((MainActivity) activity).removeAccount(v);
				 }
			 });
			 
			 // On a recycled view, hiding the button is not enough; its listener is dropped as
			 // well, so no remove action stays attached to the main account row.
			 if (position == 1)
			 {
				 // cannot remove main account
				 btn.setVisibility(View.GONE);
				 btn.setOnClickListener(null);
			 }
		 }
		 else if (position == data.size() + 1)
		 {
			 // This reuses the same header layout as position 0. Blanking the text and dropping
			 // the listener stops a recycled Accounts header from showing +Add here.
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("0"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_header, null);
			     vi.setTag("0");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontMedium);
			 text.setText("Push Notifications");
			 
			 Button btn = (Button) vi.findViewById(R.id.btn);
			 btn.setTypeface(helper.fontMedium);
			 btn.setText("");
			 btn.setOnClickListener(null);
		 }
		 else if (position > data.size() + 1 && position <= data.size() + 5)
		 {
			 // Positions n + 2 to n + 5 are the toggles. The label index is position - (n + 2),
			 // from 0 to 3, and the toggle tag is position - n - 1, from 1 to 4. With n = 3,
			 // position 5 is tag 1 (Notification Sounds) and position 8 is tag 4.
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("2"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_notifications, null);
			     vi.setTag("2");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontRegular);
			 text.setText(notificationLabels.get(position - (data.size() + 2)));

			 ToggleButton toggle = (ToggleButton) vi.findViewById(R.id.toggle);
			 toggle.setTag(position - data.size() - 1); 
			 final SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			 int currPos = position - data.size() - 1;
			 // Each setting is stored per logged-in id under id + "s" + tag and defaults to 1, so
			 // a setting that was never saved shows as on.
			 if (prefs.getInt(helper.id + "s" + currPos, 1) == 1)
			 {
				 toggle.setChecked(true);
			 }
			 else
			 {
				 toggle.setChecked(false);
			 }
			 
			 toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			 {
				 @Override
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				 {
					 final int currPos = Integer.parseInt(buttonView.getTag().toString());
					 RequestParams params = new RequestParams();
					 params.put("id", helper.id);
					 params.put("t", "set");

					 // Tag 1 is saved locally at once and sends nothing. Tags 2 to 4 only choose
					 // the key for the backend request here; they are saved after that request
					 // succeeds.
					 switch (currPos)
					 {
					 	case 1:
					 		SharedPreferences.Editor editor = prefs.edit();
							if (isChecked) 
								editor.putInt(helper.id + "s1", 1);
							else 
								editor.putInt(helper.id + "s1", 0);
							editor.commit();
							break;
					 	case 2:
					 		params.put("key", "nf");
					 		break;
					 	case 3:
					 		params.put("key", "uy");
					 		break;
					 	case 4:
					 		params.put("key", "r");
					 		break;
					 }
					 
					 if(isChecked)
						 params.put("val", "1");
					 else
						 params.put("val", "0");

					 // The local-only tag 1 stops here; only tags 2 to 4 send the token and post.
					 if (currPos > 1)
					 {
						 params.put("t2", helper.tokenBack); 
						 RestClient.post(helper.instameterBackURL, params, new JsonHttpResponseHandler() 
						{
						@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
							{	 
							    try 
							    {
									// The preference is written only when code is 200 and message
									// is Success. Any other reply, an unparsable code or a failed
									// request leaves the stored value unchanged, so the next bind
									// shows the old state.
									int code = Integer.parseInt(response.get("code").toString());
									if (code == 200)
									{
										String message = response.getString("message");
										if (message.equals("Success"))
										{
											SharedPreferences.Editor editor = prefs.edit();
											switch (currPos)
											{
												case 2:
													if (isChecked) 
														editor.putInt(helper.id + "s2", 1);
													else 
														editor.putInt(helper.id + "s2", 0);
													break;
												case 3:
													if (isChecked) 
														editor.putInt(helper.id + "s3", 1);
													else 
														editor.putInt(helper.id + "s3", 0);
													break;
												case 4:
													if (isChecked) 
														editor.putInt(helper.id + "s4", 1);
													else 
														editor.putInt(helper.id + "s4", 0);
													break;
											}
											editor.commit();
										}
									}
								} 
							    catch (NumberFormatException | JSONException e){}
							}
							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
						});
					 }
				 }
			 });
		 }
		 else if (position == data.size() + 6)
		 {
			 // The headers at n + 6 and n + 8 clear the shared header button in the same way as
			 // the Push Notifications header.
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("0"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_header, null);
			     vi.setTag("0");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontMedium);
			 text.setText("Bug Report");
			 
			 Button btn = (Button) vi.findViewById(R.id.btn);
			 btn.setTypeface(helper.fontMedium);
			 btn.setText("");
			 btn.setOnClickListener(null);
		 }
		 else if (position == data.size() + 7)
		 {
			 // The Bug Report and Learn More rows share one layout but use tags "3" and "4", so
			 // each view is reused only in its own slot.
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("3"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_other, null);
			     vi.setTag("3");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontRegular);
			 text.setText("Having issues?");
			 
			 TextView text2 = (TextView) vi.findViewById(R.id.text2);
			 text2.setTypeface(helper.fontRegular);
			 text2.setText("Submit Bug Report");
		 }
		 else if (position == data.size() + 8)
		 {
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("0"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_header, null);
			     vi.setTag("0");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontMedium);
			 text.setText("FAQs");
			 
			 Button btn = (Button) vi.findViewById(R.id.btn);
			 btn.setTypeface(helper.fontMedium);
			 btn.setText("");
			 btn.setOnClickListener(null);
		 }
		 else if (position == data.size() + 9)
		 {
			 if(convertView==null || vi.getTag() == null || !vi.getTag().equals("4"))
			 {
			     vi = inflater.inflate(R.layout.main_activity_settings_list_other, null);
			     vi.setTag("4");
			 }
			 
			 TextView text = (TextView) vi.findViewById(R.id.text);
			 text.setTypeface(helper.fontRegular);
			 text.setText("Learn More");
			 
			 TextView text2 = (TextView) vi.findViewById(R.id.text2);
			 text2.setTypeface(helper.fontRegular);
			 text2.setText("Click Here");
		 }
		 return vi;
	}
 }
