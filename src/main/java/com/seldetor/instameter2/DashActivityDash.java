/*
 * Shows the account's post, follower and following counts above a list of up to four rows, and
 * marks each count that changed since the last update. onCreate reads the dashboard rows for
 * helper.id from helper.db, keeps the three counts in fields and on the helper, and builds the
 * list adapter from the other values. onCreateView then puts those counts into the text views and
 * attaches that adapter. Later calls to updateDashList swap the list values, and calls to
 * updateLabels compare new counts with the ones on screen. The host activity must be a
 * MainActivity, since it is cast to one for the helper and for click handling.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DashActivityDash extends Fragment implements AdapterView.OnItemClickListener{
	private Helper helper;
	private Activity activity;
	private View view;
	/**
	 * Count views: their current text is the baseline that updateLabels compares against.
	 */
	private TextView posts2, followers2, following2;
	private View posts_arrow, followers_arrow, following_arrow;
	private String media_count, followers_count, following_count;
	private ListView list;
	private DashActivityDashListAdapter adapter;
	
	public DashActivityDash() {}

	public static DashActivityDash newInstance() {
		return new DashActivityDash();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		helper = ((MainActivity) activity).gethelper();
		ArrayList<String> data = new ArrayList<String>();
		data.clear();
		// Each cursor row overwrites the three counts and appends four values. With several rows,
		// the labels show the last row and data grows by four per row, while the adapter's
		// getCount still caps the list at four rows. With no rows, the counts stay null and the
		// list is empty.
		Cursor curs = helper.db.getDashboard(helper.id);
		while (curs.moveToNext()) {
			media_count = curs.getString(curs.getColumnIndex("m"));
			followers_count = curs.getString(curs.getColumnIndex("fb"));
			following_count = curs.getString(curs.getColumnIndex("f"));
			data.add(curs.getString(curs.getColumnIndex("u")));
			data.add(curs.getString(curs.getColumnIndex("nf")));
			data.add(curs.getString(curs.getColumnIndex("fyb")));
			data.add(curs.getString(curs.getColumnIndex("nfb")));
			// Copies the counts onto the shared helper so code outside this fragment can read
			// them.
			helper.media_count = media_count;
			helper.followed_by_count = followers_count;
			helper.follows_count = following_count;
		}
		curs.close();
		adapter = new DashActivityDashListAdapter(activity, data);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dash_activity_dash_fragment, container, false);
		TextView posts = (TextView) view.findViewById(R.id.posts_header);
		posts.setTypeface(helper.fontRegular);
		posts2 = (TextView) view.findViewById(R.id.posts);
		posts2.setTypeface(helper.fontMedium);
		// The count fields come from onCreate, which always runs before this method.
		posts2.setText(media_count);
		TextView followers = (TextView) view.findViewById(R.id.followers_header);
		followers.setTypeface(helper.fontRegular);
		followers2 = (TextView) view.findViewById(R.id.followers);
		followers2.setTypeface(helper.fontMedium);
		followers2.setText(followers_count);
		TextView following = (TextView) view.findViewById(R.id.following_header);
		following.setTypeface(helper.fontRegular);
		following2 = (TextView) view.findViewById(R.id.following);
		following2.setTypeface(helper.fontMedium);
		following2.setText(following_count);
		posts_arrow = view.findViewById(R.id.posts_arrow);
		followers_arrow = view.findViewById(R.id.followers_arrow);
		following_arrow = view.findViewById(R.id.following_arrow);
		list = (ListView) view.findViewById(R.id.list);
		list.setOnItemClickListener(null);
		list.setOnItemClickListener(this);
		// The adapter was built in onCreate, so the list shows whatever onCreate or a later
		// updateDashList supplied.
		list.setAdapter(null);
		list.setAdapter(adapter);
		return view;
	}
	
	/**
	 * If onCreate has not run yet, this builds the adapter itself, and onCreateView attaches it
	 * later. Otherwise updateData2 replaces the values and refreshes the list.
	 */
	public void updateDashList(ArrayList<String> data) {
		if (activity == null)
			activity = getActivity();
		if (adapter == null)
			adapter = new DashActivityDashListAdapter(activity, data);
		else
			adapter.updateData2(data);
	}
	
	/**
	 * Views are only touched when they exist. The followers and following blocks sit inside the
	 * posts check, and the texts are replaced only when all six views are present. Example: posts
	 * shows "10", media_count is "12" and first is false, so 12 > 10 gives an up arrow and green
	 * text. When first is true or the text is equal, the arrow is hidden and the default colour
	 * comes back.
	 */
	public void updateLabels(String media_count, String followers_count, String following_count, boolean first) {
		if (posts2 != null && posts_arrow != null) {
			if (!posts2.getText().toString().equals(media_count) && !first) {
				// Both the shown text and the new value must parse as integers; otherwise
				// Integer.parseInt throws.
				int count1 = Integer.parseInt(posts2.getText().toString());
				int count2 = Integer.parseInt(media_count);
				if (count2 > count1) {
					posts_arrow.setBackgroundResource(R.drawable.main_up_arrow_small);
					posts_arrow.setVisibility(View.VISIBLE);
					posts2.setTextColor(activity.getResources().getColor(R.color.green));
				} else if (count2 < count1) {
					posts_arrow.setBackgroundResource(R.drawable.main_down_arrow_small);
					posts_arrow.setVisibility(View.VISIBLE);
					posts2.setTextColor(activity.getResources().getColor(R.color.red));
				}
			} else {
				posts_arrow.setVisibility(View.GONE);
				posts2.setTextColor(activity.getResources().getColor(R.color.list_text));
			}
			
			if (followers2 != null && followers_arrow != null) {
				if (!followers2.getText().toString().equals(followers_count) && !first) {
					int count1 = Integer.parseInt(followers2.getText().toString());
					int count2 = Integer.parseInt(followers_count);
					if (count2 > count1) {
						followers_arrow.setBackgroundResource(R.drawable.main_up_arrow_small);
						followers_arrow.setVisibility(View.VISIBLE);
						followers2.setTextColor(activity.getResources().getColor(R.color.green));
						// The click target depends on direction: a rise scrolls to page 2 and a
						// drop to page 1. When there is no change, the else branch removes the
						// listener.
						followers2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) activity).scrollToPage(2, false);
							}
						});
					} else if (count2 < count1) {
						followers_arrow.setBackgroundResource(R.drawable.main_down_arrow_small);
						followers_arrow.setVisibility(View.VISIBLE);
						followers2.setTextColor(activity.getResources().getColor(R.color.red));
						followers2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								((MainActivity) activity).scrollToPage(1, false);
							}
						});
					}
				} else {
					followers_arrow.setVisibility(View.GONE);
					followers2.setTextColor(activity.getResources().getColor(R.color.list_text));
					followers2.setOnClickListener(null);
				}
				
				if (following2 != null && following_arrow != null) {
					if (!following2.getText().toString().equals(following_count) && !first) {
						int count1 = Integer.parseInt(following2.getText().toString());
						int count2 = Integer.parseInt(following_count);
						if (count2 > count1) {
							following_arrow.setBackgroundResource(R.drawable.main_up_arrow_small);
							following_arrow.setVisibility(View.VISIBLE);
							following2.setTextColor(activity.getResources().getColor(R.color.green));
						} else if (count2 < count1) {
							following_arrow.setBackgroundResource(R.drawable.main_down_arrow_small);
							following_arrow.setVisibility(View.VISIBLE);
							following2.setTextColor(activity.getResources().getColor(R.color.red));
						}
					} else {
						following_arrow.setVisibility(View.GONE);
						following2.setTextColor(activity.getResources().getColor(R.color.list_text));
					}
					
					// Texts are replaced only after the comparisons, so the next call compares
					// against these values.
					posts2.setText(media_count);
					followers2.setText(followers_count);
					following2.setText(following_count);
				}
			}
		}
	}
	
	/**
	 * Positions are passed 1-based, so the first row arrives as 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		((MainActivity) activity).dashClick(position + 1);
	}
}
