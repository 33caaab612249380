/*
 * Supplies a ViewPager with two pages, kept in a list whose order is the page order. Index 0 is a
 * MainActivityFragment created once in the constructor. Index 1 can be swapped by setSecondPage
 * for a follower list, a message list or a locked page. Most public methods only forward a call to
 * the first page after an exact-class check. getItemPosition and destroyItem together make the
 * pager drop and rebuild pages whenever notifyDataSetChanged runs, so a swapped second page
 * actually appears.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MainActivityPager extends FragmentPagerAdapter {
    private Activity activity;
    /**
     * Only index 1 is ever removed, so index 0 stays the MainActivityFragment built in the
     * constructor.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();

    public MainActivityPager(Activity parent, FragmentManager fragmentManager) {
        super(fragmentManager);
        activity = parent;

        mFragments.add(MainActivityFragment.newInstance());
        SecondActivityFragment secondFragment = SecondActivityFragment.newInstance();
        ((MainActivity)activity).setSecondPage(secondFragment);
        mFragments.add(secondFragment);
    }

    public void beginFirstScan() {

        // getClass() == demands the exact class, so a subclass would fail this test. It guards the
        // cast below, and the same guard opens most of the methods that follow.
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            // Starts a scan with a null argument first, then refreshes the mutual data, in that
            // order.
            fragment.scanFriend(null);
            fragment.refreshMutual();
        }

    }

    public boolean closeNavDrawer() {

        // Stays false unless the first page reports that it closed its drawer.
        boolean closed = false;

        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            closed = fragment.closeNavDrawer();
        }

        return closed;

    }

    public boolean closeSettingsDrawer() {

        boolean closed = false;

        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            closed = fragment.closeSettingsDrawer();
        }

        return closed;

    }

    public void removeAccount(View v) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.removeAccount(v);
        }
    }

    public void newMessages(boolean first) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.checkForMessages(first);
        }
    }

    public void newNotification() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.newNotification();
        }
    }

    public void newNotificationSettings() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.newNotificationSettings();
        }
    }

    public void unlockEngagement() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.unlockEngagement();
        }
    }

    @Override
    public int getCount() {
        // Is 2 after the constructor. It drops to 1 if setSecondPage gets a type other than 1, 2
        // or 3.
        return mFragments.size();
    }

    public void toggleDiscover(int page) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.toggleDiscover(page);
        }
    }

    public void dashClick(int page) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.dashClick(page);
        }
    }

    public void setSecondPage(ViewPager vp, int type, String title, int page) {
        // Removes the old second page and notifies at once. The pager then sees a count of 1, and
        // destroyItem at position 1 removes the old fragment from the manager before a new page is
        // added.
        if(mFragments.size() > 1){
            mFragments.remove(1);
            notifyDataSetChanged();
        }

        // Any type other than 1, 2 or 3 adds nothing, which leaves the pager with the first page
        // only.
        switch(type) {
            case 1:     // insta followers list
                SecondActivityFragment secondFragment = SecondActivityFragment.newInstance();
                ((MainActivity)activity).setSecondPage(secondFragment);
                mFragments.add(secondFragment);
                break;
            case 2:     // message list
                mFragments.add(SecondActivityMessagesFragment.newInstance());
                break;
            case 3:     // locked fragment
                mFragments.add(SecondActivityFragmentLocked.newInstance(title, page));
                break;
        }

        // The second notify makes the pager call getItem(1) and show the newly added fragment.
        notifyDataSetChanged();
    }

    /**
     * Maps a refresh cycle type to a refresh call. Even types 0, 6 and odd type 3 hit followed-by
     * through refreshFollowers, while types 1, 4 and 7 hit follows through refreshFollowing. The final argument is
     * 6, 7 or 8, by pairs. Other types do nothing.
     */
    public void refreshCycle(String userID, int type, String time) {
        // For example, type 4 with userID "42" calls refreshFollowing with ".../users/42/follows",
        // the given time, 0, false and 7.
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);

            switch(type) {
                case 0:
                    fragment.refreshFollowers("https://api.instagram.com/v1/users/"+userID+"/followed-by", time, 0, false, 6);
                    break;
                case 1:
                    fragment.refreshFollowing("https://api.instagram.com/v1/users/"+userID+"/follows", time, 0, false, 6);
                    break;
                case 3:
                    fragment.refreshFollowers("https://api.instagram.com/v1/users/"+userID+"/followed-by", time, 0, false, 7);
                    break;
                case 4:
                    fragment.refreshFollowing("https://api.instagram.com/v1/users/"+userID+"/follows", time, 0, false, 7);
                    break;
                case 6:
                    fragment.refreshFollowers("https://api.instagram.com/v1/users/"+userID+"/followed-by", time, 0, false, 8);
                    break;
                case 7:
                    fragment.refreshFollowing("https://api.instagram.com/v1/users/"+userID+"/follows", time, 0, false, 8);
                    break;
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes each notifyDataSetChanged rebuild all pages through
        // getItem, so a replaced second page is not kept from the pager's cache.
        return POSITION_NONE;
    }

    public void refresh() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.refreshNew();
        }
    }

    public void toggleNav(View v) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.toggleNav(v);
        }
    }

    public void shareRank() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.shareRank();
        }
    }

    public void finishVideo(boolean didFinish) {
        if(mFragments.size() >= 2 && mFragments.get(1).getClass() == SecondActivityFragmentLocked.class) {
        }
    }

    public void refreshDash(boolean openDash) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.refreshDash(openDash);
        }
    }

    public void finishPurchase(boolean didFinish, int type) {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.finishPurchase(didFinish, type);
        }
        // The second page hears about a purchase only when it is the locked page and the type is
        // 0. The first page is told about every type.
        if(mFragments.size() >= 2 && mFragments.get(1).getClass() == SecondActivityFragmentLocked.class && type == 0) {
            SecondActivityFragmentLocked secondPage = ((SecondActivityFragmentLocked)mFragments.get(1));
            secondPage.finishPurchase(didFinish);
        }
    }

    public void showAd() {
        if(mFragments.get(0).getClass() == MainActivityFragment.class) {
            MainActivityFragment fragment = (MainActivityFragment)mFragments.get(0);
            fragment.showAd();
        }
    }

    /**
     * Does not call the superclass. Pages still within the count stay attached, and only a page
     * whose position now lies past getCount is removed from its manager.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position >= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            // commitNow removes the fragment synchronously, so it no longer sits in the manager
            // when the pager builds a page at that position again.
            trans.commitNow();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than a new fragment, so the pager shows exactly what
        // the list holds.
        return mFragments.get(position);
    }

}
