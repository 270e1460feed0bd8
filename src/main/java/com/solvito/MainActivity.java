/*
 * Main activity on top of LoaderActivity. It shows a splash view until load step 4 completes,
 * passes each lifecycle, result and back event to an ActivityListenerManager, and reports window
 * focus changes to native code. It also offers public methods for a license check through the
 * licensing library, a DRM check through LorriviaDrm, and Fortumo purchases that run in
 * MyFortumoActivivy and come back as native fortumoPaymentResult calls. A small nativeState
 * machine orders finish() against viewerNativeRegister, so a finish requested before registration
 * still reaches finishNative once registration arrives. A static m_Activity reference lets
 * MyFortumoActivivy reach the running instance.
 */
package com.solvito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lornevo.viewer.ActivityListenerManager;
import com.lornevo.viewer.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;
import com.lorrivia.host.drm.LorriviaDrm;

public class MainActivity extends LoaderActivity
{
    static final int RC_REQUEST = 10001;
    /**
     * Set in onCreate to the newest instance and returned by GetMainActivity; it is null until the
     * first onCreate runs.
     */
    private static MainActivity m_Activity = null;
    private ActivityListenerManager mListenerManager = null;

    /**
     * Splash view inflated in onCreate and removed by loadStepCompleted(4).
     */
    public View customSplashScreenView = null;
    public RelativeLayout splashScreenLayout = null;

    // Reports license check results to native code
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        /**
         * An allowed license reaches native code as licenseResult(0, 1), and dontAllow sends
         * licenseResult(1, 1); both skip the call once the activity is finishing.
         */
        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            licenseResult(0, 1);
        }

        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            licenseResult(1, 1);
        }

        @Override
        public void applicationError(int errorCode)
        {
            if (isFinishing()) {
                return;
            }
        }
    }

    private static final String TAG = "Abs_MainActivity";
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private String mPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        Log.d(TAG, "onCreate");
        m_Activity = this;

        Log.d(TAG, "showSplashScreen");

        // m_TopLevel comes from LoaderActivity and is read only after super.onCreate has run.
        splashScreenLayout = m_TopLevel;
        customSplashScreenView = getLayoutInflater().inflate(R.layout.splash_screen, null);
        splashScreenLayout.addView(customSplashScreenView);

        // Must be created here, because every later lifecycle callback dereferences
        // mListenerManager.
        mListenerManager = new ActivityListenerManager(this);        

        mListenerManager.onActivityCreate(savedInstanceState);

        // Only on API 19 and up: when the system bars become visible, meaning the flags are
        // exactly SYSTEM_UI_FLAG_VISIBLE (0), native code is told the window has focus, as
        // onWindowFocusChanged(true) would. Any other flag value triggers no call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            LoaderAPI.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    Log.d(TAG, "onSystemUiVisibilityChange " + visibility);
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        // A missing native method shows up as UnsatisfiedLinkError, which is an
                        // Error and not an Exception, so it needs its own catch.
                        try
                        {
                            native_viewer_onWindowFocusChanged(1);
                        }
                        catch (UnsatisfiedLinkError e)
                        {
                            Log.d(TAG, e.getMessage());
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
            });
        }
    }

    public static MainActivity GetMainActivity()
    {
        return m_Activity;
    }
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        mListenerManager.onActivityRestart();
    }

    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        mListenerManager.onActivityStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mListenerManager.onActivityResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        mListenerManager.onActivityPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        mListenerManager.onActivityWillStop();
        
        super.onStop();       
        mListenerManager.onActivityStop();
    }

    /**
     * Orders finish() against native registration: WAIT_FOR_REGISTER at start, WAIT_FOR_FINISH
     * when finish() comes first, REGISTERED after viewerNativeRegister, UNREGISTERED after
     * viewerNativeUnRegister.
     */
    private int nativeState = NATIVE_STATE_WAIT_FOR_REGISTER;
    private static final int NATIVE_STATE_WAIT_FOR_REGISTER = 0;
    private static final int NATIVE_STATE_WAIT_FOR_FINISH = 1;
    private static final int NATIVE_STATE_REGISTERED = 2;
    private static final int NATIVE_STATE_UNREGISTERED = 3;
    private static final int NATIVE_STATE_DESTROYED = 4;
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy start nativeState " + nativeState );

        // Only a registered native side is told to finish here; after viewerNativeUnRegister, or
        // before any registration, onDestroy skips finishNative.
        if ( nativeState == NATIVE_STATE_REGISTERED )
        {
            Log.d(TAG, "onDestroy finishNative");
            finishNative();
        }

        mListenerManager.onActivityWillDestroy();
        
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // mChecker exists only after checkLicense has run; its onDestroy lets the licensing
        // library release its service connection.
        if (mChecker != null) {
          mChecker.onDestroy();
        }
        
        mListenerManager.onActivityDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
        // Native code takes focus as an int: 1 when focused, 0 otherwise.
        int bFocus = 0;
        if ( hasFocus )
            bFocus = 1;
        try
        {
            native_viewer_onWindowFocusChanged(bFocus);
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.d(TAG, "No native handlers installed for native_viewer_onWindowFocusChanged");
            Log.d(TAG, e.getMessage());
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
    }

    native public void native_viewer_onWindowFocusChanged(int focusChanged);
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // A listener that claims the result suppresses both the base class handling and the
        // onActivityResult fan-out.
        if ( mListenerManager.handleActivityResult(requestCode, resultCode, data) )
        {
            Log.d(TAG, "onActivityResult handled by mListenerManager.");
        }
        else 
        {
            super.onActivityResult(requestCode, resultCode, data);
            mListenerManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed()"); 

        // Same claim rule as for results: true keeps the base class back action and the listener
        // fan-out from running.
        if ( mListenerManager.handleActivityBackPressed() )
        {
            Log.d(TAG, "onBackPressed handled by mListenerManager.");
        } 
        else 
        {
            super.onBackPressed();
            mListenerManager.onActivityBackPressed();
        }
    }

    //Fortumo
    static public native void fortumoPaymentResult(int resultCode, String productName); 
    static public native void fortumoPaymentStatusResponse(int resultCode, String productName);
    
    /**
     * Starts MyFortumoActivivy with the purchase data in intent extras and the consumable flag
     * true. The outcome comes back later through the onFortumoPayment* methods, not from this
     * call.
     */
    public void buyFortumoConsumable(String productName, String inAppServiceId, String serviceSecret, String displayString)
    {
        Log.e(TAG, "buyFortumoConsumable");
        Log.e(TAG, "productName = [" + productName + "]"); 
        Log.e(TAG, "serviceId = [" + inAppServiceId + "]"); 
        Log.e(TAG, "appSecret = [***]"); 
        Log.e(TAG, "displayString = [" + displayString + "]"); 

        Intent intent = new Intent(this, MyFortumoActivivy.class);

        intent.putExtra("productName", productName);
        intent.putExtra("serviceId", inAppServiceId);
        intent.putExtra("appSecret", serviceSecret);
        intent.putExtra("displayString", displayString);
        intent.putExtra("consumable", true);

        startActivity(intent);
    }

    /**
     * Same as buyFortumoConsumable, except that the consumable extra is false.
     */
    public void buyFortumoNonConsumable(String productName, String inAppServiceId, String serviceSecret, String displayString)
    {
        Log.e(TAG, "buyFortumoNonConsumable"); 
        Log.e(TAG, "productName = [" + productName + "]"); 
        Log.e(TAG, "serviceId = [" + inAppServiceId + "]"); 
        Log.e(TAG, "appSecret = [***]"); 
        Log.e(TAG, "displayString = [" + displayString + "]"); 

        Intent intent = new Intent(this, MyFortumoActivivy.class);

        intent.putExtra("productName", productName);
        intent.putExtra("serviceId", inAppServiceId);
        intent.putExtra("appSecret", serviceSecret);
        intent.putExtra("displayString", displayString);
        intent.putExtra("consumable", false);

        startActivity(intent);
    }
    
    /**
     * Returns at once; MyFortumoActivivy runs the status query on a new thread, and its answer
     * arrives through onFortumoPaymentStatusResponse on that thread.
     */
    public void getFortumoNonConsumablePaymentStatus(final String serviceId, final String serviceSecret, final String productName)
    {
       MyFortumoActivivy.getNonConsumablePaymentStatus(serviceId, serviceSecret, productName);
    }

    /**
     * Result codes sent to the native fortumoPaymentResult: 1 success, 0 failed, -1 canceled, -2
     * pending.
     */
    public void onFortumoPaymentCanceled(String productName)
    {
        Log.e(TAG, "onFortumoPaymentCanceled " + productName); 
        fortumoPaymentResult(-1, productName);
    }

    public void onFortumoPaymentSuccess(String productName)
    {
        Log.e(TAG, "onFortumoPaymentSuccess " + productName); 
        fortumoPaymentResult(1, productName);
    }

    public void onFortumoPaymentFailed(String productName)
    {
        Log.e(TAG, "onFortumoPaymentFailed " + productName); 
        fortumoPaymentResult(0, productName);
    }

    public void onFortumoPaymentPending(String productName)
    {
        Log.e(TAG, "onFortumoPaymentPending " + productName); 
        fortumoPaymentResult(-2, productName);
    }

    /**
     * Passes the library's status code to native code unchanged, on the worker thread that fetched
     * it.
     */
    public void onFortumoPaymentStatusResponse(int resultCode, String productName)
    {
        Log.e(TAG, "onFortumoPaymentStatusResponse " + productName); 
        fortumoPaymentStatusResponse(resultCode, productName);
    }

    // License check
    native public void licenseResult(int resultCode, int errorCode);
    
    private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0
    };
    
    public void checkLicense(String licenseKey)
    {   
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        
        mChecker = new LicenseChecker(
            this,
            new ServerManagedPolicy(
                this,
                new AESObfuscator(SALT, getPackageName(), deviceId)
            ), licenseKey);

        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void showError(String error)
    {
        showError(error, null);
    }

    /**
     * Modal error dialog. Pressing OK first opens storeIntent when one is given, then finishes
     * this activity, which passes through the nativeState logic in finish().
     */
    private void showError(String error, final Intent storeIntent)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setMessage("LorriviaException: " + error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (storeIntent != null)
                {
                    startActivity(storeIntent);
                }

                MainActivity.this.finish();
            }
        });

        builder.show();
    }
    /**
     * Runs LorriviaDrm.validateActivity through LoaderThread().runOnOSThread. A store-not-found
     * error shows a dialog whose OK opens the store intent, while any other LorriviaException
     * shows the plain error. In both cases pressing OK finishes the activity.
     */
    public void lorriviaDRMCheck()
    {
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    LorriviaDrm.validateActivity(LoaderAPI.getActivity());
                }
                catch (LorriviaDrm.LorriviaStoreNotFoundException e)
                {
                    Log.d(TAG, "LorriviaException: " + e);
                    MainActivity.this.showError(e.getErrorDescription(), e.getStoreIntent());

                    e.getThrowable().printStackTrace();
                }
                catch (LorriviaDrm.LorriviaException e)
                {
                    Log.d(TAG, "LorriviaException: " + e);
                    MainActivity.this.showError(e.getErrorDescription());

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When finish() was requested before registration, native code is told to finish now. Either
     * way the state becomes REGISTERED, so a later onDestroy calls finishNative as well.
     */
    public void viewerNativeRegister()
    {
        Log.d(TAG, "viewerNativeRegister nativeState " + nativeState );
        if (nativeState == NATIVE_STATE_WAIT_FOR_FINISH )
        {
            finishNative();
        }

        nativeState = NATIVE_STATE_REGISTERED;
    }

    /**
     * From here on, onDestroy no longer calls finishNative and isNative returns false.
     */
    public void viewerNativeUnRegister()
    {
        Log.d(TAG, "viewerNativeUnRegister nativeState " + nativeState );
        nativeState = NATIVE_STATE_UNREGISTERED;
    }

    @Override
    public void finish()
    {
        // A finish requested before native code registers waits for viewerNativeRegister.
        if (nativeState == NATIVE_STATE_WAIT_FOR_REGISTER)
        {
            nativeState = NATIVE_STATE_WAIT_FOR_FINISH;
        }
        // super.finish runs in every state; only the native notification is deferred.
        super.finish();
    }

    public boolean isNative()
    {
        return ( nativeState == NATIVE_STATE_REGISTERED );
    }

    native public void finishNative();
    
    public void loadStepCompleted(int loadStep)
    {
        // The splash screen is removed once load step 4 completes
        if ( loadStep == 4 && splashScreenLayout != null )
        {
            Log.d(TAG, "hideSplashScreen");
            // removeView on a view that is no longer a child leaves the layout unchanged, so a
            // repeated step 4 has no further effect.
            splashScreenLayout.removeView(customSplashScreenView);
        }
    }
}
