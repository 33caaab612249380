/*
 * Binds five parallel string lists to list rows and chooses one of three row layouts from a page
 * number held in a static field. Two of those layouts carry a follow button. Callers build the
 * adapter with the lists, then set the page with setPage and grow or empty the lists with
 * updateData and cleanData; each of these asks the list to redraw. Tapping a button shrinks it,
 * posts a relationship request through RestClient and spins the button until the reply arrives. It
 * then writes the returned state into data2 and the local database, and finishBtn widens the
 * button back.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondActivityListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private Helper helper;
	/**
	 * Parallel lists indexed by row position. getCount reads only data, but getView and onClick
	 * index data, data2, data3, data4 and dataIds by the same position, so every list must hold at
	 * least as many entries as data. data2 holds the follow state as a decimal string: 0 shows
	 * Follow, 1 Following and 2 Requested.
	 */
	private ArrayList<String> data,data2,data3,data4,dataIds;
	private static LayoutInflater inflater=null;
	/**
	 * Static, so the page set on one adapter is seen by every instance of this class. Both getView
	 * and onClick branch on it.
	 */
	private static int _page;
	
	/**
	 * The parameter order puts the ids list (newIds) before the fourth text list (newData4); updateData uses
	 * the same order.
	 */
	public SecondActivityListAdapter(Activity parent, ArrayList<String> newData, ArrayList<String> newData2, ArrayList<String> newData3, ArrayList<String> newIds, ArrayList<String> newData4) {
		activity = parent;
		// The activity must be a MainActivity, or this cast throws ClassCastException.
		helper=((MainActivity)activity).gethelper();
		
		data=newData;		
		data2=newData2;
		data3=newData3;
		data4=newData4;
		dataIds=newIds;
		inflater = activity.getLayoutInflater();
	}
	
	public void setPage(int p) {
		_page=p;
		// Redraws every visible row, since the page decides which layout and which decorations
		// getView uses.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public Object getItem(int position) {
		// The item is the position itself, boxed; callers get no row data from it.
		return position;
	}	
	
	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// Each row view carries a layout tag: 1 for the plain follow row, 2 for the mutual row and
		// 3 for the ranked row. A recycled view is reused only when its tag matches the layout
		// this page needs; otherwise a fresh one is inflated.
		int type=0;
		if (vi != null)
			type=Integer.parseInt(vi.getTag().toString());
		
		// Page 5 and pages 6, 8 and upward use their own layouts, while pages below 5 and page 7
		// fall to the plain follow row in the last branch. For example, _page 7 shows the plain
		// row and _page 8 shows the ranked row.
		if (_page>=5 && _page!=7) {
			if (_page==5) {
				if (convertView==null || type!=2) {
					vi = inflater.inflate(R.layout.second_activity_list_mutual, null);
					vi.setTag(2);
				}

				TextView text=(TextView)vi.findViewById(R.id.text);
				text.setTypeface(helper.fontMedium);
				// The rank shown is one-based, so position 0 reads 1.
				text.setText(""+(position+1));

				TextView text2=(TextView)vi.findViewById(R.id.text2);
				text2.setTypeface(helper.fontLight);
				text2.setText(data.get(position));

				final ImageView icon=(ImageView)vi.findViewById(R.id.icon);

				// The placeholder is set first so a recycled row does not show the previous row's
				// picture while the new one loads. The icon's tag names the picture it waits for,
				// so a late load for a row that used this view before is dropped.
				icon.setImageBitmap(helper.placeholder);
				icon.setTag(data3.get(position));
				helper.imageLoader.loadImage(data3.get(position), helper.options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (imageUri.equals(icon.getTag()))
							icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
					}
				});

				TextView text3=(TextView)vi.findViewById(R.id.text3);
				text3.setTypeface(helper.fontMedium);
				text3.setText(data4.get(position));

				Button btn=(Button)vi.findViewById(R.id.btn);
				btn.setTypeface(helper.fontMedium);
				// The row position is stored on the button so onClick can find this row's entries
				// in the lists.
				btn.setTag(position);
				// Values other than 0, 1 and 2 leave the button's background and text as they
				// were, and a non-numeric value throws NumberFormatException.
				switch(Integer.parseInt(data2.get(position))) {
				case 0:
					btn.setBackgroundResource(R.drawable.follow);
					btn.setText("Follow");
					break;
				case 1:
					btn.setBackgroundResource(R.drawable.following);
					btn.setText("Following");
					break;
				case 2:
					btn.setBackgroundResource(R.drawable.requested);
					btn.setText("Requested");
					break;				
				}
				// The adapter itself is the one listener for every row's button.
				btn.setOnClickListener(this);
			} else {
				if (convertView==null || type!=3) {
					vi = inflater.inflate(R.layout.second_activity_list2, null);				
					vi.setTag(3);
				}

				LinearLayout wrap_main=(LinearLayout)vi.findViewById(R.id.wrap_main);
				// The background and rank colour are reset on every bind because page 10 may have
				// highlighted this view while it showed another row.
				wrap_main.setBackgroundColor(activity.getResources().getColor(R.color.list_bg));				
				
				TextView text=(TextView)vi.findViewById(R.id.text);
				text.setTypeface(helper.fontMedium);
				text.setText(""+(position+1));	
				text.setTextColor(Color.parseColor("#CCCCCC"));	
				
				final ImageView icon=(ImageView)vi.findViewById(R.id.icon);
				
				icon.setImageBitmap(helper.placeholder);	
				icon.setTag(data3.get(position));
				helper.imageLoader.loadImage(data3.get(position), helper.options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (imageUri.equals(icon.getTag()))
							icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
					}
				});

				TextView text2=(TextView)vi.findViewById(R.id.text2);
				text2.setTypeface(helper.fontRegular);
				text2.setText(data.get(position));

				TextView text3=(TextView)vi.findViewById(R.id.text3);
				text3.setTypeface(helper.fontMedium);
				text3.setText(data2.get(position));

				// Page 6 hides the second text line, and further down it also clears the trims and
				// hides the trophy.
				if (_page==6)
					text3.setVisibility(View.GONE);

				// On page 10 the row whose name text equals helper.name gets its own background
				// and rank colour.
				if (_page==10 && text2.getText().equals(helper.name)) {
					wrap_main.setBackgroundColor(Color.parseColor("#D2ECD3"));
					text.setTextColor(Color.parseColor("#0D9D66"));	
				}
				
				ImageView icon2=(ImageView)vi.findViewById(R.id.icon2);
				switch(_page) {
				case 6:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f2));
					break;
				case 7:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f3));
					break;
				case 8:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f4));
					break;
				case 9:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f5));
					break;
				case 10:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f6));
					break;
				case 11:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f7));
					break;
				case 12:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f8));
					break;
				case 13:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f9));
					break;
				case 14:
					icon2.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f10));
					break;
				}
				
				ImageView trim=(ImageView)vi.findViewById(R.id.trim);
				ImageView trophy_trim=(ImageView)vi.findViewById(R.id.trophy_trim);
				ImageView trophy=(ImageView)vi.findViewById(R.id.trophy);

				if (_page==6) {
					trim.setImageDrawable(null);
					trophy_trim.setImageDrawable(null);
					trophy.setVisibility(View.GONE);
				} else {
					// Two fresh square bitmaps of 45dp and 20dp are made on each bind. Positions
					// 0, 1 and 2 fill them with gold, silver and bronze and show the trophy, and
					// every later row clears the trims and hides it.
					Bitmap trimImage = Bitmap.createBitmap(Helper.dpToPx(45, activity.getResources()), Helper.dpToPx(45, activity.getResources()), Bitmap.Config.ARGB_8888);
					Bitmap trophyTrimImage = Bitmap.createBitmap(Helper.dpToPx(20, activity.getResources()), Helper.dpToPx(20, activity.getResources()), Bitmap.Config.ARGB_8888);
					switch(position) {
					case 0:
						trimImage.eraseColor(activity.getResources().getColor(R.color.gold));
						trim.setImageBitmap(Helper.getRoundedCornerImage(trimImage));

						trophyTrimImage.eraseColor(activity.getResources().getColor(R.color.gold));
						trophy_trim.setImageBitmap(Helper.getRoundedCornerImage(trophyTrimImage));
						trophy.setVisibility(View.VISIBLE);
						break;
					case 1:
						trimImage.eraseColor(activity.getResources().getColor(R.color.silver));
						trim.setImageBitmap(Helper.getRoundedCornerImage(trimImage));

						trophyTrimImage.eraseColor(activity.getResources().getColor(R.color.silver));
						trophy_trim.setImageBitmap(Helper.getRoundedCornerImage(trophyTrimImage));
						trophy.setVisibility(View.VISIBLE);						
						break;
					case 2:
						trimImage.eraseColor(activity.getResources().getColor(R.color.bronze));
						trim.setImageBitmap(Helper.getRoundedCornerImage(trimImage));

						trophyTrimImage.eraseColor(activity.getResources().getColor(R.color.bronze));
						trophy_trim.setImageBitmap(Helper.getRoundedCornerImage(trophyTrimImage));
						trophy.setVisibility(View.VISIBLE);
						break;
					default:
						trim.setImageDrawable(null);
						trophy_trim.setImageDrawable(null);
						trophy.setVisibility(View.GONE);
						break;
					}
				}

			}
		} else {
			// Plain follow row, used for pages below 5 and page 7; it has no rank number.
			if (convertView==null || type!=1) {
				vi = inflater.inflate(R.layout.second_activity_list, null);				
				vi.setTag(1);
			}

			TextView text=(TextView)vi.findViewById(R.id.text);
			text.setTypeface(helper.fontLight);
			text.setText(data.get(position));

			final ImageView icon=(ImageView)vi.findViewById(R.id.icon);
			icon.setTag(data3.get(position));
			
			icon.setImageBitmap(helper.placeholder);	
			helper.imageLoader.loadImage(data3.get(position), helper.options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (imageUri.equals(icon.getTag()))
						icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
				}
			});

			Button btn=(Button)vi.findViewById(R.id.btn);
			btn.setTag(position);
			btn.setTypeface(helper.fontMedium);
			switch(Integer.parseInt(data2.get(position))) {
			case 0:
				btn.setBackgroundResource(R.drawable.follow);
				btn.setText("Follow");
				break;
			case 1:
				btn.setBackgroundResource(R.drawable.following);
				btn.setText("Following");
				break;
			case 2:
				btn.setBackgroundResource(R.drawable.requested);
				btn.setText("Requested");
				break;				
			}
			btn.setOnClickListener(this);
		}		

		return vi;
	}
	
	/**
	 * Empties all five lists together so they stay the same length.
	 */
	public void cleanData() {
		data.clear();
		data2.clear();
		data3.clear();
		data4.clear();
		dataIds.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Appends each new list to its counterpart, taking them in the constructor's order, and
	 * returns the new total row count. For example, 20 rows plus 10 new ones returns 30. The new
	 * lists should be equal in length, or later rows will be indexed past the end of a shorter
	 * list.
	 */
	public int updateData(ArrayList<String> newData, ArrayList<String> newData2, ArrayList<String> newData3, ArrayList<String> newIds, ArrayList<String> newData4) {
		data.addAll(newData);
		data2.addAll(newData2);
		data3.addAll(newData3);
		
		dataIds.addAll(newIds);
		data4.addAll(newData4);		
		notifyDataSetChanged();
		return data.size();
	}
	
	@Override
	public void onClick(final View v) {
		// A tap acts only when the button is exactly 65dp wide, the width finishBtn restores.
		// While the shrink and spin leave it at another width, taps are ignored.
		if (v.getWidth()==Helper.dpToPx(65, activity.getResources())) {
			((Button)v).setText("");
			// The state is read at tap time, so the request and any restore on failure both use
			// the state the row showed when tapped.
			final int position=Integer.parseInt(v.getTag().toString());
			final String friend=dataIds.get(position);
			final int isFollowing=Integer.parseInt(data2.get(position));
			ResizeAnimationWidth anim = new ResizeAnimationWidth(v);
			anim.setDuration(200);				
			anim.setParams(v.getWidth(), v.getHeight());
			anim.setAnimationListener(new Animation.AnimationListener() {	
				@Override
				public void onAnimationStart(Animation animation) {}		
				@Override
				public void onAnimationRepeat(Animation animation) {}			
				@Override
				public void onAnimationEnd(Animation animation) {
					// The request is built only after the shrink animation ends. A state of 0
					// sends follow, while 1 or 2 sends unfollow, so tapping Requested withdraws
					// the request.
					RequestParams params = new RequestParams() {{
						add("t",  "rel");
						add("id", helper.id);
						add("id2", friend);
						add("access_token", helper.token);
						if (isFollowing==0)
							add("action", "follow");
						else
							add("action", "unfollow");	
						add("t2", helper.tokenBack);
					}};
					
					RestClient.post("https://backend.example/api", params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							int code=0;
							try {
								// The status comes from meta.code and falls back to a top-level
								// code when that is 0. A missing meta object throws JSONException,
								// which the catch below handles by restoring the tapped state.
								code=Integer.parseInt(response.getJSONObject("meta").get("code").toString());
								if (code==0)
									code=Integer.parseInt(response.get("code").toString());
								// Any status other than 200 restores the old button state, and 429
								// also shows the user a dialog about the hourly limit.
								if (code!=200) {
									finishBtn(v, isFollowing);
									if (code==429) {
										AlertDialog.Builder alert = new AlertDialog.Builder(activity);
										alert.setTitle("Limit reached");
										alert.setMessage("Instagram allows 60 follow/unfollows per hour");
										alert.setCancelable(true);
										alert.setNegativeButton("OK",null);
										AlertDialog alertDialog = alert.create();
										alertDialog.show();							
									}
								} else {
									String follow=response.getJSONObject("data").getString("outgoing_status");
	
									// The old state is removed and the new one is inserted at the
									// same index, so data2 keeps its order and length.
									data2.remove(position);
									if (follow.equals("follows")) {
										// On the mutual page a new follow updates the mutual
										// record and also inserts a follows record with the row's
										// name, picture and the current time in seconds.
										if (_page==5) { 
											helper.db.updateFriendFollowsToggleMutual(helper.id, friend, 1);
											helper.db.insertFriendFollows(helper.id, friend, data.get(position), data3.get(position), (System.currentTimeMillis()/1000)+""); 
										}
										helper.db.updateFriendFollowsToggle(helper.id, friend, 1);
										finishBtn(v, 1);
										data2.add(position, "1");
									} else if (follow.equals("requested")) {
										if (_page==5)
											helper.db.updateFriendFollowsToggleMutual(helper.id, friend, 2);
										else
											helper.db.updateFriendFollowsToggle(helper.id, friend, 2);
										finishBtn(v, 2);
										data2.add(position, "2");
									} else { 
										if (_page==5)
											helper.db.updateFriendFollowsToggleMutual(helper.id, friend, 0);
										helper.db.updateFriendFollowsToggle(helper.id, friend, 0);
										finishBtn(v, 0);
										data2.add(position, "0");
									}
								}
							} catch (JSONException e) {
								// Malformed replies restore the state the row had when tapped.
								finishBtn(v, isFollowing);
							}
						}
						
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							// Network or server failures likewise restore the tapped state.
							finishBtn(v, isFollowing);
						}					
					});
					
					// The button spins about its centre, one turn per second, with no end; the
					// clearAnimation call in finishBtn is what stops it.
					RotateAnimation rAnim=new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, (float) 0.5, RotateAnimation.RELATIVE_TO_SELF, (float) 0.5);
					rAnim.setRepeatCount(RotateAnimation.INFINITE);		
					rAnim.setInterpolator(new LinearInterpolator());
					rAnim.setDuration(1000);
					v.startAnimation(rAnim);					
				}
			});
			
			v.startAnimation(anim);			
		}
	}

	/**
	 * Restores a button after a request. The background changes at once, but the text, which
	 * onClick blanked, is set only when the widening to 65dp ends, so the label never appears on a
	 * narrow button. A follows value outside 0 to 2 leaves both background and text unchanged.
	 */
	public void finishBtn(View v, final int follows) {
		// Stops the endless spin so the resize animation can take its place.
		v.clearAnimation();
		final Button btn=(Button)v;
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
		ResizeAnimationWidth anim = new ResizeAnimationWidth(v);
		anim.setDuration(200);
		anim.setParams(v.getWidth(), Helper.dpToPx(65, activity.getResources()));
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}		
			@Override
			public void onAnimationRepeat(Animation animation) {}	
			@Override
			public void onAnimationEnd(Animation animation) {
				switch(follows) {
				case 0:
					btn.setText("Follow");
					break;
				case 1:
					btn.setText("Following");
					break;
				case 2:
					btn.setText("Requested");
					break;				
				}
			}
		});
		v.startAnimation(anim);
	}	
	
	public void btnClick(View v) {
		
	}

}
