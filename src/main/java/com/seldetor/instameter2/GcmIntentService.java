/*
 * Handles a received cloud message on a worker thread and either refreshes the open app or records
 * the event and posts a system notification. A push carrying a newmessage key is treated as a chat
 * message, and anything else as a general notification. When MainActivity has a live instance
 * whose helper reports the app open and signed in to the account named in the push, the activity
 * is updated in place. Otherwise a per-account flag is written to MyPreferences and a notification
 * is posted, after newNotificationSettings is first called if the app is open on another account.
 * The wake lock taken by the broadcast receiver is released at the end of each intent whose
 * handling completes.
 */
package com.seldetor.instameter2;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
   
	/**
	 * All notifications share this id, so each new one replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // The alert text is read before the emptiness check, and it is the notification body in
        // every branch that posts.
        String alert = extras.getString("msg");

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are handled.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// The account id the push is for. It decides whether the open session is the
            	// target, and it forms the preference key.
            	String uid = extras.getString("account");
            	// Chat-message pushes store under "nm" plus the account id and always post with
            	// sound "1", the message sound. Other pushes store under "n" plus the id and use
            	// the push's own sound value.
            	if(extras.containsKey("newmessage")){
            		final MainActivity mainActivity = MainActivity.getInstance();
        			if(mainActivity != null){
        				final Helper helper = mainActivity.gethelper();
        				if(helper.isAppOpen){
        					if(helper.id.equals(uid)){
        						// newMessages is posted to the UI thread because this method runs
        						// on the service's worker thread.
        						mainActivity.runOnUiThread(new Runnable() {
        						  public void run() {
        							  mainActivity.newMessages(false);
        						  }
        						});
        					}else{
        						// The open app belongs to another account, so it is told to update
        						// before the flag for the pushed account is stored.
        						mainActivity.newNotificationSettings();
        						SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("nm" + uid, 1);
                                // commit writes synchronously, so the flag is stored before the
                                // notification is posted.
                                editor.commit();
                                sendNotification("1", alert);
        					}
        				}else{
        					SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("nm" + uid, 1);
                            editor.commit();
                            sendNotification("1", alert);
        				}
        			}else{
        				SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("nm" + uid, 1);
                        editor.commit();
                        sendNotification("1", alert);
        			}
            	}else{
            		String sound = extras.getString("sound");
            		MainActivity mainActivity = MainActivity.getInstance();
        			if(mainActivity != null){
        				final Helper helper = mainActivity.gethelper();
        				if(helper.isAppOpen){
        					if(helper.id.equals(uid)){
        						// Unlike the chat branch, refresh is called directly on this
        						// worker thread, not through runOnUiThread.
        						mainActivity.refresh();
        					}else{
        						mainActivity.newNotificationSettings();
        						SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("n" + uid, 1);
                                editor.commit();
                                sendNotification(sound, alert);
        					}
        				}else{
        					SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("n" + uid, 1);
                            editor.commit();
                            sendNotification(sound, alert);
        				}
        			}else{
        				SharedPreferences settings = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("n" + uid, 1);
                        editor.commit();
                        sendNotification(sound, alert);
        			}
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String sound, String text) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens LogInActivity.
        Intent i = new Intent(this, LogInActivity.class);
        // The request code is derived from the clock, so notifications posted at different times
        // tend to get separate PendingIntents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() / 1000, i, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher_small)
        .setContentTitle("Instameter")
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(text))
        .setContentText(text)
        .setTicker(text);
        // Throws if sound is null, for example when a push lacks "sound". Values other than "0" and
        // "1" post with no custom sound.
        if(sound.equals("0")){
        	mBuilder.setSound(Uri.parse("android.resource://com.seldetor.instameter2/" + R.raw.notification_sound));
    	}else if(sound.equals("1")){
    		mBuilder.setSound(Uri.parse("android.resource://com.seldetor.instameter2/" + R.raw.message_sound));
    	}
        // Auto-cancel dismisses the notification once it is tapped.
        mBuilder.setAutoCancel(true);
        mBuilder.setVibrate(new long[]{1000});
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
