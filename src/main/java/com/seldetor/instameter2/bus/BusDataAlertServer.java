/*
 * Holds an int result code with an optional View. Several of its numbers (40, 42, 43, 50, 60 to
 * 62) are also used by the other alert classes, so a code has meaning only together with the class
 * it arrives in.
 */
package com.seldetor.instameter2.bus;

import android.view.View;

public class BusDataAlertServer{
	// request error type
	public static final int kTypeAccountActivitySuccess = 40;
	public static final int kTypeAccountActivityFail = 42;
	public static final int kTypeAccountActivityError = 43;
	public static final int kTypeDiscoverSuccess = 50;
	public static final int updateFollowersCommunityAdd = 60;
	public static final int updateFollowersCommunityAddEmpty = 61;
	public static final int updateFollowersCommunityAddError = 62;
	
	/**
	 * The add-account codes end in 0 for Fail, 1 for Error and 2 for Success. The activity codes
	 * above differ: 40 is success, and 42 and 43 are fail and error.
	 */
	public static final int addAccountMessageSuccess = 72;
	public static final int addAccountMessageFail = 70;
	public static final int addAccountMessageError = 71;
	public static final int addAccountSettingsSuccess = 82;
	public static final int addAccountSettingsFail = 80;
	public static final int addAccountSettingsError = 81;
	
	public int type;
	public View view;
	
}
