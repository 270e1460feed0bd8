/*
 * Tests local notification scheduling under Robolectric. Creating a task sets a wake-up alarm.
 * Firing the alarm's intent goes through a broadcast receiver, which starts a service that shows
 * or groups notifications. Tasks and the shown list are also kept in cache files, which some tests
 * write by hand to check how stored data is read back, dropped or ignored. Each test starts from a
 * launched Main with no started services recorded, and uses the shadow alarm and notification
 * managers to fire alarms and see what is on screen.
 */
package com.lornevo.extensions.s3eNotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lornevo.nightinopera.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import enginenative.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class s3eNotificationsTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stored task file. A new s3eNotifications reads it when built, so tests write it before
     * creating an instance, and terminate writes it back.
     */
    private final File tasks = new File(app.getCacheDir(), "scheduledNotTask.ser");
    /**
     * Trigger time in seconds, one hour from now, so the tasks are in the future; alarms carry it
     * as t * 1000 milliseconds.
     */
    private final long t = System.currentTimeMillis() / 1000 + 3600;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private s3eNotifications n;

    @Before
    public void setUp()
    {
        // Clears native calls recorded by earlier tests.
        NativeCalls.clear();
        Robolectric.buildActivity(Main.class).setup();
        // Launching Main may start services; clearing them makes getNextStartedService later
        // return the one the notification receiver starts.
        shadowOf(app).clearStartedServices();
        alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
        n = new s3eNotifications();
    }

    // sends the broadcast to the receiver and runs the service it starts
    private void send(PendingIntent pi) throws Exception
    {
        pi.send();
        // Lets the receiver handle the broadcast. Robolectric does not run a started service by
        // itself, so the next step builds it from the recorded intent.
        ShadowLooper.idleMainLooper();
        runStartedService();
    }

    private void runStartedService()
    {
        // Builds the service from the last started intent and calls onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(s3eNotificationslocalService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
    {
        send(alarm.operation);
        // fire requires exactly one notification on screen, so tests that fire several alarms in a
        // row check that each new notification takes the place of the last.
        assertEquals(1, shown.size());
        return shown.getAllNotifications().get(0);
    }

    private static void write(File f, Object... values) throws Exception
    {
        // Writes values in the stored files' binary layout: a String as modified UTF, a Long as
        // eight bytes, anything else cast to Integer as four bytes. A time must therefore be
        // passed as a Long (1000L, t * 1000), and any other type throws ClassCastException.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        for (Object v : values)
            if (v instanceof String) out.writeUTF((String)v);
            else if (v instanceof Long) out.writeLong((Long)v);
            else out.writeInt((Integer)v);
        out.close();
    }

    @Test
    public void createSetsOneShotAlarmWhoseNotificationOpensMain() throws Exception
    {
        n.s3eNotificationsCreate("T", "hello", "tag", t, 1);
        // A fresh instance already counts the task, so the schedule is not held per instance.
        assertEquals(1, new s3eNotifications().s3eNotificationsGetScheduleSize());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(t * 1000, alarm.triggerAtTime);
        // Interval 0 means a one-shot alarm, not a repeating one.
        assertEquals(0, alarm.interval);
        Notification note = fire(alarm);
        assertEquals("T", shadowOf(note).getContentTitle());
        assertEquals("hello", shadowOf(note).getContentText());
        // After the fire and before any tap, the launch value reads 3.
        assertEquals(3, n.s3eNotificationsGetLaunchNotification());
        note.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), tap.getComponent().getClassName());
        // Relaunching Main with the tap's intent is what makes a new instance report 1.
        Robolectric.buildActivity(Main.class, tap).setup();
        shadowOf(app).clearStartedServices();
        s3eNotifications launched = new s3eNotifications();
        assertEquals(1, launched.s3eNotificationsGetLaunchNotification());
        runStartedService(); // the tap empties the shown list
        launched.s3eNotificationsCreate("T", "again", "tag", t + 1, 0);
        // The shadow still holds the first alarm, which was only peeked at; this call discards it
        // so the next one fires the alarm at t + 1.
        alarms.getNextScheduledAlarm();
        assertEquals("again", shadowOf(fire(alarms.getNextScheduledAlarm())).getContentText());
    }

    @Test
    public void differentMessagesGroupAndDismissalEmptiesTheList() throws Exception
    {
        n.s3eNotificationsCreate("T", "a", null, t, 0);
        n.s3eNotificationsCreate("T", "b", null, t + 1, 0);
        n.s3eNotificationsCreate("U", "a", null, t + 2, 0);
        n.s3eNotificationsCreate("T", "c", null, t + 3, 0);
        fire(alarms.getNextScheduledAlarm());
        fire(alarms.getNextScheduledAlarm());
        Notification group = fire(alarms.getNextScheduledAlarm());
        // The third fire shows a summary in the messages group, with the texts a and b as its
        // lines.
        assertEquals("2 new messages", shadowOf(group).getContentText());
        assertEquals("messages", group.getGroup());
        assertEquals("[a, b]", Arrays.toString(group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // Dismissing the group runs its delete intent through the receiver and service, which
        // empties the list, so c later shows alone.
        send(group.deleteIntent);
        // A broadcast with an unlisted messageType also goes through the receiver and starts the
        // service; c still shows on its own afterwards.
        send(PendingIntent.getBroadcast(app, 0, new Intent(app, s3eNotificationsLocalBroadcastReceiver.class).putExtra("messageType", "Other"), 0));
        assertEquals("c", shadowOf(fire(alarms.getNextScheduledAlarm())).getContentText());
    }

    @Test
    public void eraseCancelsMatchingTasksAndSameTaskReplaces() throws Exception
    {
        n.s3eNotificationsCreate("T", "a", null, t, 0);
        n.s3eNotificationsCreate("T", "b", null, t + 1, 0);
        // Same title and text as the task before it: this replaces that task, keeping 2 tasks and
        // 2 alarms, with the later time t + 2.
        n.s3eNotificationsCreate("T", "b", null, t + 2, 0);
        assertEquals(2, n.s3eNotificationsGetScheduleSize());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The first erase of T/a returns 0; a second one, with nothing left to match, returns 1.
        assertEquals(0, n.s3eNotificationsErase("T", "a"));
        assertEquals(1, n.s3eNotificationsErase("T", "a"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals((t + 2) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fire(alarms.peekNextScheduledAlarm());
        // Null title and text match everything. Erasing cancels the alarm, clears the shown
        // notification and empties the schedule, and the summed sizes are 0 only if all three are.
        assertEquals(0, n.s3eNotificationsErase(null, null));
        assertEquals(0, alarms.getScheduledAlarms().size() + shown.size() + n.s3eNotificationsGetScheduleSize());
    }

    @Test
    public void nextStartDropsPassedTasksAndTerminateSavesTheRest() throws Exception
    {
        // Header 1000000 and count 2, then two tasks, each made of two strings, a time in
        // milliseconds and an int. "old" at 1000 ms is long past and is dropped on load; "new",
        // one hour ahead, is kept.
        write(tasks, 1000000, 2, "old", "T", 1000L, 7, "new", "T", t * 1000, 8);
        s3eNotifications next = new s3eNotifications();
        assertEquals(1, next.s3eNotificationsGetScheduleSize());
        next.s3eNotificationsTerminate();
        DataInputStream in = new DataInputStream(new FileInputStream(tasks));
        assertEquals(1000000, in.readInt());
        // Terminate rewrites the file with the same header and only the kept task.
        assertEquals(1, in.readInt());
        assertEquals("new", in.readUTF());
        in.close();
    }

    @Test
    public void createSetsNothingForPastTimeNullTextOrAmazon()
    {
        // t - 7200 is one hour in the past.
        n.s3eNotificationsCreate("T", "a", null, t - 7200, 0);
        n.s3eNotificationsCreate(null, "a", null, t, 0);
        n.s3eNotificationsCreate("T", null, null, t, 0);
        // Only the last create runs with the manufacturer set to Amazon.
        ShadowBuild.setManufacturer("Amazon");
        n.s3eNotificationsCreate("T", "a", null, t, 0);
        assertEquals(0, alarms.getScheduledAlarms().size() + n.s3eNotificationsGetScheduleSize());
    }

    @Test
    public void storedFileOfOtherVersionIsIgnoredTruncatedKeepsWhatWasRead() throws Exception
    {
        // A leading 5 instead of 1000000 makes the whole file be ignored.
        write(tasks, 5, 1, "a", "T", t * 1000, 1);
        assertEquals(0, new s3eNotifications().s3eNotificationsGetScheduleSize());
        // Count 3, but only one full task followed by a lone string before the end of the file;
        // the full task is kept.
        write(tasks, 1000000, 3, "a", "T", t * 1000, 1, "b");
        assertEquals(1, new s3eNotifications().s3eNotificationsGetScheduleSize());

        n.s3eNotificationsCreate("T", "a", null, t, 0);
        n.s3eNotificationsCreate("T", "b", null, t + 1, 0);
        File list = new File(app.getCacheDir(), "activeNotList.ser");
        // Shown-list file with header 5, which is ignored, so firing a shows a alone.
        write(list, 5, "", 1, "T", "x", 3);
        assertEquals("a", shadowOf(fire(alarms.getNextScheduledAlarm())).getContentText());
        // Valid header and count 3, with one entry (T, x, 3) and then a cut-off one. The list is
        // read from this file when b fires, so x takes the place of the stored a and the group
        // lists x and b.
        write(list, 1000000, "", 3, "T", "x", 3, "T");
        Notification group = fire(alarms.getNextScheduledAlarm());
        assertEquals("[x, b]", Arrays.toString(group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }
}
