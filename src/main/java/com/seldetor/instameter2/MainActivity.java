package com.seldetor.instameter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.Billing;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The main screen: a ViewPager whose first page is MainActivityFragment and whose second page
 * MainActivityPager swaps between the lists, the messages and the locked page. The fragments
 * reach each other through the calls here.
 */
public class MainActivity extends FragmentActivity {
	private static final String SENDER_ID = "instameter";

	/**
	 * This is set in onCreate and cleared in onDestroy only if it is still this instance. A newer
	 * instance created before the old one's onDestroy keeps its reference.
	 */
	private static MainActivity instance;

	public SecondActivityFragment secondPage;
	// The page that began a purchase; 500 marks the engagement tab's unlock button.
	public int unlockPage;

	private Helper helper;
	private ViewPager viewPager;
	private MainActivityPager pager;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		helper = Helper.getInstance(this);
		setContentView(R.layout.main_activity);
		viewPager = (ViewPager) findViewById(R.id.pager);
		pager = new MainActivityPager(this, getSupportFragmentManager());
		viewPager.setAdapter(pager);
	}

	// The login screen that "+Add" opened brings this screen back: it starts again on the account
	// that signed in, as an account switch does.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		restart(MainActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isAppOpen is true only between onResume and onPause.
		helper.isAppOpen = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		helper.isAppOpen = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) instance = null;
	}

	@Override
	public void onBackPressed() {
		// Back goes from the second page to the first. Otherwise it closes an open drawer, nav
		// first, and leaves only if no drawer was open.
		if (viewPager.getCurrentItem() == 1) {
			viewPager.setCurrentItem(0);
		} else if (!pager.closeNavDrawer() && !pager.closeSettingsDrawer()) {
			super.onBackPressed();
		}
	}

	public Helper gethelper() {
		return helper;
	}

	public void setSecondPage(SecondActivityFragment fragment) {
		secondPage = fragment;
	}

	/**
	 * Opens a list page on the second page. The engagement pages (5 and up) show the locked page
	 * until engagement is unlocked.
	 */
	public void scrollToPage(int page, boolean smoothScroll) {
		// Engagement page n uses data entry n - 5 (page 5 gives data.get(0)). The page is
		// remembered so a paid unlock can reopen it.
		if (page >= 5 && !helper.unlockedEngagement) {
			unlockPage = page;
			// 3 selects the locked page.
			pager.setSecondPage(viewPager, 3, DashActivityEngagementListAdapter.data.get(page - 5), page);
			viewPager.setCurrentItem(1, smoothScroll);
		} else {
			// The list page is swapped in only when the second page is not already secondPage,
			// which the fragment registers through setSecondPage.
			if (pager.getCount() < 2 || pager.getItem(1) != secondPage) {
				pager.setSecondPage(viewPager, 1, null, 0);
			}
			viewPager.setCurrentItem(1, smoothScroll);
			secondPage.setPage(page);
		}
	}

	public void scrollToMainPage(View v) {
		viewPager.setCurrentItem(0);
	}

	public void scrollToMainPageWithBitmap(Bitmap bitmap) {
		Helper.saveToInternalSorage(bitmap, this);
		viewPager.setCurrentItem(0);
	}

	public void scrollToMessages() {
		// 2 selects the messages page.
		pager.setSecondPage(viewPager, 2, null, 0);
		viewPager.setCurrentItem(1);
	}

	public void refreshDash(boolean openDash) {
		pager.refreshDash(openDash);
	}

	public void refreshCycle(int number, String time) {
		pager.refreshCycle(helper.id, number, time);
	}

	public void beginFirstScan() {
		pager.beginFirstScan();
	}

	public void dashClick(int page) {
		pager.dashClick(page);
	}

	public void toggleDiscover(int page) {
		pager.toggleDiscover(page);
	}

	public void newNotification() {
		pager.newNotification();
	}

	public void newNotificationSettings() {
		pager.newNotificationSettings();
	}

	public void newMessages(boolean first) {
		pager.newMessages(first);
	}

	public void refresh() {
		pager.refresh();
	}

	public void removeAccount(View v) {
		pager.removeAccount(v);
	}

	public void logout() {
		helper.db.logout();
		// The launcher then finds no logged-in user and opens the login screen.
		restart(LogInActivity.class);
	}

	// Lets this account's Helper go and opens the screen given in place of this one.
	private void restart(Class<? extends Activity> next) {
		// The Helper's resources are released before the next screen starts. Removing with a null
		// token drops every pending callback and message.
		helper.db.close();
		helper.imageLoader.destroy();
		helper.handler.removeCallbacksAndMessages(null);
		helper.destroy();
		startActivity(new Intent(this, next));
		finish();
	}

	// Touches are ignored while a purchase or an account switch is under way.
	public void lockScreen() {
		// setFlags takes the value and then the mask; both are the one flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	public void unlockScreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Buys helper.purchases[type]: 0 engagement, 1 insights, 2 discover, 3 discover plus. The
	 * result goes back through MainActivityPager.finishPurchase.
	 */
	public void purchase(final int type) {
		Billing.purchase(helper.purchases.get(type), new Billing.Listener() {
			@Override
			public void onPurchaseFinished(String sku, boolean paid) {
				// Touch returns whether or not the purchase was paid.
				unlockScreen();
				if (paid && type == 0) {
					helper.unlockedEngagement = true;
					// Engagement is unlocked before scrollToPage below runs, so the list page
					// opens rather than the locked page.
					pager.unlockEngagement();
				}
				pager.finishPurchase(paid, type);
				// 500 comes from the remove-ads dialog, which has no page to reopen.
				if (paid && type == 0 && unlockPage != 500) scrollToPage(unlockPage, false);
			}
		});
	}

	public void generateDetails(String name, String pic, String msg, String follows, String followedBy, String rank, String id) {
		// The message reads, e.g., "msg", a blank line, "120 followers, 80 following", then the
		// rank.
		new AlertDialog.Builder(this)
				.setTitle(name)
				.setMessage(msg + "\n\n" + followedBy + " followers, " + follows + " following\n" + rank)
				.setNegativeButton("Close", null)
				.show();
	}

	public void generateShareRank() {
		new AlertDialog.Builder(this)
				.setTitle("Share your popularity")
				.setMessage("Your popularity is " + helper.scoreLbl + ": " + helper.rankLbl)
				.setNegativeButton("Later", null)
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pager.shareRank();
					}
				})
				.show();
	}

	public void generateRemoveAds() {
		new AlertDialog.Builder(this)
				.setTitle("Remove ads")
				.setMessage("Unlock all features to remove ads")
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the unlock shows the ad.
						pager.showAd();
					}
				})
				.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unlockPage = 500;
						purchase(0);
					}
				})
				.show();
	}

	/**
	 * Registers this device for push messages once per account, keeping the registration id where
	 * the settings sync reads it.
	 */
	public void checkPushReg() {
		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		final String key = "registration_id-" + helper.id;
		// The key is per account, e.g. "registration_id-1001". An empty or missing value means not
		// yet registered.
		if (prefs.getString(key, "").isEmpty()) {
			helper.executorServiceBackground.submit(new Runnable() {
				@Override
				public void run() {
					// register blocks on the network, so it runs on the background executor.
					String regId = GoogleCloudMessaging.getInstance(MainActivity.this).register(SENDER_ID);
					prefs.edit().putString(key, regId).apply();
				}
			});
		}
	}
}
