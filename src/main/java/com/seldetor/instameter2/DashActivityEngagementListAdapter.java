/*
 * Supplies the ten rows of the engagement feature list. Titles come from a fixed static list, and
 * counts come from data2, a parallel list of the same length: its first four entries are the
 * mutual, blocked, ghost and admirer counts, and its last six are empty. getView styles each row
 * from its count, from helper.unlockedEngagement and from the followers limit, and picks the row's
 * icon by position. updateData2 replaces the counts and redraws the list.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DashActivityEngagementListAdapter extends BaseAdapter {

    private Activity activity;
    private Helper helper;
    private LayoutInflater inflater=null;
    /**
     * Shared by every instance. getCount comes from its size, and getView indexes data2 by the
     * same position, so data2 must hold as many entries.
     */
    static final ArrayList<String> data = new ArrayList<String> ()
    {{
        add("People You May Know");
        add("Blocked Me");
        add("Ghost Followers");
        add("Secret Admirers");
        add("My Top Likers");
        add("My Friends Ranks");
        add("My Most Popular Posts");
        add("Who I Liked The Most");
        add("Who I Liked But Not Following");
        add("My Top Commenters");
    }};
    private ArrayList<String> data2 = new ArrayList<String>();

    public DashActivityEngagementListAdapter(Activity parent, String mutual, String block, String ghost, String admirers) { 
        // The order here must match the first four titles.
        data2.add(mutual);
        data2.add(block);
        data2.add(ghost);
        data2.add(admirers);
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        activity = parent;
        helper = ((MainActivity)activity).gethelper();
        inflater = activity.getLayoutInflater();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Indices 4 to 7 of newData2 fill the first four rows, but on a first run within
     * followersLimit those rows show "..." instead. Six empty strings then refill the rows that
     * have no count, bringing data2 back to ten entries.
     */
    public void updateData2(ArrayList<String> newData2, boolean first) {
        data2.clear();
        if(first && Integer.parseInt(helper.followed_by_count)+Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
            data2.add("...");
            data2.add("...");
            data2.add("...");
            data2.add("...");
        } else {
            data2.add(newData2.get(4));
            data2.add(newData2.get(5));
            data2.add(newData2.get(6));
            data2.add(newData2.get(7));
        }
        
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        data2.add("");
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Only a missing view is inflated; the title, colour, count and icon are set on every
        // call, so a recycled row shows none of its old values.
        if(convertView==null) {
            vi = inflater.inflate(R.layout.dash_activity_engagement_list, null);
        }
        String rowText = data2.get(position);
        TextView text = (TextView)vi.findViewById(R.id.text);
        text.setTypeface(helper.fontRegular);
        text.setText(data.get(position));
        // A count of "-" turns the row grey. Row 5 ("My Friends Ranks") is also grey whenever
        // followers plus follows exceed followersLimit, whatever its count.
        if(rowText.equals("-")) {
            // Every other row gets the list colour back below, as a recycled row may have been grey.
            text.setTextColor(Color.parseColor("#AEADAA"));
        } else if(position == 5 && Integer.parseInt(helper.followed_by_count)+Integer.parseInt(helper.follows_count) > helper.followersLimit) {
            text.setTextColor(Color.parseColor("#AEADAA"));
        } else {
            text.setTextColor(activity.getResources().getColor(R.color.list_text));
        }
        
        // Hiding the lock also moves the title to the standard row padding. This method only ever
        // hides the lock and never shows it again.
        if(helper.unlockedEngagement) {
            ImageView lock = (ImageView)vi.findViewById(R.id.lock);
            lock.setVisibility(View.GONE);
            text.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.list_row_padding_left), 0, 0, 0);
        }
        
        TextView text2 = (TextView)vi.findViewById(R.id.text_count);
        text2.setTypeface(helper.fontMedium);
        text2.setText(rowText);

        View icon = vi.findViewById(R.id.icon);

        // Each of the ten positions has its own icon, f1 to f10 in title order.
        switch(position) {
            case 0:
                icon.setBackgroundResource(R.drawable.engagement_icon_f1);
                break;
            case 1:
                icon.setBackgroundResource(R.drawable.engagement_icon_f2);
                break;
            case 2:
                icon.setBackgroundResource(R.drawable.engagement_icon_f3);
                break;
            case 3:
                icon.setBackgroundResource(R.drawable.engagement_icon_f4);
                break;
            case 4:
                icon.setBackgroundResource(R.drawable.engagement_icon_f5);
                break;
            case 5:
                icon.setBackgroundResource(R.drawable.engagement_icon_f6);
                break;
            case 6:
                icon.setBackgroundResource(R.drawable.engagement_icon_f7);
                break;
            case 7:
                icon.setBackgroundResource(R.drawable.engagement_icon_f8);
                break;
            case 8:
                icon.setBackgroundResource(R.drawable.engagement_icon_f9);
                break;
            case 9:
                icon.setBackgroundResource(R.drawable.engagement_icon_f10);
                break;
        }
        return vi;
    }
}
