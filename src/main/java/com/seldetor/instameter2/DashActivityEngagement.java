/*
 * Shows the engagement dashboard: like and comment totals and averages at the top, and below them
 * a list of ten features, four of which carry counts. onCreate fills the counts from the stored
 * dashboard row, or from placeholders on a first run, and hands them to
 * DashActivityEngagementListAdapter; onCreateView then binds the views, so it relies on onCreate
 * having run. While the features are locked, a promo area shows a bouncing unlock button that
 * starts a purchase, and a slideshow cycles through the four counts; finishPurchase reports the
 * purchase result back. updateDashList and updateLabels push fresh numbers in later, and every
 * timed step runs on the helper's handler.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

public class DashActivityEngagement extends Fragment implements AdapterView.OnItemClickListener {

    private ListView list;
    private DashActivityEngagementListAdapter adapter;
    private LinearLayout promo_wrap;
    private TextView promo;
    private Button unlock;
    private TextView likes2;
    private TextView likes4;
    private TextView comments2;
    private TextView comments4;
    private View view;
    private Activity activity;
    private boolean slideshowOn;
    private Helper helper;
    private String likes_total = "0";
    private String likes_avg = "0";
    private String comments_total = "0";
    private String comments_avg = "0";
    private String ghost = "0";
    private String admirers = "0";
    private String blocked = "0";
    private String mutual = "0";
    /**
     * Both runnables are kept so their pending posts can be removed from the handler before a new
     * one is queued.
     */
    private Runnable buttonAnimOnRunnable = null;
    private Runnable slideshowAnimOnRunnable = null;
    /**
     * Static, so the flag passed to newInstance is shared by every instance and is read by
     * whichever onCreate runs next.
     */
    private static boolean _first = false;

    public DashActivityEngagement() {
    }

    /**
     * Shortens a number by its digit count, truncating rather than rounding: 123456 gives "123k",
     * 1234567 gives "1.23m", 12345678 gives "12.3m", 123456789 gives "123m" and 1234567890 gives
     * "1.23b". Numbers with fewer than six digits come back unchanged, so 99999 stays "99999".
     */
    private String coolFormat(long value) {
        String s = String.valueOf(value);
        if(s.length() >= 6) {
            if(s.length() >= 7) {
                if(s.length() >= 8) {
                    if(s.length() >= 9) {
                        if(s.length() >= 10) {
                            s = s.substring(0, 1) + "." + s.substring(1, 3) + "b";
                        } else {
                            s = s.substring(0, 3) + "m";
                        }
                    } else {
                        s = s.substring(0, 2) + "." + s.substring(2, 3) + "m";
                    }
                } else {
                    s = s.substring(0, 1) + "." + s.substring(1, 3) + "m";
                }
            } else {
                s = s.substring(0, 3) + "k";
            }
        }
        return s;
                
    }
    
    /**
     * Sets the shared flag before the fragment is built; true makes onCreate skip the database and
     * use placeholder counts.
     */
    public static DashActivityEngagement newInstance(boolean first) {
        _first = first;
        return new DashActivityEngagement();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        helper = ((MainActivity)activity).gethelper();
        
        // Runs the bounce again each time it fires. animateButton reposts it, which makes a loop
        // that lasts until animateButton(true) removes it.
        buttonAnimOnRunnable = new Runnable(){
            public void run() {
                animateButton(false);
            }
        };
        
        if(!_first) {
            // Each row overwrites the fields, so with several rows the last one wins; with no rows
            // the "0" defaults stay.
            Cursor curs = helper.db.getDashboard(helper.id);
            while (curs.moveToNext()) {
                likes_avg = curs.getString(curs.getColumnIndex("avl"));
                likes_total = curs.getString(curs.getColumnIndex("l"));
                comments_avg = curs.getString(curs.getColumnIndex("avc"));
                comments_total = curs.getString(curs.getColumnIndex("c"));
                blocked = curs.getString(curs.getColumnIndex("b"));
                mutual = curs.getString(curs.getColumnIndex("mt"));
                ghost = curs.getString(curs.getColumnIndex("g"));
                admirers = curs.getString(curs.getColumnIndex("s"));

            }
            curs.close();
        } else {
            likes_avg = "0";
            likes_total = "0";
            comments_avg = "0";
            comments_total = "0";
            // When followers plus follows are within followersLimit, the four counts show "...";
            // above the limit they show "-", which the list adapter draws in grey.
            if(Integer.parseInt(helper.followed_by_count)+Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
                blocked = "...";
                mutual = "...";
                ghost = "...";
                admirers = "...";
            } else {
                blocked = "-";
                mutual = "-";
                ghost = "-";
                admirers = "-";
            }
            
        }
        SharedPreferences app_preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // A missing key reads as 0. An account that has never stored this value is therefore
        // treated as first-time and gets the same placeholders, even when the database had
        // numbers.
        boolean first = app_preferences.getInt("b" + helper.id, 0) == 0;
        if(first) {
            if(Integer.parseInt(helper.followed_by_count)+Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
                blocked = "...";
                mutual = "...";
                ghost = "...";
                admirers = "...";
            } else {
                blocked = "-";
                mutual = "-";
                ghost = "-";
                admirers = "-";
            }
            
        }
        // The adapter takes these four strings now; later changes to the fields reach the list
        // only through updateData2 or a new adapter.
        adapter = new DashActivityEngagementListAdapter(activity, mutual, blocked, ghost, admirers);

    }
    
    public void finishPurchase(boolean success) {
        if(success) {
            unlockEngagement();
        } else {
            // unlock is only set by lockEngagement, so on an unlocked page a failed purchase has
            // no button to restore.
            if(unlock != null) {
                unlock.clearAnimation();
                ResizeAnimation resizeAnimation = new ResizeAnimation(unlock);
                resizeAnimation.setDuration(200);
                // clearAnimation above stops the endless spin started on click. This then widens
                // the button back to 220dp at its current height, and afterwards restores the
                // label, re-enables it and restarts the bounce loop.
                resizeAnimation.setParams(unlock.getWidth(), Helper.dpToPx(220, activity.getResources()), unlock.getHeight(), unlock.getHeight());
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                            unlock.setText("Unlock All My Features");
                            unlock.setEnabled(true);
                            animateButton(false);
                    }
                    
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationStart(Animation animation) {}
                });
                
                unlock.startAnimation(resizeAnimation);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dash_activity_engagement_fragment, container, false);
        
        TextView likes = (TextView)view.findViewById(R.id.likes_avg_header);
        likes.setTypeface(helper.fontRegular);
        likes2 = (TextView)view.findViewById(R.id.likes_avg);
        likes2.setTypeface(helper.fontMedium);
        // These four fields must hold plain digits for Long.parseLong; the first-run branch of
        // onCreate sets them to "0".
        likes2.setText(coolFormat(Long.parseLong(likes_avg)));
        TextView likes3 = (TextView)view.findViewById(R.id.likes_total_header);
        likes3.setTypeface(helper.fontRegular);
        likes4 = (TextView)view.findViewById(R.id.likes_total);
        likes4.setTypeface(helper.fontMedium);
        likes4.setText(coolFormat(Long.parseLong(likes_total)));
        TextView comments = (TextView)view.findViewById(R.id.comments_avg_header);
        comments.setTypeface(helper.fontRegular);
        comments2 = (TextView)view.findViewById(R.id.comments_avg);
        comments2.setTypeface(helper.fontMedium);
        comments2.setText(coolFormat(Long.parseLong(comments_avg)));
        TextView comments3 = (TextView)view.findViewById(R.id.comments_total_header);
        comments3.setTypeface(helper.fontRegular);
        comments4 = (TextView)view.findViewById(R.id.comments_total);
        comments4.setTypeface(helper.fontMedium);
        comments4.setText(coolFormat(Long.parseLong(comments_total)));

        
        list = (ListView)view.findViewById(R.id.list);  
        list.setAdapter(null);
        list.setAdapter(adapter);  
        list.setOnItemClickListener(null);
        list.setOnItemClickListener(this);
        
        promo_wrap  = (LinearLayout)view.findViewById(R.id.promo_wrap);
        // lockEngagement looks up its views inside view, so it can only run here, after inflation.
        if(helper.unlockedEngagement) {
            promo_wrap.setVisibility(View.GONE);
        } else {
            lockEngagement();
        }
        return view;
    }
    
    public void lockEngagement() {
        promo = (TextView)view.findViewById(R.id.promo);
        promo.setTypeface(helper.fontRegular);
        unlock = (Button)view.findViewById(R.id.unlock);
        unlock.setTypeface(helper.fontMedium);
        unlock.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(final View v) {
                // A click empties the label, locks the screen through the activity and stops the
                // bounce. It then resizes the button over 200 ms, using its height as the target
                // width, spins it endlessly, and 500 ms later asks the activity to purchase;
                // finishPurchase ends the spin.
                unlock.setText("");
                ((MainActivity)activity).lockScreen();
                animateButton(true);
                ResizeAnimation resizeAnimation = new ResizeAnimation(v);
                resizeAnimation.setDuration(200);
                resizeAnimation.setParams(v.getWidth(), v.getHeight(), v.getHeight(), v.getHeight());
                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rAnim.setRepeatCount(Animation.INFINITE);
                        rAnim.setInterpolator(new LinearInterpolator());
                        rAnim.setDuration(1000);
                        unlock.startAnimation(rAnim);
                        helper.handler.postDelayed(new Runnable(){
                            public void run() {
                                ((MainActivity)activity).unlockPage = 500;
                                ((MainActivity)activity).purchase(0);
                            }
                        }, 500);
                    }
                    
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationStart(Animation animation) {}
                });
                
                v.startAnimation(resizeAnimation);
            }
        });
        promo_wrap .setVisibility(View.VISIBLE);
    }
    
    /**
     * Any pending slideshow step is cancelled first so two chains of slideshow callbacks never run
     * at once; unless stopping, the slideshow then starts again from its first message.
     */
    public void animateSlideshow(boolean stop) {
        if (helper != null) {
            helper.handler.removeCallbacks(slideshowAnimOnRunnable);
            if(stop) {
                slideshowOn = false;
            } else {
                slideshow(0);
            }
        }
    }
    
    public void animateButton(boolean stop) {
        if (helper != null) {
            // Removing first keeps at most one bounce loop queued, however often this is called;
            // the bounce plays on unlock, which lockEngagement must already have looked up.
            helper.handler.removeCallbacks(buttonAnimOnRunnable);
            if(!stop) {
                YoYo.with(Techniques.Bounce).duration(800).playOn(unlock);
                helper.handler.postDelayed(buttonAnimOnRunnable, 3500);
            }
        }
    }
    
    public void unlockEngagement() {
        // Replacing the adapter, rather than notifying the old one, makes the list build every row
        // anew from the current count fields. The new adapter reads helper.unlockedEngagement for
        // each row.
        promo_wrap.setVisibility(View.GONE);
        list.setAdapter(null);
        adapter = new DashActivityEngagementListAdapter(activity, mutual, blocked, ghost, admirers);
        list.setAdapter(adapter); 
    }
    
    /**
     * Shows message i of four (mutual, blocked, ghost, admirers) and schedules message i+1 for 3.5
     * s later; an index past 3 wraps back to 0.
     */
    public void slideshow(final int i) {
        slideshowOn = true;
        String newText = "";
        if(i > 3) {
            slideshow(0);
        } else if(!mutual.trim().equals("0") && !mutual.trim().equals("...") && !mutual.trim().equals("-")
                || !blocked.trim().equals("0") && !blocked.trim().equals("...") && !blocked.trim().equals("-")
                || !ghost.trim().equals("0") && !ghost.trim().equals("...") && !ghost.trim().equals("-")
                || !admirers.trim().equals("0") && !admirers.trim().equals("...") && !admirers.trim().equals("-")) {
            // This branch is reached only when at least one count holds a real value other than
            // "0". The skips below therefore always end at a case that shows a message.
            YoYo.with(Techniques.FadeOutRight).duration(500).playOn(promo);
            switch(i) {
                case 0:
                    // A count of "0" jumps straight to the next message within the same call,
                    // without waiting.
                    if(mutual.trim().equals("0")) {
                        slideshow(i+1);
                        return;
                    }
                    newText = "You have " + mutual + " potential friends";
                    break;
                case 1:
                    if(blocked.trim().equals("0")) {
                        slideshow(i+1);
                        return;
                    }
                    
                    // A count of exactly "1" gets a singular sentence; any other value is inserted
                    // as written.
                    if(blocked.trim().equals("1")) {
                        newText = "Someone has blocked you!";
                    } else {
                        newText = blocked + " people have blocked you";
                    }
                    
                    break;
                case 2:
                    if(ghost.trim().equals("0")) {
                        slideshow(i+1);
                        return;
                    }
                    
                    if(ghost.trim().equals("1")) {
                        newText = "You have a Ghost Follower";
                    } else {
                        newText = "You have " + ghost + " Ghost Followers";
                    }
                    break;
                case 3:
                    if(admirers.trim().equals("0")) {
                        slideshow(i+1);
                        return;
                    }
                    
                    if(admirers.trim().equals("1")) {
                        newText = "You have a Secret Admirer";
                    } else {
                        newText = "You have " + admirers + " Secret Admirers";
                    }
                    break;
            }
            
            final String newText2 = newText; 
            // The new text waits 500 ms, the length of the fade-out, before it is set and faded
            // in.
            helper.handler.postDelayed(new Runnable(){
                public void run() {
                    promo.setText(newText2);
                    YoYo.with(Techniques.FadeInLeft).duration(500).playOn(promo);
                }
            }, 500);
            
            // Only this next-step runnable is kept in the field, so animateSlideshow can cancel
            // the chain; the text runnable above is not tracked.
            slideshowAnimOnRunnable = new Runnable(){
                public void run() {
                    slideshow(i+1);
                }
            };
            
            helper.handler.postDelayed(slideshowAnimOnRunnable, 3500);
        } else {
            // With no real count to show, the promo line is hidden and the slideshow is marked
            // off, so a later updateDashList can start it again.
            promo.setVisibility(View.GONE);
            promo.setText("");
            slideshowOn = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // While locked, a click stops the unlock button's bounce. The activity receives the row
        // position plus 5, so rows 0 to 9 arrive as 5 to 14.
        if(!helper.unlockedEngagement) {
            animateButton(true);
        }
        ((MainActivity)activity).dashClick(position + 5);
    }
    
    /**
     * The parameters come in a different order from the labels: the like and comment totals first,
     * then their averages.
     */
    public void updateLabels(long likes, long comments, long avgl, long avgc) {
        likes2.setText(coolFormat(avgl));
        likes4.setText(coolFormat(likes));
        comments2.setText(coolFormat(avgc));
        comments4.setText(coolFormat(comments));
    }

    /**
     * newData needs at least eight entries. Indices 4 to 7 hold mutual, blocked, ghost and
     * admirers; updateData2 reads the same indices but lists blocked before mutual.
     */
    public void updateDashList(ArrayList<String> newData) {
        boolean first = false;
        SharedPreferences app_preferences = activity.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        first = app_preferences.getInt("b" + helper.id, 0) == 0;
        // The adapter applies the same first-run rule on its own, so the list and these fields
        // agree.
        adapter.updateData2(newData, first);
        
        if(first && Integer.parseInt(helper.followed_by_count)+Integer.parseInt(helper.follows_count) <= helper.followersLimit) {
            blocked = "...";
            mutual = "...";
            ghost = "...";
            admirers = "...";
        } else {
            blocked = newData.get(5);
            mutual = newData.get(4);
            ghost = newData.get(6);
            admirers = newData.get(7);
        }
        
        // Starting only when no slideshow is running keeps a second chain of callbacks from being
        // queued. promo is looked up here in case lockEngagement has not set it, and view must
        // already be inflated.
        if(!slideshowOn && !helper.unlockedEngagement) {
            if(promo == null) {
                promo = (TextView)view.findViewById(R.id.promo);
                promo.setTypeface(helper.fontRegular);
            }
            promo.setVisibility(View.VISIBLE);
            slideshow(0);
            
        }
    }
}
