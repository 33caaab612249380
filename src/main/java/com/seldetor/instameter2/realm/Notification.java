/*
 * Realm model for a notification entry: a type code from 0 to 7, a read flag, a creation time,
 * info text and an account id. No field is a primary key, so identical entries can be stored side
 * by side. A new object's type of 0 equals kUnfollow.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;

public class Notification extends RealmObject{
	
	public static final int kUnfollow = 0;
	public static final int kFollow = 1;
	public static final int kUnfollowBulk = 2;
	public static final int kFollowBulk = 3;
	public static final int kMessage = 4;
	public static final int kGhost = 5;
	public static final int kAdmire = 6;
	public static final int kDiscover =7;
	
    public String info;
    public int type;
    public boolean read;
    public long timeCreated;
    public String accountId;
   
}
