/*
 * Schedules one-shot local notifications through AlarmManager and keeps a list of the scheduled
 * ones in a binary file in the app cache, so they survive restarts and can be erased later. The
 * constructor loads that list and drops entries whose time has passed. s3eNotificationsCreate
 * registers an alarm whose broadcast goes to s3eNotificationsLocalBroadcastReceiver and appends
 * the task. s3eNotificationsErase rebuilds the matching PendingIntent to cancel both the alarm and
 * any shown notification. Each change to the list is followed by a full rewrite of the file
 * through saveScheduledTasks.
 */
package com.lornevo.extensions.s3eNotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cytelor.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

class s3eNotifications {
    private static String TAG = "s3eNotifications";

    /**
     * Recurrence codes compared against the recurrence argument in s3eNotificationsCreate.
     */
    private static int RECURRENCE_NONE = 0;
    private static int RECURRENCE_DAY = 1;
    private static int RECURRENCE_WEEK = 2;
    private static int RECURRENCE_MONTH = 3;
    private static int RECURRENCE_YEAR = 4;

    /**
     * Values returned by s3eNotificationsGetLaunchNotification; this class never returns the
     * remote value.
     */
    private static int S3E_NOTIFICATIONS_LAUNCH_LOCAL = 1;
    private static int S3E_NOTIFICATIONS_LAUNCH_REMOTE = 2;
    private static int S3E_NOTIFICATIONS_LAUNCH_NONE = 3;

    /**
     * Result codes returned by s3eNotificationsErase.
     */
    private static int S3E_RESULT_SUCCESS = 0;
    private static int S3E_RESULT_ERROR = 1;

    /**
     * Cache file holding the scheduled list: an int version, an int count, then for each task a
     * UTF message, a UTF title, a long time in ms and an int notification ID.
     */
    private static String serializedSchaduledTasksFName = "scheduledNotTask.ser";
    /**
     * Version tag that saveScheduledTasks writes first; readScheduledTasks ignores a file starting
     * with any other int.
     */
    public final int CurFileVer = 1000000;

    private final File serializedSchaduledTasksPath;
    /**
     * In-memory scheduled tasks, rebuilt by readScheduledTasks in the constructor and written back
     * to the cache file after each change.
     */
    private ArrayList<ScheduledTask> scheduledTasks;

    /**
     * Order matters here: the path must be set before readScheduledTasks, and pruning then runs on
     * the list just read. Pruned tasks leave only the in-memory list; the file keeps them until
     * the next save.
     */
    public s3eNotifications() {
        // prepare to work with app cache
        serializedSchaduledTasksPath = new File(LoaderAPI.getActivity().getApplicationContext().getCacheDir(), serializedSchaduledTasksFName);

        // read saved notififcations
        readScheduledTasks();

        // remove all tasks with old timestamp
        clearOldScheduledTasks();

        // A tap opens the app without firing the notification's delete intent, so the shown list
        // is emptied here as a dismissal does.
        if (s3eNotificationsGetLaunchNotification() == S3E_NOTIFICATIONS_LAUNCH_LOCAL) {
            Context appContext = LoaderAPI.getActivity().getApplicationContext();
            // The service handles DeleteNotification by clearing its list of active notifications
            // and saving it.
            appContext.startService(new Intent(appContext, s3eNotificationslocalService.class).putExtra("messageType", "DeleteNotification"));
        }
    }

    /**
     * Returns LAUNCH_LOCAL when the activity's current intent carries messageType
     * StartNotification, which is the extra the service puts on a notification's content intent;
     * otherwise it returns LAUNCH_NONE.
     */
    public int s3eNotificationsGetLaunchNotification() {
    	Log.d(TAG, "s3eNotificationsGetLaunchNotification start");

    	if ("StartNotification".equals(LoaderAPI.getActivity().getIntent().getStringExtra("messageType")))
    		return S3E_NOTIFICATIONS_LAUNCH_LOCAL;
    	return S3E_NOTIFICATIONS_LAUNCH_NONE;
    }

    public int s3eNotificationsGetScheduleSize() {
    	Log.d(TAG, "s3eNotificationsGetScheduleSize start");

    	return scheduledTasks.size();
    }

    /**
     * timestamp is in seconds since the epoch. Nothing is scheduled on the checked manufacturer,
     * or when message is null, when timestamp is zero or negative, or when the time is already
     * past.
     */
    public void s3eNotificationsCreate(String title, String message, String tag, long timestamp, int recurrence) {
		// ScaleRatio turns seconds into ms; ScaleMod keeps the derived notification ID below 10^9,
		// which is inside int range.
		final int ScaleRatio = 1000;
		final int ScaleMod = 1000000000;
    	Log.d(TAG, "s3eNotificationsCreate start");

        // recurrence is ignored, alarms are always one-shot
        recurrence = RECURRENCE_NONE;

        // Devices reporting this manufacturer string get no local notifications at all.
        if (android.os.Build.MANUFACTURER.equals("Amazon")) {
            Log.d(TAG, "push notifications disabled on amazon devices, ignoring local notification");
            return;
        }

        if (message == null || timestamp <= 0) {
            Log.d(TAG, "cannot set local notification, not enough params");
            return;
        }

        Context appContext = LoaderAPI.getActivity().getApplicationContext();
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();

        timestamp = timestamp * ScaleRatio;  // convert seconds to ms
        Log.d(TAG, "timeStamp " + Long.toString(timestamp));
        Log.d(TAG, "current time " + Long.toString(calendar.getTimeInMillis()));

        // Only strictly past times are rejected; a time equal to now still gets scheduled.
        if (calendar.getTimeInMillis() > timestamp) {
            Log.d(TAG, "timestamp is older than current time");
            return;
        }

        Intent intent = new Intent(appContext, s3eNotificationsLocalBroadcastReceiver.class);

		if (title == null || message == null) {
            Log.d(TAG, "title == null || message == null");
            return;
		}

        // erase task with same title & message
        s3eNotificationsErase(title, message);

		// Example: 1700000123 s becomes 1700000123000 ms, and 1700000123000 % 1000000000 = 123000.
		// That value is both the PendingIntent request code and the notification ID, so two times
		// that are equal modulo 10^9 ms share one ID.
		int notificID = (int)(timestamp % ScaleMod);
        intent.putExtra("messageType", "StartNotification");
		intent.putExtra("contentTitle", title);
		intent.putExtra("contentText", message);
		intent.putExtra("contentNotificID", Integer.toString(notificID));


        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and target instead of making a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,
			notificID,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // recurrence was forced to RECURRENCE_NONE above, so the plain set branch is the one
        // taken.
        if (recurrence == RECURRENCE_DAY) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (recurrence == RECURRENCE_WEEK) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else if (recurrence == RECURRENCE_MONTH) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, 964130816L, pendingIntent);
        } else if (recurrence == RECURRENCE_YEAR) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, 1708667904L, pendingIntent);
    	} else {
            // RTC_WAKEUP uses wall-clock ms and wakes the device when the alarm is due.
            am.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
    	}

		Log.d(TAG, "Setting alarm with intent {title:" + title + ",message:"  + message + ", timeStamp:" + Long.toString(timestamp) + ", notificID:" + notificID + "}");

    	// The task keeps the ms time and the ID so that s3eNotificationsCancelTask can rebuild the
    	// same PendingIntent later.
    	ScheduledTask task = new ScheduledTask();
    	task.message = message;
    	task.title = title;
    	task.timeStamp = timestamp;
    	task.notificID = notificID;

    	scheduledTasks.add(task);

    	saveScheduledTasks();
    }

    /**
     * With a null title, cancels every stored task and all of the app's shown notifications and
     * returns success. Otherwise it removes each task matching both title and message, and returns
     * error if none matched. The list is saved in both cases.
     */
    public int s3eNotificationsErase(String title, String message) {
		int result = S3E_RESULT_ERROR;
    	Context appContext = LoaderAPI.getActivity().getApplicationContext();
    	AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
    	NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

    	if(appContext == null || am == null || nm == null) {
    		Log.d(TAG, "ERROR: appContext==null || am==null || nm==null");
    		return result;
    	}

    	Log.d(TAG, "s3eNotificationsErase start scheduledTasks = " + scheduledTasks.size());

    	if(title == null) {
    		Log.d(TAG, "notificationID == null, so clear all tasks and all notifications");
    		// no title given = cancel all notifications
    		if(scheduledTasks.size() > 0) {
    			// Removing from the front until the list is empty passes each task to the cancel
    			// helper exactly once.
    			while(scheduledTasks.size() > 0) {
    				s3eNotificationsCancelTask(appContext, am, nm, scheduledTasks.remove(0));
    			}

    			saveScheduledTasks();
    		}

			// Also clears shown notifications whose tasks are no longer in the list, such as ones
			// pruned as past.
			nm.cancelAll();

    		result = S3E_RESULT_SUCCESS;
    		return result;
    	}

        boolean found = false;
    	for(int i=0; i<scheduledTasks.size(); i++) {
    		if (scheduledTasks.get(i).title.equals(title) && scheduledTasks.get(i).message.equals(message)) {
    			found = true;
    			s3eNotificationsCancelTask(appContext, am, nm, scheduledTasks.remove(i));
    			// Steps back after a removal so the element shifted into slot i is still checked;
    			// every matching task is removed, not just the first.
    			i--;
    		}
    	}
    	saveScheduledTasks();
    	
    	if(!found) {
    		Log.d(TAG, "ERROR: task with title:" + title + " and message: " + message + " not found");
    		result = S3E_RESULT_ERROR;
                return result;
    	}
    	
        saveScheduledTasks();
		result = S3E_RESULT_SUCCESS;
		return result;
    }

    /**
     * The rebuilt intent targets the same receiver class and uses the task's ID as request code.
     * PendingIntent matching compares target and request code, not extras, so this yields the
     * scheduled alarm's PendingIntent for am.cancel. nm.cancel removes a notification already
     * shown under that ID.
     */
    private void s3eNotificationsCancelTask(Context appContext, AlarmManager am, NotificationManager nm, ScheduledTask task) {
        Intent i = new Intent(appContext, s3eNotificationsLocalBroadcastReceiver.class);
        i.putExtra("messageType", "StartNotification");
        i.putExtra("contentTitle", task.title);
        i.putExtra("contentText", task.message);
        i.putExtra("contentNotificID", Integer.toString(task.notificID));
        PendingIntent pi = PendingIntent.getBroadcast(appContext, task.notificID, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        nm.cancel(task.notificID);
        Log.d(TAG, "cancel task " + task.title + ", message " + task.message + ", notificID " + task.notificID);
    }

    /**
     * Only logs; no badge is set.
     */
    public void s3eNotificationsSetAppBadge(short count) {
    	Log.d(TAG, "s3eNotificationsSetAppBadge start");
    }

    /**
     * Writes the list once more at shutdown, which also stores the pruning done in the constructor
     * if nothing was saved since.
     */
    public void s3eNotificationsTerminate() {
    	saveScheduledTasks();
    }

    /**
     * One scheduled alarm as stored in the cache file; timeStamp is in ms.
     */
    private class ScheduledTask {
        public String message;
        public String title;
        public long timeStamp;
        public int notificID;
    }

    /**
     * Drops tasks whose time is before now, on the same ms clock that create compares against.
     * Example: with now at 2000 ms, a task at 1000 ms is removed and a task at exactly 2000 ms is
     * kept.
     */
    private void clearOldScheduledTasks() {
        long timeStamp = Calendar.getInstance().getTimeInMillis();
        int cleared_count = 0;

        for(int i=0; i<scheduledTasks.size(); i++) {
            ScheduledTask data = scheduledTasks.get(i);

            // stored timestamps are already in ms
            if(data.timeStamp < timeStamp) {
                scheduledTasks.remove(i);
                // Steps back so the next element, now shifted into slot i, is not skipped.
                i--;
                cleared_count++;
            }
        }

        if(cleared_count > 0) {
            Log.d(TAG, "clearOldScheduledTasks count = " + cleared_count);
        }
    }

    /**
     * Always starts from an empty list, so a missing file, an empty file or a wrong version leaves
     * no tasks. An IOException partway through keeps the tasks read before it.
     */
    private void readScheduledTasks() {
        Log.d(TAG, "readScheduledTasks start");

        scheduledTasks = new ArrayList<ScheduledTask>();

        try (DataInputStream dis = new DataInputStream(new FileInputStream(serializedSchaduledTasksPath))) {

            // An available() of zero is treated as an empty file.
            if(dis.available() > 0) {
                int version = dis.readInt();

                if(version != CurFileVer) {
                    // other file or other version, skip it
                    return;
                }


                int count = dis.readInt();

                for(int i = 0; i < count; ++i) {
                    ScheduledTask task = new ScheduledTask();

                    task.message = dis.readUTF();
                    task.title = dis.readUTF();
                    task.timeStamp = dis.readLong();
                    task.notificID = dis.readInt();

                    scheduledTasks.add(task);
                }
            } else {
                return;
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, "readScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
        } catch (IOException e) {
            Log.d(TAG, "readScheduledTasks IOException " + e.getMessage());
        }

		Log.d(TAG, "readScheduledTasks read from file count = " + scheduledTasks.size());
    }

    /**
     * Rewrites the whole file in the field order readScheduledTasks expects. Failures are only
     * logged, and the in-memory list stays as it is.
     */
    private void saveScheduledTasks() {
        Log.d(TAG, "saveScheduledTasks " + scheduledTasks.size());

		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(serializedSchaduledTasksPath))) {

            dos.writeInt(CurFileVer);

            dos.writeInt(scheduledTasks.size());

            for(int i=0; i<scheduledTasks.size(); ++i) {
                ScheduledTask task = scheduledTasks.get(i);

                dos.writeUTF(task.message);
                dos.writeUTF(task.title);
                dos.writeLong(task.timeStamp);
                dos.writeInt(task.notificID);
            }
		} catch (FileNotFoundException e) {
			Log.d(TAG, "saveScheduledTasks FileNotFoundException " + serializedSchaduledTasksPath.getPath());
		} catch (IOException e) {
			Log.d(TAG, "saveScheduledTasks IOException " + e.getMessage());
		}

		Log.d(TAG, "saveScheduledTasks count = " + scheduledTasks.size());
    }
}
