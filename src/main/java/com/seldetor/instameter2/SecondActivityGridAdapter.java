/*
 * Shows a grid of images loaded from a list of URIs, with each cell numbered from 1 by its
 * position. The host must be a MainActivity, which supplies the shared helper with its image
 * loader and font.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class SecondActivityGridAdapter extends BaseAdapter 
{
	private ArrayList<String> data;
	
	private Helper helper;
	private static LayoutInflater inflater = null;

	public SecondActivityGridAdapter(Activity parent, ArrayList<String> newData) 
	{
		helper = ((MainActivity) parent).gethelper();
		inflater = parent.
				getLayoutInflater();
		// The caller's list is kept rather than copied, and getCount and getView read it on every
		// call.
		data = newData;
	}

	public int getCount() 
	{
		return data.size();
	}

	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		 View vi = convertView;
		 // There is only one layout, so any recycled view is reused without a tag check.
		 if(convertView == null)
		 {
		    	vi = inflater.inflate(R.layout.second_activity_grid, null);
		 }
		 
		 final ImageView image = (ImageView) vi.findViewById(R.id.image);
		 
		 // Cells show a silver placeholder while loading and cache images in memory and on disc.
		 DisplayImageOptions options = new DisplayImageOptions.Builder()
		 	.showImageOnLoading(R.color.silver)
		 	.cacheInMemory(true)
		 	.cacheOnDisc(true)
		 	.build();

		 helper.imageLoader.displayImage(data.get(position), image, options);
		 
		 TextView text = (TextView) vi.findViewById(R.id.text);
		 text.setTypeface(helper.fontRegular);
		 // Numbering starts at 1, so position 0 shows "1".
		 text.setText("" + (position + 1));
		 
		 return vi;
	}
}
