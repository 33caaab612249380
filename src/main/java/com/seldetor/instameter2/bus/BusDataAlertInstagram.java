/*
 * Holds one request-outcome code with a timestamp, a show flag, a text payload and relationship
 * details. Each request family owns a block of ten. Media, likers, commenters, followed-by and
 * follows all end in 0 for Success, 1 for Progress, 2 for Fail and 3 for Error, while login and
 * account info order their codes differently.
 */
package com.seldetor.instameter2.bus;

import android.widget.Button;

public class BusDataAlertInstagram{
	// request error type
	public static final int kTypeLoginError = 0;
	/**
	 * Login codes run Error 0, Fail 1, Success 2, the reverse of the other families. The default
	 * type of 0 equals kTypeLoginError, so an object whose type is never set reads as a login
	 * error.
	 */
	public static final int kTypeLoginFail = 1;
	public static final int kTypeLoginSuccess = 2;
	
	public static final int kTypeAccountInfoError = 12;
	public static final int kTypeAccountInfoFail = 11;
	public static final int kTypeAccountInfoSuccess = 10;
	public static final int kTypeAccountInfoVerification = 13;
	
	public static final int kTypeAccountMediaError = 43;
	public static final int kTypeAccountMediaFail = 42;
	public static final int kTypeAccountMediaSuccess = 40;
	public static final int kTypeAccountMediaProgress = 41;
	
	public static final int kTypeAccountMediaLikersError = 53;
	public static final int kTypeAccountMediaLikersFail = 52;
	public static final int kTypeAccountMediaLikersSuccess = 50;
	public static final int kTypeAccountMediaLikersProgress = 51;
	
	public static final int kTypeAccountMediaCommentersError = 63;
	public static final int kTypeAccountMediaCommentersFail = 62;
	public static final int kTypeAccountMediaCommentersSuccess = 60;
	public static final int kTypeAccountMediaCommentersProgress = 61;
	
	public static final int kTypeAccountFollowedByError = 23;
	public static final int kTypeAccountFollowedByFail = 22;
	public static final int kTypeAccountFollowedBySuccess = 20;
	public static final int kTypeAccountFollowedByProgress = 21;
	
	public static final int kTypeAccountFollowsError = 33;
	public static final int kTypeAccountFollowsFail = 32;
	public static final int kTypeAccountFollowsSuccess = 30;
	public static final int kTypeAccountFollowsProgress = 31;
	
	public static final int kTypeRelationship = 70;
	
	public int type = 0;
	public long time;
	public boolean show = false;
	public String data;
	public String relationshipUsername;
	public String relationshipResult;
	public Button relationshipButton;
	
	/**
	 * Both rate-limit codes lie above every other code here, the highest of which is 74, so they
	 * cannot collide with a family code. The engagement code is the plain one plus 1000.
	 */
	public static final int kTypeRateLimit = 429;
	public static final int kTypeRateLimitEngagement = 1429;
}
