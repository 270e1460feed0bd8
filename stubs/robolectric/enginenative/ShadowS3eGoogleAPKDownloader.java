/*
 * Stand-in for the engine's native side of com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader:
 * records each native call.
 */
package enginenative;

import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(s3eGoogleAPKDownloader.class)
public class ShadowS3eGoogleAPKDownloader
{
    @Implementation
    protected static void native_onResponseCallback(int response)
    {
        NativeCalls.record("native_onResponseCallback", response);
    }

    @Implementation
    protected static void native_onDownloadUpdate(float progress)
    {
        NativeCalls.record("native_onDownloadUpdate", progress);
    }

    @Implementation
    protected static void native_onDownloadCompleteCallback(String fileName)
    {
        NativeCalls.record("native_onDownloadCompleteCallback", fileName);
    }
}
