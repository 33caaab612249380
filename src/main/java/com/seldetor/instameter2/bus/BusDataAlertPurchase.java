/*
 * Plain holder pairing an int type with a success flag that starts false.
 */
package com.seldetor.instameter2.bus;

public class BusDataAlertPurchase{
	public int type;
	public boolean success = false;	
}
