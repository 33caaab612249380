/*
 * Builds the rows of a notification list from three parallel string lists: data holds each row's
 * numeric type code, data2 an image address for per-user rows, and data3 a name or a count.
 * getView resets a possibly recycled row, then chooses the icon, colours and texts by the row's
 * code. Codes 0 and 1 also start an asynchronous picture load through the helper's image loader.
 * When data is empty, the list shows one placeholder row instead. The helper comes from the
 * hosting activity, which must be a MainActivity.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MainActivityNotifListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Index i in data, data2 and data3 describes the same row, so data2 and data3 must be at least
     * as long as data. The constructor stores the caller's lists, not copies, so the caller's
     * later changes show up after notifyDataSetChanged.
     */
    private ArrayList<String> data;
    private ArrayList<String> data2;
    private ArrayList<String> data3;

    /**
     * Static, so it is shared by every instance of the adapter, and each constructor call replaces
     * it with the newest activity's inflater.
     */
    private static LayoutInflater inflater=null;
    private Helper helper;

    public MainActivityNotifListAdapter(Activity parent, ArrayList<String> newData, ArrayList<String> newData2, ArrayList<String> newData3) {
        activity = parent;
        // Casts to MainActivity, so any other Activity makes the constructor throw
        // ClassCastException.
        helper = ((MainActivity)activity).gethelper();
        inflater = activity.getLayoutInflater();
        data = newData;
        data2 = newData2;
        data3 = newData3;
    }

    public int getCount() {
        // An empty list still reports one row so getView can draw the placeholder; for example, 0
        // entries give 1 row and 3 entries give 3 rows.
        return (data.size() == 0) ? 1 : data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than any entry of the lists.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears all three lists together so they stay parallel, and the redraw then falls back to the
     * single placeholder row.
     */
    public void clearData() {
        data.clear();
        data2.clear();
        data3.clear();
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates only when no recycled view is offered. A reused view keeps whatever the last
        // row set on it, so the reset block below must cover every property that any case changes.
        if (convertView == null)
            vi = inflater.inflate(R.layout.main_activity_notif_list, null);

        final ImageView icon = (ImageView) vi.findViewById(R.id.icon);
        final TextView tv = (TextView) vi.findViewById(R.id.text);
        final TextView tv2 = (TextView) vi.findViewById(R.id.text2);

        // Reset the fonts and colours that cases 5 to 10 and the coloured name cases override,
        // and the visibility and gravity that the placeholder row changes.
        tv.setTypeface(helper.fontMedium);
        tv.setTextColor(activity.getResources().getColor(R.color.white));
        tv2.setTypeface(helper.fontRegular);
        tv2.setTextColor(activity.getResources().getColor(R.color.white));
        tv.setText("");
        tv2.setText("");
        tv2.setGravity(Gravity.START);
        tv.setVisibility(View.VISIBLE);
        icon.setVisibility(View.VISIBLE);
        // The icon's tag names the picture this row waits for; rows without one wait for none.
        icon.setTag(null);

        // Placeholder row. It hides tv and the icon and centres tv2.
        if (data.size() == 0) {
            icon.setImageDrawable(null);
            tv2.setText("No new notifications");
            tv2.setGravity(Gravity.CENTER);
            tv.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        } else {
            // data entries must be numeric strings, or parseInt throws NumberFormatException. Code
            // 7 and any unlisted code fall through with only the resets above, so a
            // recycled row can keep the previous icon.
            switch(Integer.parseInt(data.get(position))) {
                case 0:
                    // Unfollower
                    icon.setImageBitmap(helper.placeholder);
                    // The load is asynchronous and writes into the captured ImageView only while
                    // the view still waits for this picture, so a late result for a recycled view
                    // is dropped.
                    icon.setTag(data2.get(position));
                    helper.imageLoader.loadImage(data2.get(position), helper.options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (imageUri.equals(icon.getTag()))
                                icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
                        }
                    });

                    // The user name in data3 is shown in red, while tv2 keeps the white reset
                    // colour.
                    tv.setTextColor(activity.getResources().getColor(R.color.red));
                    tv.setText(data3.get(position));
                    tv2.setText("unfollowed you");
                    break;
                case 1:
                    // New Follower
                    icon.setImageBitmap(helper.placeholder);
                    icon.setTag(data2.get(position));
                    helper.imageLoader.loadImage(data2.get(position), helper.options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (imageUri.equals(icon.getTag()))
                                icon.setImageBitmap(Helper.getRoundedCornerImage(loadedImage));
                        }
                    });

                    // Same layout as code 0, but the name is shown in green and the text says
                    // followed you.
                    tv.setTextColor(activity.getResources().getColor(R.color.green));
                    tv.setText(data3.get(position));
                    tv2.setText("followed you");
                    break;
                case 2:
                    // Unfollowers (not specific - bulk)
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_unfollower_icon));

                    tv.setTextColor(activity.getResources().getColor(R.color.red));
                    tv.setText(data3.get(position));
                    tv2.setText("Unfollowers");
                    break;
                case 3:
                    // Followers (not specific - bulk)
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_follower_icon));

                    tv.setTextColor(activity.getResources().getColor(R.color.yellow));
                    // data3 holds a count here, so "5" shows as "5 New" above "Followers".
                    tv.setText(data3.get(position)+" New");
                    tv2.setText("Followers");
                    break;
                case 4:
                    // New Message from Instameter
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.message_icon_large));

                    tv.setTextColor(activity.getResources().getColor(R.color.blue));
                    // Both texts are fixed for this code, and data2 and data3 are not read.
                    tv.setText("Read Message");
                    tv2.setText("from Instameter");
                    break;
                case 5:
                    // Your Rank Went Up
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.followed_arrow));
                    // Swaps the usual weights so the count line in tv2 stands out. The reset block
                    // restores both typefaces on the next bind.
                    tv.setTypeface(helper.fontRegular);
                    tv2.setTypeface(helper.fontMedium);

                    tv2.setTextColor(activity.getResources().getColor(R.color.green));
                    tv.setText("Your Rank Went Up");
                    // With data3 "3", tv shows "Your Rank Went Up" and tv2 shows "3 Spots" in
                    // green.
                    tv2.setText(data3.get(position)+" Spots");
                    break;
                case 6:
                    // Your Rank Went Down
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.unfollowed_arrow));
                    tv.setTypeface(helper.fontRegular);
                    tv2.setTypeface(helper.fontMedium);

                    tv2.setTextColor(activity.getResources().getColor(R.color.red));
                    tv.setText("Your Rank Went Down");
                    tv2.setText(data3.get(position)+" Spots");
                    break;
                case 8:
                    // Blockers
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f2));
                    tv2.setTypeface(helper.fontMedium);

                    tv2.setTextColor(activity.getResources().getColor(R.color.white));
                    // tv stays visible but empty, so only the tv2 line carries the message.
                    tv.setText("");
                    tv2.setText(data3.get(position)+" people have blocked you!");
                    // data3 must parse as an integer here, or NumberFormatException is thrown
                    // after the plural text is already set. "4" keeps "4 people have blocked
                    // you!", while "1" replaces it with the singular text.
                    if(Integer.parseInt(data3.get(position)) == 1) {
                        // singular
                        tv2.setText("Someone has blocked you!");
                    }
                    break;
                case 9:
                    // Ghost Followers
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f3));
                    tv2.setTypeface(helper.fontMedium);

                    tv2.setTextColor(activity.getResources().getColor(R.color.white));
                    tv.setText("");
                    tv2.setText("You have "+data3.get(position)+" ghost followers!");
                    // Same plural-then-singular override as code 8: "1" gives "You have a ghost
                    // follower!", and any other number keeps the counted text.
                    if(Integer.parseInt(data3.get(position)) == 1) {
                        // singular
                        tv2.setText("You have a ghost follower!");
                    }
                    break;
                case 10:
                    // Secret Admirers
                    icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.engagement_icon_f4));
                    tv2.setTypeface(helper.fontMedium);

                    tv2.setTextColor(activity.getResources().getColor(R.color.white));
                    tv.setText("");
                    tv2.setText("You have "+data3.get(position)+" secret admirers!");
                    // Same override again: "1" gives "You have a secret admirer!".
                    if(Integer.parseInt(data3.get(position)) == 1) {
                        // singular
                        tv2.setText("You have a secret admirer!");
                    }
                    break;
            }

        }

        // The returned view is either the recycled convertView or the newly inflated one.
        return vi;
    }
}
