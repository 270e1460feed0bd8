/*
 * Bridges the Android expansion-file downloader library to native code. It checks whether the
 * expansion files listed in xAPKS exist with the expected size, starts or resumes the download
 * service when they don't, and reports outcomes through native callbacks. Native code calls
 * s3eGoogleAPKDownloaderInitialize with a version code and size, which overwrite the single xAPKS
 * entry before any check. The lifecycle hooks create the client stub on create, connect it on
 * start and disconnect it before stop; the service then drives onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress. Each native call goes through a wrapper that logs
 * and swallows UnsatisfiedLinkError, so the Java side keeps working when a native method isn't
 * linked.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.cytelor.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class s3eGoogleAPKDownloader extends ActivityListener implements IDownloaderClient {
	
	/**
	 * Static handle to the most recently started instance, assigned in onActivityStart; it stays
	 * null until the first start.
	 */
	public static s3eGoogleAPKDownloader m_Activity = null;
	private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloader";
	
	private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
	
    /**
     * Set only by s3eGoogleAPKDownloaderCancelDownload after a pause request, and read by
     * s3eGoogleAPKDownloaderInitialize to choose between resuming the paused download and starting
     * a new one.
     */
    private boolean mStatePaused = false;
    /**
     * Guards STATE_COMPLETED so completion callbacks fire at most once per initialization;
     * s3eGoogleAPKDownloaderInitialize clears it so a later download can report again.
     */
    private boolean mStateDownloaded = false;
    /**
     * Set by onActivityDestroy and polled after every buffer read in the validation loop; once
     * true, the background task stops and returns true.
     */
    private boolean mCancelValidation;
    
    private int mState;
    
	/**
	 * These values go unchanged to native_onResponseCallback, so the native side reads them as
	 * plain integers; several failure states share code 1.
	 */
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN = 1; 
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED = 2; 
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE = 3;  
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL = 4;
	
	/**
	 * Implemented in the native library; call them only through the run_ wrappers below, which
	 * catch the link error raised when no implementation is loaded.
	 */
	private static native void 	native_onResponseCallback(int response);
	private static native void 	native_onDownloadUpdate(float progress);
	private static native void 	native_onDownloadCompleteCallback(String fileName);
	
	/**
	 * Weight of the newest speed sample in an exponential moving average, so the estimate changes
	 * slowly; with an average of 100 bytes/ms and a sample of 300, the new average is 0.005*300 +
	 * 0.995*100 = 101.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	
	/**
	 * This is a little helper class that demonstrates simple testing of an
	 * Expansion APK file delivered by Market. You may not wish to hard-code
	 * things such as file lengths into your executable... and you may wish to
	 * turn this code off during application development. 
	 */
	private static class XAPKFile {
	    public boolean mIsMain;
	    public int mFileVersion;
	    public  long mFileSize;

	    XAPKFile(boolean isMain, int fileVersion, long fileSize) {
	        mIsMain = isMain;
	        mFileVersion = fileVersion;
	        mFileSize = fileSize;
	    }
	};
	
	/**
	 * Holds a single entry whose values s3eGoogleAPKDownloaderInitialize overwrites; every
	 * existence check, validation and completion loop walks this array, so its contents decide
	 * which files are reported.
	 */
	private static final XAPKFile[] xAPKS = {
	    new XAPKFile(
	        true, // true signifies a main file
	        1, // the version of the APK that the file was uploaded against
	        609024L // the length of the file in bytes
	        )
	};
		
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }
    
    /**
     * Logs instead of throwing when the native side has no implementation, so download state
     * handling carries on without a native listener.
     */
    private static void run_native_onResponseCallback(int response) {
    	try {
    		native_onResponseCallback(response);
    	} catch (java.lang.UnsatisfiedLinkError e) {
    		Log.d(LOG_TAG, "native method native_onResponseCallback not available");
    	}    		
    }
    
    private static void run_native_onDownloadUpdate(float progress) {
    	try {
    		native_onDownloadUpdate(progress);
    	} catch (java.lang.UnsatisfiedLinkError e) {
    		Log.d(LOG_TAG, "native method native_onDownloadUpdate not available");
    	}    		
    }
    
    private static void run_native_onDownloadCompleteCallback(String fileName) {
    	try {
    		native_onDownloadCompleteCallback(fileName);
    	} catch (java.lang.UnsatisfiedLinkError e) {
    		Log.d(LOG_TAG, "native method native_onDownloadCompleteCallback not available");
    	}    		
    }
    
	/**
	 * Checks that every Expansion APK file exists with the expected size.
	 */
	boolean expansionFilesDelivered() {
	    // Builds the expected expansion file name for each entry from its main flag and version,
	    // and returns false at the first file that is missing or has a different size; it returns
	    // true only when every entry matches.
	    for (XAPKFile xf : xAPKS) {
	        String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
	        if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
	            return false;
	    }
	    return true;
	}

	/**
	 * Go through each of the Expansion APK files and open each as a zip file.
	 * Calculate the CRC for each file and fail if any fail to match.
	 */
	void validateXAPKZipFiles() {
	    // Runs CRC validation off the UI thread; its result decides whether completion callbacks
	    // are sent, and a failure sends nothing to native code.
	    AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

	        @Override
	protected void onPreExecute() {
	            super.onPreExecute();	            
	            Log.d(LOG_TAG, "onPreExecute");
	        }

	        @Override
	protected Boolean doInBackground(Object... params) {
	            for (XAPKFile xf : xAPKS) {
	                String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, 
	                            xf.mFileVersion);
	                if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
	                    return false;
	                // Turns the bare expansion file name into the full path on storage, which
	                // ZipResourceFile needs in order to open the archive.
	                fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);

	                Log.d(LOG_TAG, "doInBackground " + fileName);
	                
	                ZipResourceFile zrf;
	                // 256 KiB buffer reused for every entry; each entry is read through it in
	                // chunks no larger than this.
	                byte[] buf = new byte[1024 * 256];
	                try {
	                    zrf = new ZipResourceFile(fileName);
	                    ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
	                    /**
	                     * First calculate the total compressed length
	                     */
	                    long totalCompressedLength = 0;
	                    // The summed compressed length of all entries is the progress total that
	                    // each published DownloadProgressInfo reports against.
	                    for (ZipResourceFile.ZipEntryRO entry : entries) {
	                        totalCompressedLength += entry.mCompressedLength;
	                    }
	                    float averageVerifySpeed = 0;
	                    long totalBytesRemaining = totalCompressedLength;
	                    /**
	                     * Then calculate a CRC for every file in the Zip file,
	                     * comparing it to what is stored in the Zip directory.
	                     * Note that for compressed Zip files we must extract
	                     * the contents to do this comparison.
	                     */
	                    for (ZipResourceFile.ZipEntryRO entry : entries) {
	                        // Entries whose stored CRC is -1 are skipped entirely and add nothing
	                        // to the progress.
	                        if (-1 != entry.mCRC32) {
	                            long length = entry.mUncompressedLength;
	                            CRC32 crc = new CRC32();
	                            DataInputStream dis = null;
	                            try {
	                                dis = new DataInputStream(
	                                        zrf.getInputStream(entry.mFileName));

	                                long startTime = SystemClock.uptimeMillis();
	                                while (length > 0) {
	                                    // Reads min(remaining, buffer size) bytes per pass; a
	                                    // 600,000-byte entry is read as 262,144, 262,144 and then
	                                    // 75,712 bytes.
	                                    int seek = (int) (length > buf.length ? buf.length
	                                            : length);
	                                    dis.readFully(buf, 0, seek);
	                                    crc.update(buf, 0, seek);
	                                    length -= seek;
	                                    long currentTime = SystemClock.uptimeMillis();
	                                    long timePassed = currentTime - startTime;
	                                    // A zero elapsed time would divide by zero in the speed
	                                    // sample, so chunks that finish within the same
	                                    // millisecond publish nothing and are not subtracted from
	                                    // totalBytesRemaining.
	                                    if (timePassed > 0) {
	                                        float currentSpeedSample = (float) seek / (float) timePassed;
	                                        if (0 != averageVerifySpeed) {
	                                            averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
	                                        } else {
	                                            averageVerifySpeed = currentSpeedSample;
	                                        }
	                                        totalBytesRemaining -= seek;
	                                        // The speed is in bytes per millisecond, so the
	                                        // remaining-time estimate is in milliseconds.
	                                        long timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
	                                        this.publishProgress(new DownloadProgressInfo(
	                                         totalCompressedLength,
	                                         totalCompressedLength
	                                                 - totalBytesRemaining,
	                                         timeRemaining, averageVerifySpeed));
	                                    }
	                                    // Resetting the start time makes each sample measure only
	                                    // the latest chunk rather than the whole entry.
	                                    startTime = currentTime;
	                                    // Cancelling returns true, so onPostExecute still treats
	                                    // the run as successful and sends completion callbacks.
	                                    if (mCancelValidation)
	                                        return true;
	                                }
	                                // A single mismatched entry fails the whole run; the archive
	                                // and entry names are logged to help locate it.
	                                if (crc.getValue() != entry.mCRC32) {
	                                    Log.e("LVLDL", "CRC does not match for entry: "
	                                            + entry.mFileName);
	                                    Log.e("LVLDL", "In file: " + entry.getZipFileName());
	                                    return false;
	                                }
	                            } finally {
	                                // The finally block closes the stream on every exit, including
	                                // the early cancel and mismatch returns.
	                                if (null != dis) {
	                                    dis.close();
	                                }
	                            }
	                        }
	                    }                    
	                } catch (IOException e) {
	                    // Any read or open failure counts as a failed validation, which sends no
	                    // callback.
	                    e.printStackTrace();
	                    return false;
	                }
	                
	            }
	            return true;
	        }

	        @Override
	        protected void onProgressUpdate(DownloadProgressInfo... values) {                
	            // Progress is only logged here and is not forwarded to native code.
	            Log.d(LOG_TAG, "onProgressUpdate mOverallTotal= " + values[0].mOverallTotal + " mOverallProgress=" + 
	                    values[0].mOverallProgress + " mTimeRemaining=" + values[0].mTimeRemaining + " mCurrentSpeed=" +
	                    values[0].mCurrentSpeed);
	            
	            super.onProgressUpdate(values);
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	            Log.d(LOG_TAG, "onPostExecute " + result);
	            
	            // Runs on the UI thread after doInBackground; on success each file's full saved
	            // path is passed to the native completion callback.
	            if (result)
	                for (XAPKFile xf : xAPKS) {
	                    String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, 
	                            xf.mFileVersion);
	                    String newFileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
	                    Log.d(LOG_TAG, "onPostExecute native_onDownloadCompleteCallback " + newFileName);
	                    run_native_onDownloadCompleteCallback(newFileName);
	                }
	            super.onPostExecute(result);
	        }

	    };
	    // Starts the background run; the argument is ignored by doInBackground.
	    validationTask.execute(new Object());
	}
	
	@Override
	public void onActivityCreate(Bundle arg0) {
		Log.d(LOG_TAG, "onActivityCreate");
		// The stub must exist before onActivityStart, because connect and onServiceConnected both
		// use it.
		initializeDownloadUI();
	}

	@Override
	public void onActivityStart() {
		Log.d(LOG_TAG, "onActivityStart");
		m_Activity = this;
        // Until onActivityCreate has created the stub there is nothing to connect, so the call is
        // skipped.
        if (null != mDownloaderClientStub) {
       		mDownloaderClientStub.connect(LoaderAPI.getActivity());
        }		  
	}
			
	@Override
	public void onActivityWillStop() {
		Log.d(LOG_TAG, "onActivityWillStop");
        if (null != mDownloaderClientStub) {
            try
            {
                // Disconnect failures are logged and ignored so stopping the activity never throws
                // from here.
                mDownloaderClientStub.disconnect(LoaderAPI.getActivity());
        	}
            catch(Exception e)
            {
    			Log.d(LOG_TAG, "mDownloaderClientStub.disconnect error " + e.getMessage());
            }
        }		
	}
	
	@Override
	public void onServiceConnected(Messenger m) {
		Log.d(LOG_TAG, "onServiceConnected");
		
	    // Wraps the service's messenger in a proxy, then hands the service this client's messenger
	    // so that state and progress updates reach this object.
	    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
	    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
		
	private void initializeDownloadUI() {
		Log.d(LOG_TAG, "initializeDownloadUI");		
	    // Binds this object as the IDownloaderClient for s3eGoogleAPKDownloaderService, the same
	    // service class used to start downloads.
	    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, s3eGoogleAPKDownloaderService.class);
	}
		
	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d(LOG_TAG, "onDownloadStateChanged newState = " + newState);
		
	    // Only some states reach native code: completion, Wi-Fi disabled, storage unavailable or
	    // full, and the failure states; the remaining states, including the other paused states
	    // and cancellation, are only logged.
	    setState(newState);
	    
	    switch (newState) {
        case IDownloaderClient.STATE_IDLE:
            // STATE_IDLE means the service is listening, so it's
            // safe to start making calls via mRemoteService.
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_IDLE:");
            break;
        case IDownloaderClient.STATE_CONNECTING:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_CONNECTING:");
            break;
        case IDownloaderClient.STATE_FETCHING_URL:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FETCHING_URL:");
            break;
        case IDownloaderClient.STATE_DOWNLOADING:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_DOWNLOADING:");
            break;
        
        case IDownloaderClient.STATE_COMPLETED: 	
        	Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED:");
            if (!mStateDownloaded)
            {
            	// Rechecks the files on disk instead of trusting the service's state, so a
            	// completed download with a missing or wrongly sized file is reported as an
            	// unknown error.
            	if (expansionFilesDelivered())
	            {
            		mStateDownloaded = true;
                	Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: expansionFilesDelivered");
	                // Passes each file's full saved path, not the bare name, to native code.
	                for (XAPKFile xf : xAPKS) {
	                    String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, 
	                            xf.mFileVersion);
	                    String newFileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
	                    Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: native_onDownloadCompleteCallback " + newFileName);
	                    run_native_onDownloadCompleteCallback(newFileName);
	                }
	            }
            	else
            	{
            		Log.d(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: !expansionFilesDelivered");
        	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
            	}
            }
            break;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:");
            break;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:");
    	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
            break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_BY_REQUEST:");
            break;
        case IDownloaderClient.STATE_PAUSED_ROAMING:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_ROAMING:");
            break;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:");
    	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE);
            break;
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_UNLICENSED:");
    	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
            break;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_FETCHING_URL:");
	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
            break;
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_SDCARD_FULL:");
            	run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL);
            break;
        case IDownloaderClient.STATE_FAILED_CANCELED:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED_CANCELED:");
            break;
        case IDownloaderClient.STATE_FAILED:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_FAILED:");
    	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
	        break;
        // Any state not listed above is reported to native code as an unknown error.
        default:
    		Log.d(LOG_TAG, "IDownloaderClient.STATE_UNKNOWN:");
    	        run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
	        break;
        
	    }
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
	    Log.d(LOG_TAG, "onDownloadProgress mOverallTotal= " + progress.mOverallTotal + " mOverallProgress=" + 
	            progress.mOverallProgress + " mTimeRemaining=" + progress.mTimeRemaining + " mCurrentSpeed=" +
	            progress.mCurrentSpeed);
	    
	    // The fraction of bytes done, from 0 to 1; 150,000 of 600,000 bytes gives 0.25.
	    float ratio = (float)progress.mOverallProgress / (float)progress.mOverallTotal;
        Log.d(LOG_TAG, "onDownloadProgress native_onDownloadUpdate " + ratio);
        run_native_onDownloadUpdate(ratio);
	}
	
	@Override
	public void onActivityDestroy() {
	    // Stops a running validation task at its next buffer read.
	    mCancelValidation = true;
        Log.d(LOG_TAG, "onActivityDestroy");				
	}

	/**
	 * Entry point for native code: it sets the expected file, then either reports an existing file
	 * right away, resumes a paused download, or asks the library to start the download service.
	 */
	public void s3eGoogleAPKDownloaderInitialize(int versionCode, int packSize) {
        Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize versionCode=" + versionCode + " packSize=" + packSize);

	    // Only the first entry is overwritten; packSize is an int widened to long, so sizes are
	    // limited to the int range.
	    xAPKS[0].mIsMain = true;
	    xAPKS[0].mFileVersion = versionCode;
	    xAPKS[0].mFileSize = packSize;
	    
        // Cleared so that a later STATE_COMPLETED sends completion callbacks again.
        mStateDownloaded = false;
        
	    if (!expansionFilesDelivered()) {
	        Log.d(LOG_TAG, "!expansionFilesDelivered()");

	    	if (mStatePaused)
	    	{
	    		mStatePaused = false; 
	            // Without a connected remote service the resume request is skipped, but the paused
	            // flag is still cleared, so the next call starts a fresh download.
	            if (null != mRemoteService) {
	                mRemoteService.requestContinueDownload();
	            }    	
	    	}
	    	else
	    	{
	            try {
	                Log.d(LOG_TAG, "Dowload 1");
	                // Copies the launching intent's action and categories so the notification
	                // reopens the activity the same way it was first launched.
	                Intent launchIntent = LoaderAPI.getActivity().getIntent();
	                Intent intentToLaunchThisActivityFromNotification =
	                   new Intent(LoaderAPI.getActivity(), LoaderAPI.getActivity().getClass());
	                // NEW_TASK allows starting from a notification outside an activity context;
	                // CLEAR_TOP reuses the existing instance instead of stacking another.
	                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

	                if (launchIntent.getCategories() != null) {
	                    for (String category : launchIntent.getCategories()) {
	                        intentToLaunchThisActivityFromNotification.addCategory(category);
	                    }
	                }
	                Log.d(LOG_TAG, "Dowload 2");

	                // Build PendingIntent used to open this activity from Notification
	                PendingIntent pendingIntent =
	                   PendingIntent.getActivity(LoaderAPI.getActivity(),
	                     0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
	                // Request to start the download
	                Log.d(LOG_TAG, "Dowload 3");
	                // Returns NO_DOWNLOAD_REQUIRED when nothing needs fetching; otherwise the
	                // service starts and reports later through onDownloadStateChanged once the
	                // stub is connected.
	                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(LoaderAPI.getActivity(),
	                        pendingIntent, s3eGoogleAPKDownloaderService.class);
	                Log.d(LOG_TAG, "Dowload 4");
	                if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
	                    // No DownloaderService is needed to be started.
	                    Log.d(LOG_TAG, "Dowload 5");
	                }
	            } catch (PackageManager.NameNotFoundException e) {
	                // This failure is only logged; native code gets no response callback.
	                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
	                e.printStackTrace();
	            }
	    	}
	    }
	    else
	    {
	        Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize: expansionFilesDelivered()");
            // Files that already exist with the right size are reported at once, without CRC
            // validation.
            for (XAPKFile xf : xAPKS) {
                String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, 
                        xf.mFileVersion);
                String newFileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
                Log.d(LOG_TAG, "s3eGoogleAPKDownloaderInitialize:  native_onDownloadCompleteCallback " + newFileName);
                run_native_onDownloadCompleteCallback(newFileName);
            }
	    }
	}
	
	/**
	 * Pauses rather than cancels, and only while the service is connected; the paused flag makes
	 * the next initialization resume instead of restarting.
	 */
	public void s3eGoogleAPKDownloaderCancelDownload() {
        if (null != mRemoteService) {
            Log.d(LOG_TAG, "s3eGoogleAPKDownloaderCancelDownload");
            mRemoteService.requestPauseDownload();
            mStatePaused = true;
        }  	
    }
}
