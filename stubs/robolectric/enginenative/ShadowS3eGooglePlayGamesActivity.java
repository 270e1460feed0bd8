/*
 * Stand-in for the engine's native side of the Play Games extension
 * (com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity): records each native call,
 * arrays of proxies as they are.
 */
package enginenative;

import com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(s3eGooglePlayGamesActivity.class)
public class ShadowS3eGooglePlayGamesActivity
{
    @Implementation
    protected static void native_INITIALIZATION(int operation, String stateKey)
    {
        NativeCalls.record("native_INITIALIZATION", operation, stateKey);
    }

    @Implementation
    protected static void native_CLOUD(int operation, int statusCode, int stateKey, String resolvedVersion, String localData, String serverData)
    {
        NativeCalls.record("native_CLOUD", operation, statusCode, stateKey, resolvedVersion, localData, serverData);
    }

    @Implementation
    protected static void native_PLAYERS(int operation, int statusCode, s3eGooglePlayGamesActivity.ProxyPlayer[] players)
    {
        NativeCalls.record("native_PLAYERS", operation, statusCode, players);
    }

    @Implementation
    protected static void native_REQUESTS(int operation, int statusCode, s3eGooglePlayGamesActivity.ProxyNativeRequest[] requests)
    {
        NativeCalls.record("native_REQUESTS", operation, statusCode, requests);
    }
}
