/*
 * Posts events to the single shared BusProvider bus on the Android main thread. A post made on the
 * main thread is delivered at once; from any other thread it is queued through a main-looper
 * Handler and delivered later. Every instance uses the same static bus.
 */
package com.seldetor.instameter2.bus;

import android.os.Handler;
import android.os.Looper;

public class MainThreadBus extends BusProvider{
	 
	private final Handler handler = new Handler(Looper.getMainLooper());
	 
	public void post(final Object event) {
		// Comparing loopers detects the main thread. A thread with no looper gets null from
		// myLooper, so it takes the Handler path.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			BusProvider.getInstance().post(event);
		} 
		else {
			// post on main UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					BusProvider.getInstance().post(event);
				}
			});
		}
	}
}
