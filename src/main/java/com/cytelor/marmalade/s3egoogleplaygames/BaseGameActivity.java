package com.cytelor.marmalade.s3egoogleplaygames;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.cytelor.marmalade.LoaderAPI;
import com.lornevo.viewer.ActivityListener;

/**
 * Base of the Play Games listener. It owns a GameHelper for games, Plus and app state, connects
 * when the activity starts and disconnects when it stops. Sign-in is reported to the subclass
 * through onSignInSucceeded, onSignInFailed and onSignOut.
 */
public abstract class BaseGameActivity extends ActivityListener implements GameHelper.GameHelperListener
{
	/**
	 * Set by whoever opens a Games screen for a result. The activity stops behind that screen, and
	 * the next start does not connect: it sets sConnectRequared and leaves reconnecting to the
	 * screen's result.
	 */
	public static boolean sWaitingIntentResult = false;
	/**
	 * Set when a start skipped connecting. The subclass's onActivityResult clears it and
	 * reconnects through onActivityStart.
	 */
	public static boolean sConnectRequared = false;

	protected GameHelper mHelper;

	@Override
	public void onActivityCreate(Bundle savedInstanceState)
	{
		// The helper gets the loader's activity, not this listener.
		mHelper = new GameHelper(LoaderAPI.getActivity(), GameHelper.CLIENT_ALL);
		mHelper.setup(this);
	}

	@Override
	public void onActivityStart()
	{
		// The flag is used once: it is cleared here, and connecting waits until the subclass
		// reconnects.
		if (sWaitingIntentResult)
		{
			sWaitingIntentResult = false;
			sConnectRequared = true;
			return;
		}
		mHelper.onStart();
	}

	@Override
	public void onActivityStop()
	{
		// The client is disconnected on every stop, even after a start that skipped connecting.
		mHelper.onStop();
	}

	protected GoogleApiClient getClient()
	{
		return mHelper.getApiClient();
	}

	protected boolean isSignedIn()
	{
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn()
	{
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut()
	{
		mHelper.signOut();
	}
}
