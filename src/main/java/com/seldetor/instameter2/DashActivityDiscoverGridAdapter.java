/*
 * Feeds a grid of posts in which one extra "add" cell sits at index dataPlus, so the grid has one
 * more cell than there are entries. The three lists share one index: data holds image URIs loaded
 * asynchronously through the helper's image loader, data2 holds a popularity code from 0 to 3 that
 * picks the badge text and tint, and data3 holds the second caption. Entries before dataPlus get a
 * star. updateDatas swaps all four inputs at once and asks the grid to redraw.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class DashActivityDiscoverGridAdapter extends BaseAdapter {

	private LayoutInflater inflater=null;
	private Activity activity;
	private Helper helper;
    private ArrayList<String> data=new ArrayList<String>();
    private ArrayList<String> data2=new ArrayList<String>();
    private ArrayList<String> data3=new ArrayList<String>();
    private int dataPlus = 0;

    public DashActivityDiscoverGridAdapter(Activity parent, int newDataPlus, ArrayList<String> newd, ArrayList<String> newd2, ArrayList<String> newd3) { 
        activity = parent;
        helper = ((MainActivity)activity).gethelper();
        inflater = activity.getLayoutInflater();
        data = newd;
        data2 = newd2;
        data3 = newd3;
        dataPlus = newDataPlus;
    }

    public int getCount() {
        // The extra cell is the add cell; with five entries the grid shows six cells.
        return data.size()+1;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void updateDatas(int newDataPlus, ArrayList<String> newd, ArrayList<String> newd2, ArrayList<String> newd3) {
        data = newd;
        data2 = newd2;
        data3 = newd3;
        dataPlus = newDataPlus;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        // View tags record which layout a cell holds: 2 for the add cell and 1 for a post cell.
        if(position == dataPlus) {
            vi = inflater.inflate(R.layout.dash_activity_discover_grid_add, null);
            vi.setTag(2);
        } else {
            // A recycled add cell is not reused for a post; the post layout is inflated afresh
            // instead.
            if(convertView==null || (Integer.parseInt(vi.getTag().toString()) == 2))
                vi = inflater.inflate(R.layout.dash_activity_discover_grid, null);
            
            // Cells after the add cell shift down by one to index the lists: with dataPlus 2 and
            // five entries, cells 0 and 1 show entries 0 and 1 with a star, cell 2 is the add
            // cell, and cells 3, 4 and 5 show entries 2, 3 and 4 without one.
            if(position > dataPlus) position--;
            
            View star = vi.findViewById(R.id.star);
            if(position < dataPlus) star.setVisibility(View.VISIBLE);
            else  star.setVisibility(View.GONE);
            
            final ImageView image = (ImageView)vi.findViewById(R.id.image);
            // Reset to the placeholder first so a recycled cell does not keep showing a previous
            // post's image while the new one loads; the tag names the image the cell now wants, so
            // a load that finishes after the cell was recycled leaves it alone.
            image.setImageBitmap(helper.placeholder);
            image.setTag(data.size() > position ? data.get(position) : null);
            if (data.size() > position) {
                helper.imageLoader.loadImage(data.get(position), helper.options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (imageUri.equals(image.getTag()))
                            image.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
                    }
                });

            }

            TextView text = (TextView)vi.findViewById(R.id.text);
            text.setTypeface(helper.fontRegular);
            
            // The code in data2 must parse as an integer. Codes 0 to 3 choose the label and tint,
            // and mutate gives this view its own copy of the background drawable so the tint does
            // not reach other views that share it.
            switch(Integer.parseInt(data2.get(position))) {
                case 0:
                    text.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.blue), PorterDuff.Mode.MULTIPLY);
                    text.setText("Not Popular");
                    break;
                case 1:
                    text.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
                    text.setText("Sorta Popular");
                    break;
                case 2:
                    text.setText("Above Average");
                    text.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.yellow), PorterDuff.Mode.MULTIPLY);
                    break;
                case 3:
                    text.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
                    text.setText("Very Popular");
                    break;
            }
            
            TextView text2 = (TextView)vi.findViewById(R.id.text2);
            text2.setText(data3.get(position));
            // The tag is set last so that, when this cell is recycled, the check above sees it as
            // a post cell.
            vi.setTag(1);
        }
            
        return vi;
    }
}
