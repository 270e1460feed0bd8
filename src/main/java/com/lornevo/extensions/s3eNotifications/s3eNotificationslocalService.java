/*
 * Posts the notification when an alarm fires, and keeps a list of the notifications currently
 * stacked so later ones show a combined inbox view. handleMessage routes each start intent by
 * messageType. StartNotification reads the list from the cache file, adds the new message, posts
 * one notification and saves the list. DeleteNotification empties the list and saves it. The file
 * holds an int version, a UTF title and an int count, then a UTF title, a UTF message and an int
 * ID per entry.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.lornevo.viewer.R;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class s3eNotificationslocalService extends Service {
	
	private static String TAG = "s3eNotificationsLocalService";
	private static String serializedActiveNotificationsFName = "activeNotList.ser";
	/**
	 * Set from the drawable resource by registerResources on each start notification, before the
	 * builder uses it.
	 */
	private static int notificationIcon = 0;
	private static int NotifId = 1;
	
	private File serializedActiveNotificationsPath;
	/**
	 * In-memory copy of the file's list, reloaded on each start notification.
	 */
	private ArrayList<ActiveNotification> activeNotifications = new ArrayList<ActiveNotification>();
	/**
	 * File header record; its title is read from the file and written back, and this service
	 * otherwise only assigns it the empty string.
	 */
	private ActiveNotificationInfo activeNotificationInfo = new ActiveNotificationInfo();
	
    public final int CurFileVer = 1000000;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate () {
	}
	
	/**
	 * Logs whether the host activity exists, then handles the intent. START_STICKY asks the system
	 * to recreate the service after it is killed, and then it may be called with a null intent,
	 * which handleMessage rejects.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LoaderActivity act = LoaderAPI.getActivity();
		if(act != null)
		{
			Context context = act.getApplicationContext();
			if(context != null)
			{
				Log.d(TAG, "context not null");
			}
			else
			{
				Log.d(TAG, "context is null");
			}
		}
		else
		{
			Log.d(TAG, "activity is null");
		}

		handleMessage(this, intent);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	}

	private void registerResources(Context context) {
		notificationIcon = R.drawable.icon;
    }
	
    public void handleMessage(Context context, Intent intent){
		if(intent == null) {
			Log.d(TAG, "intent is null");
			return;
		}

		if(context == null) {
			Log.d(TAG, "context is null");
			return;
		}

		Bundle extras = intent.getExtras();
		if(extras == null) {
			Log.d(TAG, "extras are null");
			return;
		}
		String messageType = extras.getString("messageType");

		// The path is set on the first message; read and save return early while it is null.
		if (serializedActiveNotificationsPath == null) {
			serializedActiveNotificationsPath = new File(context.getCacheDir(), serializedActiveNotificationsFName);
		}

		if(messageType.equals("StartNotification")) {
			handleMessageStartNotification(context, intent);
		}

		else if(messageType.equals("DeleteNotification")) {
			handleMessageDeleteNotification(context, intent);
		}
	}

    /**
     * Any exception here, such as an unparsable ID or a missing Main class, is logged and skips
     * the remaining steps, so no notification is posted.
     */
    public void handleMessageStartNotification(Context context, Intent intent){
    	try {
			// parse and register default resources
			Log.d(TAG, "registering resources");
			registerResources(context);

			// get notification manager
			Log.d(TAG, "getting nm");
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// extract info
			Log.d(TAG, "getting extra params");

			CharSequence contentTitle = intent.getStringExtra("contentTitle");
			CharSequence contentText = intent.getStringExtra("contentText");
			int contentNotificID = Integer.parseInt(intent.getStringExtra("contentNotificID"));

			// Reloads so that entries from earlier alarms, possibly handled by an earlier service
			// instance, are included.
			readActiveNotifications();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(s3eNotificationslocalService.this)
			.setSmallIcon(notificationIcon);

			// Adds the entry unless its message text is already listed, so each distinct message
			// is counted once.
			pushNotificationToList(contentTitle.toString(), contentText.toString(), contentNotificID);

			// Example: with three stored messages, the title is the newest one, the text is "3 new
			// messages", and the expanded view shows each message on its own line.
			if(activeNotifications.size() == 1) {
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(contentText);
			}
			else {
				String summaryText = activeNotifications.size() + " new messages";

				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(summaryText);

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(contentTitle);
				inboxStyle.setSummaryText(summaryText);

				for(int i=0; i<activeNotifications.size(); i++)
					inboxStyle.addLine(activeNotifications.get(i).message);

				mBuilder.setGroup("messages");
				mBuilder.setGroupSummary(true);
				mBuilder.setStyle(inboxStyle);
			}

			saveActiveNotifications();

			// Creates an Intent for the Activity
			Log.d(TAG, "creating intent");
			// Opens the activity class named <package>.Main. The StartNotification extra is what
			// s3eNotifications checks to report a local launch.
			Intent notifyIntent = new Intent(context, Class.forName(context.getPackageName() + ".Main"));
			notifyIntent.putExtra("messageType", "StartNotification");

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(s3eNotificationslocalService.this);
			stackBuilder.addParentStack(Class.forName(context.getPackageName() + ".Main"));
			stackBuilder.addNextIntent(notifyIntent);

			Log.d(TAG, "getting penging intent");

			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);

			Intent delNotifyReceiverIntent = new Intent(context, s3eNotificationsLocalBroadcastReceiver.class);
			delNotifyReceiverIntent.putExtra("messageType", "DeleteNotification");
			// When the user dismisses the notification, this broadcast reaches the receiver as
			// DeleteNotification, and the list is emptied.
			PendingIntent delNotifyPendingIntent = PendingIntent.getBroadcast(context,
					contentNotificID,
					delNotifyReceiverIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setDeleteIntent(delNotifyPendingIntent);

			Notification notification = mBuilder.build();
			// FLAG_AUTO_CANCEL removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// send notification
			Log.d(TAG, "notifying " + contentNotificID);

			// Removing every shown notification first leaves only this combined one visible.
			notificationManager.cancelAll();
			notificationManager.notify(contentNotificID, notification);
			
			// The service stops itself only on this path; the delete path leaves it running.
			stopSelf();
		} catch (Exception e) {
			Log.e(TAG, "Error activating application:", e);
		}
    }
    
    /**
     * Clears without reading the file first; the save overwrites it with an empty list and the
     * current header title.
     */
    public void handleMessageDeleteNotification(Context context, Intent intent){
    	activeNotifications.clear();
    	saveActiveNotifications();
    }

	private class ActiveNotificationInfo {
		public String title = "";
		public int notifications = 0;
	}

	private class ActiveNotification {
    	public String title = "";
    	public String message = "";
		public int notificID = 0;
	}

    /**
     * Resets the header and the list before reading, so a wrong version or a missing file leaves
     * them empty. The count read from the file drives the loop, and an IOException midway keeps
     * the entries read so far.
     */
    private void readActiveNotifications() {
        if(serializedActiveNotificationsPath == null) return;

        Log.d(TAG, "readActiveNotifications start");

        activeNotificationInfo.notifications = 0;
        activeNotificationInfo.title = "";
        activeNotifications.clear();

        try (DataInputStream dis = new DataInputStream(new FileInputStream(serializedActiveNotificationsPath))) {

            if(dis.available() > 0) {
                int version = dis.readInt();

                if(version != CurFileVer) {
                    // other file or other version, skip it
                    return;
                }

                activeNotificationInfo = new ActiveNotificationInfo();

                activeNotificationInfo.title = dis.readUTF();
                activeNotificationInfo.notifications = dis.readInt();

                for(int i = 0; i < activeNotificationInfo.notifications; ++i) {
                	ActiveNotification curNot = new ActiveNotification();

                	curNot.title = dis.readUTF();
                	curNot.message = dis.readUTF();
					curNot.notificID = dis.readInt();

					activeNotifications.add(curNot);
                }
            } else {
                return;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "readActiveNotifications FileNotFoundException " + serializedActiveNotificationsPath.getPath());
        } catch (IOException e) {
            Log.d(TAG, "readActiveNotifications IOException " + e.getMessage());
        }

        Log.d(TAG, "readActiveNotifications read from file count = " + activeNotifications.size());
    }

    /**
     * Writes the list's size as the count, not the header's notifications field.
     */
    private void saveActiveNotifications() {
        if(serializedActiveNotificationsPath == null) return;

        Log.d(TAG, "readActiveNotifications start");

        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(serializedActiveNotificationsPath))) {

            dos.writeInt(CurFileVer);

            dos.writeUTF(activeNotificationInfo.title);
            dos.writeInt(activeNotifications.size());

            for(int i=0; i<activeNotifications.size(); ++i) {
            	ActiveNotification curNot = activeNotifications.get(i);
            	
            	dos.writeUTF(curNot.title);
                dos.writeUTF(curNot.message);
                dos.writeInt(curNot.notificID);
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "saveActiveNotifications FileNotFoundException " + serializedActiveNotificationsPath.getPath());
        } catch (IOException e) {
            Log.d(TAG, "saveActiveNotifications IOException " + e.getMessage());
        }

        Log.d(TAG, "saveActiveNotifications count = " + activeNotifications.size());
    }

    /**
     * Entries are matched by message text only; an entry whose text is already listed is not
     * added, even with a new title or ID.
     */
    private void pushNotificationToList(String contentTitle, String contentText, int contentNotificID) {
    	boolean found = false;
		for(int i=0; i<activeNotifications.size(); i++) {
			if(activeNotifications.get(i).message.equals(contentText)) {
				found = true;
				break;
			}
		}
		
		if(!found) {
			ActiveNotification mact = new ActiveNotification();
			mact.title = contentTitle;
			mact.message = contentText;
			mact.notificID = contentNotificID;
			
			activeNotifications.add(mact);
		}
    }
}
