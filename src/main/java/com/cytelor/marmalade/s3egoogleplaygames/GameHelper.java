package com.cytelor.marmalade.s3egoogleplaygames;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

/**
 * Builds and drives the GoogleApiClient for the requested clients (games, Plus, app state) and
 * reports sign-in to its listener. It connects on start unless the user signed out, and
 * disconnects on stop.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;
	public static final int CLIENT_APPSTATE = 0x04;
	/**
	 * The bits combine: 0x01 | 0x02 | 0x04 = 0x07, all three APIs.
	 */
	public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
		void onSignOut();
	}

	private static final String TAG = "GameHelper";

	private final Activity mActivity;
	private final int mRequestedClients;
	private GoogleApiClient mGoogleApiClient;
	private GameHelperListener mListener;
	private boolean mDebugLog = false;
	/**
	 * Cleared when the user signs out, so that later starts do not sign in again, and set again by
	 * a user-initiated sign-in.
	 */
	private boolean mConnectOnStart = true;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	/**
	 * setup must run before onStart, onStop and the sign-in calls, since they all use the client
	 * it builds.
	 */
	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		if ((mRequestedClients & CLIENT_PLUS) != 0)
			builder.addApi(Plus.API);
		if ((mRequestedClients & CLIENT_APPSTATE) != 0)
			builder.addApi(AppStateManager.API);
		// The client's connection callbacks come back to this helper, which passes them on to the
		// listener.
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public void onStart()
	{
		debugLog("onStart, connect on start: " + mConnectOnStart);
		if (mConnectOnStart)
			connect();
	}

	public void onStop()
	{
		debugLog("onStop, disconnecting");
		// The client is disconnected even when mConnectOnStart kept it from connecting.
		mGoogleApiClient.disconnect();
	}

	/** Signs in, or reports success at once when already signed in. */
	public void beginUserInitiatedSignIn()
	{
		// Set first, so that later starts connect again even when already signed in.
		mConnectOnStart = true;
		if (mGoogleApiClient.isConnected())
		{
			debugLog("beginUserInitiatedSignIn: already signed in");
			mListener.onSignInSucceeded();
			return;
		}
		connect();
	}

	public void signOut()
	{
		debugLog("signOut");
		mConnectOnStart = false;
		// Cleared before disconnecting, so the next onStart stays signed out.
		mGoogleApiClient.disconnect();
		mListener.onSignOut();
	}

	private void connect()
	{
		// Avoids a second connect while one is connected or under way.
		if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())
			return;
		debugLog("connecting");
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected: signed in");
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.w(TAG, "sign-in failed, error code " + result.getErrorCode());
		// The failure is only reported. The ConnectionResult is not resolved here, and no retry is
		// made.
		mListener.onSignInFailed();
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
			Log.d(TAG, message);
	}
}
