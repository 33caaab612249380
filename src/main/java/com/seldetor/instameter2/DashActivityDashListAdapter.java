package com.seldetor.instameter2;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows four fixed labels from data alongside the matching counts from data2; a label without its
 * count in data2 is not shown.
 */
public class DashActivityDashListAdapter extends BaseAdapter {
	private ArrayList<String> data = new ArrayList<String>() {
		{
			add("Unfollowers");
			add("New Followers");
			add("Not Following Me Back");
			add("I'm Not Following Back");
		}
	};
	private ArrayList<String> data2 = new ArrayList<String>();
	private LayoutInflater inflater = null;
	private Helper helper;
	private Activity activity;

	public DashActivityDashListAdapter(Activity parent, ArrayList<String> newData2) {
		activity = parent;
		helper = ((MainActivity) activity).gethelper();
		inflater = activity.getLayoutInflater();
		data2 = newData2;
	}

	@Override
	public int getCount() {
		// The row count comes from the fixed label list, cut to the counts data2 holds.
		return Math.min(data.size(), data2.size());
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Replaces the list reference and redraws; the caller's list is kept, not copied.
	 */
	public void updateData2(ArrayList<String> newData2) {
		data2 = newData2;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.dash_activity_dash_list, null);
		
		String rowText = data2.get(position);
		
		TextView tv = (TextView) vi.findViewById(R.id.text);
		tv.setText(data.get(position));
		tv.setTypeface(helper.fontRegular);
		// A "-" value greys the label; any other value sets the list colour back, as a recycled
		// row may have been grey.
		if (rowText.equals("-"))
			tv.setTextColor(Color.parseColor("#AEADAA"));
		else
			tv.setTextColor(activity.getResources().getColor(R.color.list_text));
		
		TextView tv2 = (TextView) vi.findViewById(R.id.text_count);
		tv2.setText(rowText);
		tv2.setTypeface(helper.fontMedium);
		
		View icon = vi.findViewById(R.id.icon);
		// Icons are chosen by fixed row position, matching the order of the labels above.
		switch (position) {
		case 0:
			icon.setBackgroundResource(R.drawable.main_f1);
			break;
		case 1:
			icon.setBackgroundResource(R.drawable.main_f2);
			break;
		case 2:
			icon.setBackgroundResource(R.drawable.main_f3);
			break;
		case 3:
			icon.setBackgroundResource(R.drawable.main_f4);
			break;
		}
		return vi;
	}
}
