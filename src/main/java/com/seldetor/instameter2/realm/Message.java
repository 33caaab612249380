/*
 * Realm model for a stored message, keyed by id. Realm rejects a second stored object with the
 * same primary key. status is a plain int; a new object's 0 equals kStatusOk, and 3 and 4 are the
 * only other codes defined here.
 */
package com.seldetor.instameter2.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Message extends RealmObject{
	
	public static final int kStatusOk = 0;
	public static final int kStatusError = 3;
	public static final int kStatusPending = 4;

	@PrimaryKey
	public String id; 
	public String from;
	public String to;
	public String message;
	public long timeCreated;
	public long timeUpdated;
	public long timeRead;
	// message status
	public int status;
   
}
