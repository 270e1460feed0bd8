/*
 * Stand-in for the engine's native side of com.solvito.MainActivity: records each native call.
 */
package enginenative;

import com.solvito.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    @Implementation
    protected void native_viewer_onWindowFocusChanged(int focusChanged)
    {
        NativeCalls.record("native_viewer_onWindowFocusChanged", focusChanged);
    }

    @Implementation
    protected static void fortumoPaymentResult(int resultCode, String productName)
    {
        NativeCalls.record("fortumoPaymentResult", resultCode, productName);
    }

    @Implementation
    protected static void fortumoPaymentStatusResponse(int resultCode, String productName)
    {
        NativeCalls.record("fortumoPaymentStatusResponse", resultCode, productName);
    }

    @Implementation
    protected void licenseResult(int resultCode, int errorCode)
    {
        NativeCalls.record("licenseResult", resultCode, errorCode);
    }

    @Implementation
    protected void finishNative()
    {
        NativeCalls.record("finishNative");
    }
}
