/*
 * Supplies the dashboard's swipeable pages from a fragment list and passes data, purchase results
 * and animation calls on to the page fragments. The constructor fills the list with a dash, an
 * engagement and a discover page, in that order, and toggleDiscover swaps whatever sits at index
 * 2. The forwarding methods find their target by exact runtime class, so subclasses are never
 * matched, and a page type absent from the list makes the call do nothing. Because getItemPosition
 * always answers POSITION_NONE, every notifyDataSetChanged makes the ViewPager ask getItem for
 * each page again.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DashActivityPager extends FragmentPagerAdapter {
	
	/**
	 * Page order equals list order, and getItem and getCount read it directly, so any change to
	 * the list must be followed by notifyDataSetChanged.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	/**
	 * Kept from the constructor and handed to each discover page in loadData.
	 */
	private Activity activity;
	
	/**
	 * Item 0 is routed to the first engagement fragment found, items 2 and 3 (the discover spots)
	 * to the discover profile; any other item value is ignored.
	 */
	public void finishPurchase(boolean result, int item){
		if(item == 2 || item == 3){
			// No break here, so every discover-account fragment in the list receives the result,
			// while item 0 stops at the first engagement fragment.
			for(Fragment f: mFragments) {
				if(f.getClass() == DashActivityDiscoverAccount.class) ((DashActivityDiscoverAccount) f).finishPurchase(result, item);
			}
		}
		if(item == 0){
			for(Fragment f: mFragments) { 
				 if(f.getClass() == DashActivityEngagement.class) { 
					 DashActivityEngagement dash = (DashActivityEngagement) f;
			         dash.finishPurchase(result);
			         break;
			     }
			}	
		}
	}
	
	
	@Override
	public int getCount() {
		return mFragments.size();
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only a page whose position now lies past the end of the list is removed from the
        // fragment manager, such as the page at index 2 after toggleDiscover's notify or the
        // discover slot left empty by a result other than 0 or 1. Other pages stay attached
        // because the super method is not called. commitNow runs the removal at once instead of
        // queuing it.
        if (position >= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commitNow();
        }
    }
	
	public void toggleDiscover(int result){
		// In the three-page constructor layout, index 2 is the discover slot. Notifying right
		// after the removal lets the pager drop that page before a replacement is added.
		if(mFragments.size() > 2){
			mFragments.remove(2);
			notifyDataSetChanged();
		}
		// Result 0 puts back a discover page and 1 a discover-account page, and any other value
		// leaves only the first two pages. For example, toggleDiscover(1) on the initial list
		// gives dash, engagement, discover-account.
		if(result == 0){
			mFragments.add(DashActivityDiscover.newInstance()); 	
		}else if(result == 1){
			// Runs after the removal above, so it reaches only discover pages still in the list.
			clearData();
			mFragments.add(DashActivityDiscoverAccount.newInstance());	
		}
		notifyDataSetChanged();
	}
	
	@Override
    public int getItemPosition(Object object) {
        // Marking every page as gone forces all pages to be recreated on each change, which is
        // what lets the swapped page at index 2 appear.
        return POSITION_NONE;
    }
	
	public void clearData(){
		for(int i = 0; i<mFragments.size(); i++){
			if(mFragments.get(i).getClass() == DashActivityDiscover.class){
				DashActivityDiscover dashDiscover = (DashActivityDiscover) mFragments.get(i);
				dashDiscover.clearData();
			}	
		}
	}
	
	public void loadData(){
		for(int i = 0; i<mFragments.size(); i++){
			if(mFragments.get(i).getClass() == DashActivityDiscover.class){
				DashActivityDiscover dashDiscover = (DashActivityDiscover) mFragments.get(i);
				dashDiscover.loadData(activity);
			}	
		}
	}
	
	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	/**
	 * first is passed on to the engagement page only.
	 */
	public DashActivityPager(FragmentManager fm, boolean first, Activity activity) {
		super(fm);
		this.activity = activity;
		mFragments.add(DashActivityDash.newInstance());
		mFragments.add(DashActivityEngagement.newInstance(first));
		mFragments.add(DashActivityDiscover.newInstance());
	}
	
	public void updateDash2Header(long likes, long comments, long avgLikes, long avgComments){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityEngagement.class) { 
		         DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.updateLabels(likes, comments, avgLikes, avgComments); 
		         break;
		     }
		}	
	}
	
	public void updateDashHeader(String mediaCount, String followersCount, String followingCount, boolean first){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityDash.class) { 
		         DashActivityDash dash = (DashActivityDash) f;
		         dash.updateLabels(mediaCount, followersCount, followingCount, first); 
		         break;
		     }
		}	
	}
	
	
	/**
	 * No break, so each dash fragment and each engagement fragment gets the same list.
	 */
	public void updateDashList(ArrayList<String> data){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityDash.class) { 
		         DashActivityDash dash = (DashActivityDash) f;
		         dash.updateDashList(data); 
		     }else if(f.getClass() == DashActivityEngagement.class) {
		    	 DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.updateDashList(data); 
		     }
		}	
	}
	
	public void unlockEngagement(){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityEngagement.class) { 
		         DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.unlockEngagement(); 
		         break;
		     }
		}	
	}
	public void lockEngagement(){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityEngagement.class) { 
		         DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.lockEngagement(); 
		         break;
		     }
		}	
	}
	
	public void animateEngagementUnlock(boolean state){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityEngagement.class) { 
		         DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.animateButton(state); 
		         break;
		     }
		}	
	}
	public void animateEngagementSlide(boolean state){
		for(Fragment f: mFragments) { 
			 if(f.getClass() == DashActivityEngagement.class) { 
		         DashActivityEngagement dash = (DashActivityEngagement) f;
		         dash.animateSlideshow(state); 
		         break;
		     }
		}	
	}

}
