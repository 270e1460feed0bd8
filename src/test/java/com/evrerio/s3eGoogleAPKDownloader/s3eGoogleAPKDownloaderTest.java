/*
 * Robolectric tests of the expansion-file downloader bridge. launch builds the activity,
 * optionally making svc bindable so the downloader client connects, and takes the bridge's static
 * instance. obb writes an expansion file of an exact size to shared storage, and args lists
 * element 0 of each native callback record. The tests check that a present file is reported at
 * once and that a missing one starts the service. They also check how state, progress and alarm
 * events reach native.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.lornevo.nightinopera.Main;

import enginenative.NativeCalls;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class s3eGoogleAPKDownloaderTest
{
    private static final String PKG = "com.lornevo.nightinopera";
    private final Application app = RuntimeEnvironment.getApplication();
    private s3eGoogleAPKDownloaderService svc;
    private s3eGoogleAPKDownloader d;

    @Before
    public void setUp()
    {
        NativeCalls.clear();
        // A fresh service is created for each test, after the native record is cleared.
        svc = Robolectric.buildService(s3eGoogleAPKDownloaderService.class).create().get();
    }

    /** Launches Main; if bound, its downloader client connects to svc. */
    private void launch(boolean bound)
    {
        if (bound)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, svc.getClass()), new ComponentName(app, svc.getClass()), svc.onBind(null));
        Robolectric.buildActivity(Main.class).setup();
        idleMainLooper();
        // Dropping the services started during launch leaves nextStarted() seeing only those the
        // test starts.
        shadowOf(app).clearStartedServices(); // the client's binding
        d = s3eGoogleAPKDownloader.m_Activity;
    }

    /** Puts main.<version>.<package>.obb of that size on shared storage. */
    private String obb(int version, int size) throws Exception
    {
        // The path takes the form Android/obb/<package>/main.<version>.<package>.obb; for example,
        // version 7 gives main.7.<package>.obb.
        File f = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + PKG + "/main." + version + "." + PKG + ".obb");
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw"))
        {
            // Only the name and the length matter to the check. A length of 99 against an expected
            // 100 counts as missing.
            r.setLength(size);
        }
        return f.getPath();
    }

    private static List<Object> args(String name)
    {
        List<Object> l = new ArrayList<>();
        for (Object[] a : NativeCalls.of(name))
            l.add(a[0]);
        return l;
    }

    private Intent nextStarted()
    {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void filePresentIsReportedAtOnce() throws Exception
    {
        launch(false);
        String path = obb(7, 100);
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        // A file of the right version and size is reported at once with its path, and no service
        // is started.
        assertEquals(List.of(path), args("native_onDownloadCompleteCallback"));
        assertNull(nextStarted());
    }

    @Test
    public void fileMissingStartsServiceAndRefusalReachesNative() throws Exception
    {
        launch(true);
        obb(7, 99); // of another size: missing
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        Intent started = nextStarted();
        assertEquals(svc.getClass().getName(), started.getComponent().getClassName());
        // onStartCommand is run by hand. The service's response reaches native as 1 with no
        // completion, and its notification's content intent reopens the activity.
        svc.onStartCommand(started, 0, 1);
        idleMainLooper();
        assertEquals(List.of(1), args("native_onResponseCallback"));
        assertTrue(args("native_onDownloadCompleteCallback").isEmpty());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent back = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void cancelPausesAndNextInitializeResumes()
    {
        launch(true);
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        Intent started = nextStarted();
        d.s3eGoogleAPKDownloaderCancelDownload();
        idleMainLooper();
        svc.onStartCommand(started, 0, 1);
        idleMainLooper();
        // Cancelling after connection pauses the download, so running the service reports nothing.
        assertTrue(args("native_onResponseCallback").isEmpty());
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        idleMainLooper();
        assertNull(nextStarted());
        // The next initialize starts no service and resumes the paused download instead, which
        // then reports response 1.
        assertEquals(List.of(1), args("native_onResponseCallback"));
    }

    @Test
    public void cancelBeforeConnectionDoesNotPause()
    {
        launch(false);
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        d.s3eGoogleAPKDownloaderCancelDownload();
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        assertNotNull(nextStarted());
        // Without a connection, cancel cannot pause, so both initializes start the service and two
        // intents are queued.
        assertNotNull(nextStarted());
    }

    @Test
    public void statesAndProgressReachNativeMapped()
    {
        launch(false);
        for (int s : new int[] {STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, STATE_PAUSED_SDCARD_UNAVAILABLE,
                STATE_FAILED_SDCARD_FULL, STATE_FAILED, STATE_FAILED_UNLICENSED, STATE_FAILED_FETCHING_URL,
                STATE_DOWNLOADING, STATE_PAUSED_BY_REQUEST, STATE_FAILED_CANCELED, 99})
            d.onDownloadStateChanged(s);
        // The first six states map to 2, 3, 4, 1, 1 and 1. Of the last four, including the unknown
        // 99, only one reports, adding another 1.
        assertEquals(List.of(2, 3, 4, 1, 1, 1, 1), args("native_onResponseCallback"));
        d.onDownloadProgress(new DownloadProgressInfo(400, 100, 0, 0));
        d.onDownloadProgress(new DownloadProgressInfo(400, 400, 0, 0));
        // Progress is the second constructor argument over the first: 100/400 gives 0.25 and
        // 400/400 gives 1.
        assertEquals(List.of(0.25f, 1f), args("native_onDownloadUpdate"));
    }

    @Test
    public void completedIsCheckedOnDiskAndReportedOnce() throws Exception
    {
        launch(false);
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        d.onDownloadStateChanged(STATE_COMPLETED);
        // COMPLETED with no file on disk is reported as response 1, not as completion.
        assertEquals(List.of(1), args("native_onResponseCallback"));
        String path = obb(7, 100);
        d.onDownloadStateChanged(STATE_COMPLETED);
        d.onDownloadStateChanged(STATE_COMPLETED);
        // Once the file exists, two more COMPLETED states give a single completion callback.
        assertEquals(List.of(path), args("native_onDownloadCompleteCallback"));
    }

    @Test
    public void alarmRestartsServiceWhileDownloadRequired() throws Exception
    {
        launch(false);
        d.s3eGoogleAPKDownloaderInitialize(7, 100);
        svc.onStartCommand(nextStarted(), 0, 1);
        idleMainLooper();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(s3eGoogleAPKDownloaderAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        s3eGoogleAPKDownloaderAlarmReceiver r = new s3eGoogleAPKDownloaderAlarmReceiver();
        r.onReceive(app, alarm);
        // Running the service schedules an alarm aimed at the receiver. While the file is still
        // missing, the alarm starts the service again.
        assertEquals(svc.getClass().getName(), nextStarted().getComponent().getClassName());
        obb(1, 5); // the installed version's file: no download required
        r.onReceive(app, alarm);
        // The receiver checks the disk on each alarm, so once the file is present it starts
        // nothing.
        assertNull(nextStarted());
    }
}
