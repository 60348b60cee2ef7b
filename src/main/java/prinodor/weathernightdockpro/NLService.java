/*
 * Rebroadcasts selected posted notifications as an intent with action
 * "prinodor.weathernightdockpro.NOTIFICATION" and a "notification_event" extra. Call and SMS apps,
 * whose package names are read from preferences, count only when "smscall" is true. Two fixed
 * messaging packages are matched on every post.
 */
package prinodor.weathernightdockpro;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(18)
public class NLService extends NotificationListenerService {

	 @Override
	  public void onCreate() {
		 
	  }
	 

	 
	 @Override
	 public void onDestroy() {
	   
	  super.onDestroy();
	 }
	 
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// One intent serves every rule. If a package matches several rules, it is broadcast once
		// per rule, each time with the newest event value.
		Intent nofIntent = new Intent("prinodor.weathernightdockpro.NOTIFICATION");
		final SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sharedPreferences.getBoolean("smscall", false)) {
			// Without a stored app, the empty default matches no package name.
			if (sbn.getPackageName().equals(sharedPreferences.getString("callapp","")) ){
				nofIntent.putExtra("notification_event","calls");
		    	sendBroadcast(nofIntent);
		    }
			if (sbn.getPackageName().equals(sharedPreferences.getString("smsapp","")) ){
				nofIntent.putExtra("notification_event","sms");
		    	sendBroadcast(nofIntent);  
		    }
	    }
    	if (sbn.getPackageName().equals("com.viber.voip") ){
	    		nofIntent.putExtra("notification_event","viber");
		    	sendBroadcast(nofIntent);
	    }
	    if (sbn.getPackageName().equals("com.whatsapp") ){
		    	nofIntent.putExtra("notification_event","whatsapp");
		    	sendBroadcast(nofIntent);
	    }
	   
	   
	 }

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		
	}
}
