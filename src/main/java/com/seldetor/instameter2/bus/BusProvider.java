package com.seldetor.instameter2.bus;

import com.squareup.otto.Bus;

/*
 * A singleton class that provides access to one bus.
 * 
 */ 
public class BusProvider {
	 
	/**
	 * One Bus for the whole process. Otto's default Bus accepts posts only on the main thread.
	 */
	private static final Bus BUS = new Bus();
	 
	public static Bus getInstance() {
		return BUS;
	}
}
