/*
 * Receives the alarm broadcasts and notification-dismiss broadcasts and hands each one to
 * s3eNotificationslocalService as a start-service intent. For StartNotification it copies the
 * title, the text and the ID string; for DeleteNotification it passes only the message type.
 */
package com.lornevo.extensions.s3eNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class s3eNotificationsLocalBroadcastReceiver extends BroadcastReceiver {
	
	private static String TAG = "s3eNotificationsLocalBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();	
    	String messageType = extras.getString("messageType");
    	// A broadcast without a messageType is dropped without starting the service.
    	if(messageType == null) {
        	return;
    	}
    	
		Intent service_intent = new Intent(context, s3eNotificationslocalService.class);
    	
    	if(messageType.equals("StartNotification")) {
        	Log.d(TAG, "receive StartNotification event");

    		String contentTitle = extras.getString("contentTitle");
    		String contentText = extras.getString("contentText");
    		// The ID stays a string; the service parses it with Integer.parseInt.
    		String contentNotificID = extras.getString("contentNotificID");
			
    		service_intent.putExtra("messageType", "StartNotification");
            service_intent.putExtra("contentTitle", contentTitle);
            service_intent.putExtra("contentText", contentText);
            service_intent.putExtra("contentNotificID", contentNotificID);
    	}
    	
    	else if(messageType.equals("DeleteNotification")) {
        	Log.d(TAG, "receive DeleteNotification event");
        	
        	service_intent.putExtra("messageType", "DeleteNotification");
    	}

		// Any other message type still starts the service, with no extras set.
		context.startService(service_intent);
    }
}
