/*
 * Connects native game code to the Google Play Games and Google+ client APIs from an activity
 * built on BaseGameActivity. Native code calls the public s3eGPG* methods. Most of them check the
 * GoogleApiClient, start an asynchronous call, and report the outcome through a safe_native_*
 * wrapper that forwards to a JNI native_* method. Results are copied into Proxy* holder objects
 * whose fields the native side reads. Several callbacks look the activity up again through the
 * static singleton set in onActivityCreate. Posting a request is a cycle over the shared post*
 * fields: take a snapshot of outbound requests, show the send UI, then on the activity result
 * reload and report only the new ones.
 */
package com.cytelor.marmalade.s3egoogleplaygames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.cytelor.marmalade.LoaderAPI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class s3eGooglePlayGamesActivity extends BaseGameActivity
{
	/**
	 * Status codes this class passes to native code on its own error and success paths; cloud
	 * callbacks instead forward the Google Play status code from the result when a load or update
	 * result is present.
	 */
	public static final int STATUS_COMPLETE = 0;
	public static final  int STATUS_ERROR = 1;

	private static final String TAG = "Abs_s3eGooglePlayGamesActivity";

	/**
	 * Replaced by every onActivityCreate, so it always points at the most recently created
	 * instance; asynchronous callbacks read it to reach that instance's client and fields instead
	 * of the instance that started the call.
	 */
	public static s3eGooglePlayGamesActivity singleton;
	public static s3eGooglePlayGamesActivity m_Activity = null;
	
	/**
	 * Returns null until some instance has run onActivityCreate, which callers handle the same way
	 * as a disconnected client.
	 */
	private static GoogleApiClient getSharedClient()
	{
		if (singleton != null)
			return singleton.getClient();
		return null;
	}

	//--------------------------------------------------------------------------------
	// initialization interface
	//--------------------------------------------------------------------------------
	public enum s3eGPGInitializationResultEnum
	{
		/**
		 * Only ordinals reach native code (INITIALIZING 0, SERVICE_CONNECTED 1, SERVICE_FAILED 2,
		 * SERVICE_YARRRR 3), so reordering or inserting constants changes the operation numbers
		 * the native side receives.
		 */
		INITIALIZING,
		SERVICE_CONNECTED,
		SERVICE_FAILED,
		SERVICE_YARRRR
	}

	/**
	 * The native method only resolves once a native library has registered its handlers; until
	 * then the call throws UnsatisfiedLinkError, which is logged and dropped, so that notification
	 * is lost rather than queued or retried.
	 */
	public void safe_native_INITIALIZATION(int operation, String stateKey)
	{
		try
		{
			native_INITIALIZATION(operation, stateKey);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_INITIALIZATION yet (this is expected as it is the main activity), Google Play reported: " + operation + " " + stateKey);
		}
	}

	public static native void native_INITIALIZATION(int operation, String stateKey);
	//--------------------------------------------------------------------------------
	// end of initialization interface
	//--------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------
	// cloud interface
	//--------------------------------------------------------------------------------
	public enum s3eGPGCloudResultEnum
	{
		/**
		 * Ordinal is the operation number sent to native_CLOUD: CLOUD_UPDATE 0, CLOUD_LOAD 1,
		 * CLOUD_CONFLICT 2, CLOUD_RESOLVE 3, CLOUD_DELETE 4.
		 */
		CLOUD_UPDATE,
		CLOUD_LOAD,
		CLOUD_CONFLICT,
		CLOUD_RESOLVE,
	   	CLOUD_DELETE
	}

	/**
	 * For update, load and resolve results, callers put the loaded bytes in the last argument,
	 * serverData, and leave localData null; only conflicts fill resolvedVersion and both data
	 * strings.
	 */
	public void safe_native_CLOUD(int operation, int statusCode, int stateKey, String resolvedVersion, String localData, String serverData)
	{
		try
		{
			native_CLOUD(operation, statusCode, stateKey, resolvedVersion, localData, serverData);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_CLOUD yet (this is expected as it is the main activity), Google Play reported: " + operation + " " + stateKey);
		}
	}

	public static native void native_CLOUD(int operation, int statusCode, int stateKey, String resolvedVersion, String localData, String serverData);
	//--------------------------------------------------------------------------------
	// end of cloud interface
	//--------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------
	// players interface
	//--------------------------------------------------------------------------------
	public enum s3eGPGPlayersResultEnum
	{
		/**
		 * Ordinal is the operation number sent to native_PLAYERS; both friends lookups report
		 * under PLAYERS_FRIENDS, so native code cannot tell them apart by operation.
		 */
		PLAYERS_ME,
		PLAYERS_FRIENDS
	}

	/**
	 * Plain holder read field by field by native code; any field whose source is missing keeps its
	 * Java default (null, 0 or false).
	 */
	public class ProxyPlayer
	{
		String playerId;
		String displayName;
		String iconImageUrl;
		String hiResImageUrl;
		int score;
		String data;
		boolean installed;

		/**
		 * Image URLs stay null when the player has none. The raw score is a long cast to int, so
		 * it wraps outside int range: a raw score of 3,000,000,000 arrives as -1,294,967,296. With
		 * a null lbs, score stays 0 and data null.
		 */
		public ProxyPlayer(Player player, LeaderboardScore lbs, boolean pinstalled)
		{
			if (player != null)
			{
				displayName = player.getDisplayName();
				playerId = player.getPlayerId();

				if (player.hasHiResImage())
					hiResImageUrl = player.getHiResImageUrl().toString();

				if (player.hasIconImage())
					iconImageUrl = player.getIconImageUri().toString();
			}
			if (lbs != null)
			{
				score = (int)lbs.getRawScore();
				data = lbs.getScoreTag();
			}
			installed = pinstalled;
		}

		/**
		 * Google+ people only fill the hi-res image slot, from the person's image URL;
		 * iconImageUrl, score and data keep their defaults.
		 */
		public ProxyPlayer(Person person, boolean pinstalled)
		{
			if (person != null)
			{
				displayName = person.getDisplayName();
				playerId = person.getId();

				if (person.hasImage() && person.getImage().hasUrl())
					hiResImageUrl = person.getImage().getUrl();
			}
			installed = pinstalled;
		}
	}

	/**
	 * players is null on every error path; on success it is an array that may be empty.
	 */
	public void safe_native_PLAYERS(int operation, int statusCode, ProxyPlayer[] players)
	{
		try
		{
			native_PLAYERS(operation, statusCode, players);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_PLAYERS yet (this is expected as it is the main activity), Google Play reported: " + operation + " " + statusCode);
		}
	}


	public static native void native_PLAYERS(int operation, int statusCode, ProxyPlayer[] players);
	//--------------------------------------------------------------------------------
	// end of players interface
	//--------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------
	// requests interface
	//--------------------------------------------------------------------------------
	public enum s3eGPGRequestsResultEnum
	{
		/**
		 * Ordinal is the operation number sent to native_REQUESTS: GET 0, POST 1, DELETE 2,
		 * RECEIVED 3, REMOVED 4.
		 */
		REQUESTS_GET,
		REQUESTS_POST,
		REQUESTS_DELETE,
		REQUESTS_RECEIVED,
		REQUESTS_REMOVED
	}

	/**
	 * Status and consumed flag are looked up on the request using the recipient's player ID; if
	 * either argument is null, all three fields keep their defaults.
	 */
	public class ProxyRecipient
	{
		String receiverId;
		int recipientStatus;
		boolean isConsumed;

		public ProxyRecipient(GameRequest request, Player player)
		{
			if (request != null && player != null)
			{
				receiverId = player.getPlayerId();
				recipientStatus = request.getRecipientStatus(receiverId);
				isConsumed = request.isConsumed(receiverId);
			}
		}
	}

	/**
	 * Copy of a GameRequest; recipients holds one ProxyRecipient per recipient, in the order the
	 * request lists them.
	 */
	public class ProxyRequest
	{
		String id;
		String senderId;
		String data;
		int type;
		long creationTimestamp;
		long expirationTimestamp;
		ProxyRecipient[] recipients;

		/**
		 * Used for removal notifications, where only the request ID is known; every other field
		 * keeps its default and recipients stays null.
		 */
		public ProxyRequest(String rid)
		{
			id = rid;
		}

		public ProxyRequest(GameRequest request)
		{
			if (request != null)
			{
				id = request.getRequestId();
				if (request.getSender() != null)
					senderId = request.getSender().getPlayerId();
				try
				{
					// Payload bytes are decoded as UTF-8; if that throws, data stays null and the
					// other fields are still filled.
					data = new String(request.getData(), "UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					Log.v(TAG, "ProxyRequest exception caught: " + e.getMessage());
				}
				type = request.getType();
				creationTimestamp = request.getCreationTimestamp();
				expirationTimestamp = request.getExpirationTimestamp();

				// When the request returns no recipient list, recipients stays null, which
				// safe_native_REQUESTS counts as one entry.
				List<Player> receipients = request.getRecipients();
				if (receipients != null)
				{
					recipients = new ProxyRecipient[receipients.size()];
					for (int i=0; i<receipients.size(); i++)
					{
						recipients[i] = new ProxyRecipient(request, receipients.get(i));
					}
				}
			}
		}
	}

	// one entry per request recipient, passed to the native side
	public class ProxyNativeRequest
	{
		String id;
		String senderId;
		String data;
		int type;
		long creationTimestamp;
		long expirationTimestamp;
		String receiverId;
		int recipientStatus;
		boolean isConsumed;

		/**
		 * pindex must be a valid index when recipients is non-null; with null recipients the index
		 * is ignored and receiverId stays null, recipientStatus 0 and isConsumed false.
		 */
		public ProxyNativeRequest(ProxyRequest request, int pindex)
		{
			if (request != null)
			{
				id = request.id;
				senderId = request.senderId;
				data = request.data;
				type = request.type;
				creationTimestamp = request.creationTimestamp;
				expirationTimestamp = request.expirationTimestamp;

				if (request.recipients != null && request.recipients[pindex] != null)
				{
					receiverId = request.recipients[pindex].receiverId;
					recipientStatus = request.recipients[pindex].recipientStatus;
					isConsumed = request.recipients[pindex].isConsumed;
				}
			}
		}
	}

	/**
	 * Turns each request and recipient pair into one flat ProxyNativeRequest, counting first so
	 * the array is sized exactly. Example: request A with 2 recipients and request B with null
	 * recipients gives 3 entries, (A,0), (A,1), (B,0). A request with an empty recipients array
	 * gives none. A null glRequests still sends a zero-length array, never null.
	 */
	public void safe_native_REQUESTS(int operation, int statusCode, ProxyRequest[] glRequests)
	{
		try
		{
		 	int total = 0;
			if (glRequests != null)
			{
				for (int i=0; i<glRequests.length; i++)
				{
					// a request without recipients (e.g. a removed one) still yields one entry
					total += glRequests[i].recipients != null ? glRequests[i].recipients.length : 1;
				}
			}

			ProxyNativeRequest[] nativeRequests = new ProxyNativeRequest[total];
			if (glRequests != null)
			{
				int nindex = 0;
				for (int i=0; i<glRequests.length; i++)
				{
					// With null recipients, index 0 is passed but the constructor skips the
					// recipient fields, so this entry carries only the request-level data.
					if (glRequests[i].recipients == null)
					{
						nativeRequests[nindex] = new ProxyNativeRequest(glRequests[i], 0);
						nindex++;
						continue;
					}
					for (int j=0; j<glRequests[i].recipients.length; j++)
					{
						nativeRequests[nindex] = new ProxyNativeRequest(glRequests[i], j);
						nindex++;
					}
				}
			}

			native_REQUESTS(operation, statusCode, nativeRequests);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_REQUESTS yet (this is expected as it is the main activity), Google Play reported: " + operation + " " + statusCode);
		}
	}


	public static native void native_REQUESTS(int operation, int statusCode, ProxyNativeRequest[] requests);
	//--------------------------------------------------------------------------------
	// end of requests interface
	//--------------------------------------------------------------------------------
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState)
	{
		// super runs first so the base activity is set up before this instance becomes the
		// singleton; debug logging is only turned on when the base class created mHelper.
		super.onActivityCreate(savedInstanceState);

		Log.d(TAG, "onActivityCreate");

		if (singleton != null)
		{
			Log.v(TAG, "com.cytelor.marmalade.s3egoogleplaygames.s3eGooglePlayGamesActivity created more than once, it's supposed to be a singleton from android-custom-activity");
		}
		// A later instance replaces an earlier one; callbacks started from the earlier one will
		// then use this instance's client and fields.
		singleton = this;

		// enable debug logs
		if (mHelper != null)
			mHelper.enableDebugLog(true);
	}

	@Override
	public void onActivityStart()
	{
		super.onActivityStart();
		Log.d(TAG, "onActivityStart");

		m_Activity = this;
	}

	@Override
	public void onActivityWillStop()
	{
		super.onActivityWillStop();
		Log.d(TAG, "onActivityStop");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The send-gift result is handled before the base class sees it. Every result code other
		// than 10007, including a cancelled dialog, counts as sent: postPrimary is cleared and
		// outbound requests are reloaded so that only new ones are reported.
		Log.d(TAG, "onActivityResult");

		if (requestCode == REQUEST_SEND_GIFT)
		{
			// 10007: sending the request failed
			if (resultCode == 10007)
			{
				s3eGPGPostRequestInternalSendError();
			}
			else
			{
				// Switches the shared reload callback from taking a snapshot and sending to
				// comparing with the snapshot and reporting.
				postPrimary = false;
				s3eGPGPostRequestGetRequestsInternal();
			}
		}
	
		super.onActivityResult(requestCode, resultCode, data);

		// One-shot base-class flag, cleared so later results do not trigger it again; for any
		// result code other than 10001 the base onActivityStart is run again, bypassing this
		// class's override.
		if (sConnectRequared)
		{
			sConnectRequared = false;
			if (resultCode != 10001)
			{
				super.onActivityStart();
			}
		}
	}

	
	@Override
	public void onSignInFailed()
	{
		// Native code only hears about the failure when both mHelper and a client exist; otherwise
		// the failure is only logged. The message is always the fixed text "Unknown error".
		Log.d(TAG, "onSignInFailed");

		if (mHelper != null)
		{
			GoogleApiClient client = getClient();
			if (client != null)
			{
				safe_native_INITIALIZATION(s3eGPGInitializationResultEnum.SERVICE_FAILED.ordinal(), "Unknown error");
			}
		}
	}
	
	@Override
	public void onSignInSucceeded()
	{
		// The request listener is registered before native code receives SERVICE_CONNECTED, and
		// again on every successful sign-in; without it, onRequestReceived and onRequestRemoved
		// never fire.
		Log.d(TAG, "onSignInSucceeded");
		
		GoogleApiClient client = getClient();
		if (client != null)
		{
			Log.d(TAG, "Request listener registered.");
			Games.Requests.registerRequestListener(client, mRequestListener);
		}
		else
		{
			Log.d(TAG, "ERROR: Request listener NOT registered: client == null");
		}
		
		if (mHelper != null)
		{
			if (client != null)
			{
				safe_native_INITIALIZATION(s3eGPGInitializationResultEnum.SERVICE_CONNECTED.ordinal(), null);
			}
		}
	}
	
	@Override
	public void onSignOut()
	{
		Log.v(TAG, "onSignOut called");
	}

	public s3eGooglePlayGamesActivity()
	{}
	
	// cached values
	public LeaderboardScoreBuffer scoresBuffer; // for getFriends

	// postRequest
	public boolean postPrimary;
	/**
	 * Pending post parameters kept between s3eGPGPostRequest and the send UI result. postRequests
	 * holds the outbound snapshot taken before sending. The SendError and SendComplete helpers
	 * clear data, description and snapshot, but postType and postUserIds keep their last values.
	 */
	public int postType;
	public String postData;
	public String postDescription;
	public String postUserIds;
	public ProxyRequest[] postRequests;
	
	/**
	 * Request codes for the UIs started here; onActivityResult only checks REQUEST_SEND_GIFT, so
	 * the other dialogs return without any native notification.
	 */
	private static int REQUEST_ACHIEVEMENTS = 11111;
	private static int REQUEST_LEADERBOARDS = 22222;
	private static int REQUEST_ALL_LEADERBOARDS = 33333;
	private static int REQUEST_SEND_GIFT = 44444;
	private static int REQUEST_SETTINGS = 55555;

	/**
	 * mEventIds maps event name to event ID and is filled by EventCallback. mEventNames is used as
	 * a set of names waiting to be logged (values are always empty). waitForIDs makes each
	 * instance start the events load at most once.
	 */
	public Map<String, String> mEventIds = new HashMap<String, String>();
	private Map<String, String> mEventNames = new HashMap<String, String>();
	private boolean waitForIDs = true;

	// availability

	public boolean s3eGPGInstalled()
	{
		// Uses the application context of the activity returned by LoaderAPI; any availability
		// code other than SUCCESS gives false.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LoaderAPI.getActivity().getApplicationContext());
		if (result == ConnectionResult.SUCCESS)
			return true;
		else
			return false;
	}

	// initialization 
	public int s3eGPGInitialize(boolean useQuests)
	{
		// Returns 0 at once; the sign-in outcome arrives later as native_INITIALIZATION from
		// onSignInSucceeded or onSignInFailed.
		Log.d(TAG, "s3eGPGInitialize");

		// always connect
		this.beginUserInitiatedSignIn();
		
		return 0;
	}
	
	public void s3eGPGDeInitialize()
	{
		// onSignOut only logs, so native code gets no callback confirming the sign-out.
		Log.v(TAG, "s3eGPGDeInitialize called");
		
		// (actual) sign out
		this.signOut();
	}
	
	public void s3eGPGRegisterCallback()
	{
		// Registration is handled on the native side; reaching this Java stub only produces a log
		// line.
		Log.v(TAG, "ERROR: s3eGPGRegisterCallback Java side code called - not supposed to get here");
	}
	
	public void s3eGPGUnRegisterCallback()
	{
		Log.v(TAG, "ERROR: s3eGPGUnRegisterCallback Java side code called - not supposed to get here");
	}
	
	
	// achievements
	
	public void s3eGPGUnlockAchievement(String achievementID)
	{
		// Nothing is reported back to native code; any exception thrown by the call is logged and
		// swallowed.
		Log.v(TAG, "s3eGPGUnlockAchievement called on " + achievementID);

		try
		{
			Games.Achievements.unlock(getClient(), achievementID);
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGShowLeaderboardUI exception caught: " + ex.getMessage());
		}
	}
	
	/**
	 * Increments the achievement by steps.
	 */
	public void s3eGPGUnlockIncrementalAchievement(String achievementID, int steps)
	{
		// Steps are added to the achievement's current progress; as with unlock, no result is
		// reported to native code.
		Log.v(TAG, "s3eGPGUnlockIncrementalAchievement called on " + achievementID + " with " + steps);
		
		try
		{			
			Games.Achievements.increment(getClient(), achievementID, steps);
		}
		catch (Exception ex)
		{
			Log.v(TAG, "s3eGPGUnlockIncrementalAchievement exception caught: " + ex.getMessage());
		}
	}
	
	public void s3eGPGShowAchievementsUI()
	{
		// The UI is started from the activity returned by LoaderAPI; the base-class flag
		// sWaitingIntentResult is set only if startActivityForResult returned without throwing.
		Log.v(TAG, "s3eGPGShowAchievementsUI called");
		
		try
		{
			LoaderAPI.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(getClient()), REQUEST_ACHIEVEMENTS);
			sWaitingIntentResult = true;
		}
		catch (Exception ex)
		{
			Log.v(TAG, "s3eGPGShowAchievementsUI exception caught: " + ex.getMessage());
		}
	}
	
	// leaderboards
	
	public void s3eGPGSubmitLeaderboardScore(String leaderboard, int score, String data)
	{
		// With non-null data the score is sent through submitScoreImmediate with data as the score
		// tag; otherwise through submitScore with no tag. Neither path reports back to native
		// code.
		Log.v(TAG, "s3eGPGSubmitLeaderboardScore called");

		try
		{
			if (data != null)
				Games.Leaderboards.submitScoreImmediate(getClient(), leaderboard, score, data);
			else
				Games.Leaderboards.submitScore(getClient(), leaderboard, score);
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGSubmitLeaderboardScore exception caught: " + ex.getMessage());
		}
	}
	
	/**
	 * Same pattern as the achievements UI; the leaderboard ID is passed through unchecked.
	 */
	public void s3eGPGShowLeaderboardUI(String leaderboard)
	{
		Log.v(TAG, "s3eGPGShowLeaderboardUI called");
		
		try
		{
			LoaderAPI.getActivity().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getClient(), leaderboard), REQUEST_LEADERBOARDS);
			sWaitingIntentResult = true;
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGShowLeaderboardUI exception caught: " + ex.getMessage());
		}
	}

	// player info
	
	public void s3eGPGGetMe(String leaderboard)
	{
		// Sends exactly one PLAYERS_ME report: a one-element array with the current player and
		// their score, or STATUS_ERROR with null. The callback reads the client again through the
		// singleton because the connection may have changed while the load was running.
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				// all-time span, social collection
				Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, leaderboard, 2, 1)
					.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
				{
					@Override
					public void onResult(Leaderboards.LoadPlayerScoreResult result)
					{
						if (singleton != null)
						{
							GoogleApiClient client = singleton.getClient();
							if (client != null && client.isConnected())
							{
								Player currentPlayer = Games.Players.getCurrentPlayer(client);
								if (currentPlayer != null)
								{
									ProxyPlayer[] ppa = new ProxyPlayer[1];
									// If the result carries no score, the ProxyPlayer keeps score
									// 0 and data null but still reports the player.
									ppa[0] = new ProxyPlayer(currentPlayer, result.getScore(), true);
									safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_ME.ordinal(), STATUS_COMPLETE, ppa);
									return;
								}
								else
								{
									Log.v(TAG, "s3eGPGGetMe can't get current player");
								}
							}
						}

						safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_ME.ordinal(), STATUS_ERROR, null);
					}
				});
				// Returning here means the error report below only runs when the load could not be
				// started.
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGGetMe exception caught: " + ex.getMessage());
			}
		}

		safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_ME.ordinal(), STATUS_ERROR, null);
	}
	
	/**
	 * Chains two loads, player-centred scores and then connected players, and merges them.
	 * Example: scores for me (100), A (50), B (30) and connected players A and C give an array of
	 * 5, filled as A, B from scores (me skipped) and C from players (A already present), trimmed
	 * to [A, B, C].
	 */
	public void s3eGPGGetFriends(String leaderboard)
	{
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			Log.d(TAG, "s3eGPGGetFriends (leaderboardID=" + leaderboard + ")");

			// Cleared before the load; the first callback stores the buffer on singleton so the
			// nested players callback can read it.
			scoresBuffer = null;

			try
			{
				// all-time span, social collection, up to 25 scores
				Games.Leaderboards.loadPlayerCenteredScores(client, leaderboard, 2, 1, 25)
					.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
					{
						@Override
						public void onResult(Leaderboards.LoadScoresResult result)
						{
							if (singleton != null)
							{
								Log.d(TAG, "s3eGPGGetFriends::loadPlayerCenteredScores->onResult");

								// Stored on singleton, which may be a newer instance than the one
								// that started the call.
								singleton.scoresBuffer = result.getScores();
								for (LeaderboardScore lbs : result.getScores())
								{
									Log.d(TAG, String.format("scoreholder name = %s, id = %s, score = %d", 
										lbs.getScoreHolder().getDisplayName(), 
										lbs.getScoreHolder().getPlayerId(), 
										lbs.getRawScore()));
								}
							}
							else
							{
								Log.d(TAG, "s3eGPGGetFriends::loadPlayerCenteredScores::ERROR singleton == null");
								safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
								return;
							}

							GoogleApiClient client = singleton.getClient();
							if (client != null && client.isConnected())
							{
								try
								{
									Games.Players.loadConnectedPlayers(client, true)
										.setResultCallback(new ResultCallback<Players.LoadPlayersResult>()
									{
										@Override
										public void onResult(Players.LoadPlayersResult result)
										{
											Log.d(TAG, "s3eGPGGetFriends::loadConnectedPlayers->onResult");

											Player currentPlayer = null;
											GoogleApiClient client = null;

											if (singleton != null)
											{
												client = singleton.getClient();
											}

											if (client != null && client.isConnected())
											{
												currentPlayer = Games.Players.getCurrentPlayer(client);
											}

											if (currentPlayer != null)
											{
												Log.d(TAG, "me.id=" + currentPlayer.getPlayerId());
											}
											else
											{
												Log.d(TAG, "ERROR not connected or no current player");
												safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
												return;
											}

											int total = 0;
											PlayerBuffer playerBuff = result.getPlayers();

											if (playerBuff != null)
											{
												total += playerBuff.getCount();
												Log.d(TAG, "players count=" + playerBuff.getCount());
											}
											else
											{
												Log.d(TAG, "players count=0");
											}

											if (singleton.scoresBuffer != null)
											{
												total += singleton.scoresBuffer.getCount();
												Log.d(TAG, "scores count=" + singleton.scoresBuffer.getCount());
											}
											else
											{
												Log.d(TAG, "scores count=0");
											}

											// total is an upper bound from both buffer counts;
											// skipped entries leave trailing nulls, which is why
											// the array is copied into pp2 below.
											ProxyPlayer pp[] = new ProxyPlayer[total];
											int index = 0;

											if (singleton != null && singleton.scoresBuffer != null)
											{
												for (int i = 0; i < singleton.scoresBuffer.getCount(); i++)
												{
													LeaderboardScore lbs = singleton.scoresBuffer.get(i);
													if (lbs != null && lbs.getScoreHolder() != null)
													{
														// The signed-in player's own score is left out of
														// the friends list.
														if (!currentPlayer.getPlayerId().equals(lbs.getScoreHolder().getPlayerId()))
														{
															pp[index] = new ProxyPlayer(lbs.getScoreHolder(), lbs, true);
															index++;
														}
													}
												}
											}

											if (playerBuff != null)
											{
												for (int i = 0; i < playerBuff.getCount(); i++)
												{
													// have stays true unless the connected player is
													// already a score holder, so friends with scores
													// appear once, with their score, before friends
													// without scores.
													boolean have = true;
													for (int j = 0; j < singleton.scoresBuffer.getCount(); j++)
													{
														LeaderboardScore lbs = singleton.scoresBuffer.get(j);
														if (lbs != null && lbs.getScoreHolder() != null)
														{
															if (playerBuff.get(i).getPlayerId().equals(lbs.getScoreHolder().getPlayerId()))
															{
																have = false;
																break;
															}
														}
													}
													if (have)
													{
														pp[index] = new ProxyPlayer(playerBuff.get(i), null, true);
														index++;
													}
												}
											}

											ProxyPlayer[] pp2 = new ProxyPlayer[index];
											for (int i = 0; i < index; i++)
											{
												pp2[i] = pp[i];
											}

											// Buffers are closed only after every ProxyPlayer has
											// copied its strings out of them.
											if (playerBuff != null)
												playerBuff.close();
											if (singleton.scoresBuffer != null)
												singleton.scoresBuffer.close();

											safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_COMPLETE, pp2);
										}
									});
									return;
								}
								catch (Exception ex)
								{
									Log.v(TAG, "s3eGPGGetFriends exception caught: " + ex.getMessage());
								}
							}
							else
							{
								Log.d(TAG, "s3eGPGGetFriends::loadPlayerCenteredScores::ERROR not connected");
							}

							safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
						}
					});
				return;
			}
			catch (Exception ex)
			{
				Log.v(TAG, "s3eGPGGetFriends exception caught: " + ex.getMessage());
			}
		}
		else
		{
			Log.d(TAG, "s3eGPGGetFriends::ERROR not connected");
		}

		safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
	}

	/**
	 * Collects every visible Google+ person across all pages, then removes those who are already
	 * connected. It reports at most count of them. A count of 0 or less gives an empty array.
	 */
	public void s3eGPGGetInvitableFriends(int count)
	{
		GoogleApiClient client = getSharedClient();
		if (client != null && client.isConnected())
		{
			Log.d(TAG, "s3eGPGGetInvitableFriends (limit=" + count + ")");

			try
			{
				// Both lists are final locals shared by the two callbacks and collect results
				// across pages; each call to this method gets its own fresh lists.
				final List<Person> connectedList = new ArrayList<Person>();
				final List<Person> visibleList = new ArrayList<Person>();

				final ResultCallback<People.LoadPeopleResult> loadConnected = new ResultCallback<People.LoadPeopleResult>()
				{
					@Override
					public void onResult(People.LoadPeopleResult peopleData)
					{
						Log.d(TAG, "s3eGPGGetInvitableFriends::loadConnected->onResult");

						// Only this one page of connected people is used; its nextPageToken is
						// logged but not followed.
						String nextPageToken = peopleData.getNextPageToken();
						PersonBuffer personBuffer = peopleData.getPersonBuffer();

						if (nextPageToken != null)
							Log.d(TAG, String.format("nextPageToken = %s", nextPageToken));

						if (personBuffer != null)
						{
							Log.d(TAG, String.format("connected count = %d", personBuffer.getCount()));
							for (Person p : personBuffer)
							{
								Log.d(TAG, String.format("connected name = %s, id = %s",
										p.getDisplayName(),
										p.getId()));
								connectedList.add(p);
							}
						}
						else
						{
							Log.d(TAG, "personBuffer == null");
						}

						List<Person> invitableList = new ArrayList<Person>();

						// Matching is by person ID against every connected entry; the inner loop
						// keeps scanning after a match.
						for (Person visible : visibleList)
						{
							boolean found = false;
							for (Person connected : connectedList)
							{
								if (visible.getId().equals(connected.getId()))
									found = true;
							}
							if (!found)
								invitableList.add(visible);
						}

						// Example: 10 invitable with count 3 gives 3, with count 20 gives 10, and
						// with count -2 gives 0; the first realCount entries in load order are
						// kept.
						int realCount = invitableList.size();
						if (realCount > count)
							realCount = Math.max(count, 0);

						ProxyPlayer[] players = new ProxyPlayer[realCount];

						Log.d(TAG, "invitableList.size = " + realCount);

						for (int i=0; i<realCount; i++)
						{
							// Built with installed false, unlike the friends list from
							// s3eGPGGetFriends, which always passes true.
							players[i] = new ProxyPlayer(invitableList.get(i), false);
						}

						safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_COMPLETE, players);
					}
				};

				final ResultCallback<People.LoadPeopleResult> loadVisible = new ResultCallback<People.LoadPeopleResult>()
				{
					@Override
					public void onResult(People.LoadPeopleResult peopleData)
					{
						Log.d(TAG, "s3eGPGGetInvitableFriends::loadVisible->onResult");

						String nextPageToken = peopleData.getNextPageToken();
						PersonBuffer personBuffer = peopleData.getPersonBuffer();

						if (nextPageToken != null)
							Log.d(TAG, String.format("nextPageToken = %s", nextPageToken));

						if (personBuffer != null)
						{
							Log.d(TAG, String.format("invitable count = %d", personBuffer.getCount()));
							for (Person p : personBuffer)
							{
								Log.d(TAG, String.format("invitable name = %s, id = %s",
										p.getDisplayName(),
										p.getId()));
								visibleList.add(p);
							}
						}
						else
						{
							Log.d(TAG, "personBuffer == null");
						}

						GoogleApiClient client = getSharedClient();
						if (client != null && client.isConnected())
						{
							// Passing this as the callback makes the same callback handle the next
							// page and append to visibleList; paging continues until the token is
							// null, and only then is the connected list loaded.
							if (nextPageToken != null)
							{
								Log.d(TAG, "Plus.PeopleApi.loadVisible");
								// order by best
								Plus.PeopleApi.loadVisible(client, 1, nextPageToken)
										.setResultCallback(this);
							}
							else
							{
								Log.d(TAG, "Plus.PeopleApi.loadConnected");
								Plus.PeopleApi.loadConnected(client)
										.setResultCallback(loadConnected);
							}
						}
						else
						{
							Log.d(TAG, "s3eGPGGetInvitableFriends::ERROR not connected");
							// Losing the connection in the middle of paging discards everyone
							// gathered so far and reports an error.
							safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
						}
					}
				};

				// order by best
				Plus.PeopleApi.loadVisible(client, 1, null)
						.setResultCallback(loadVisible);

				return;
			}
			catch (Exception ex)
			{
				Log.e(TAG, "s3eGPGGetInvitableFriends exception caught: " + ex.getMessage());
			}
		}
		else
		{
			Log.d(TAG, "s3eGPGGetInvitableFriends::ERROR not connected");
		}

		safe_native_PLAYERS(s3eGPGPlayersResultEnum.PLAYERS_FRIENDS.ordinal(), STATUS_ERROR, null);
	}
	
	// requests
	
	public void s3eGPGGetRequests()
	{
		// Success always reports COMPLETE; a null buffer sends null, which safe_native_REQUESTS
		// turns into a zero-length array.
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				// inbound gift requests
				Games.Requests.loadRequests(client, 0, 1, 1)
					.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
				{
					@Override
					public void onResult(Requests.LoadRequestsResult result)
					{
						GameRequestBuffer rba = result.getRequests(1);
						if (rba != null)
						{
							ProxyRequest[] pra = new ProxyRequest[rba.getCount()];
							for (int i=0; i<rba.getCount(); i++)
							{
								pra[i] = new ProxyRequest(rba.get(i));	
							}
							// Closed only after each ProxyRequest has copied its data out of the
							// buffer.
							rba.close();
							safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_GET.ordinal(), STATUS_COMPLETE, pra);
						}
						else
						{
							safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_GET.ordinal(), STATUS_COMPLETE, null);
						}
					}
				});
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGGetRequests exception caught: " + ex.getMessage());
			}
		}

		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_GET.ordinal(), STATUS_ERROR, null);
	}
	
	/**
	 * Stores the parameters and sets postPrimary so the reload callback takes a snapshot of
	 * outbound requests and then opens the send UI; the outcome reaches native code later as
	 * REQUESTS_POST.
	 */
	public void s3eGPGPostRequest(int type, String data, String description, String userIds)
	{
		Log.v(TAG, "s3eGPGPostRequest call" + type + ", data = " + data + ", description = " + description);

		postPrimary = true;
		postType = type;
		postData = data;
		postDescription = description;
		postUserIds = userIds;
	
		s3eGPGPostRequestGetRequestsInternal();
	}
	
	/**
	 * Deleting is done by accepting the request, and the result is reported under REQUESTS_DELETE.
	 */
	public void s3eGPGDeleteRequest(String messageId)
	{
		Log.v(TAG, "s3eGPGDeleteRequest messageId = " + messageId);
		s3eGPGAcceptRequestInternal(messageId);
	}
	
	private void s3eGPGAcceptRequestInternal(String messageId)
	{
		Log.v(TAG, "s3eGPGAcceptRequestInternal messageId = " + messageId);

		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				// Reports COMPLETE as soon as any request ID in the update has a success outcome;
				// otherwise, including an empty ID list, it reports ERROR once.
				Games.Requests.acceptRequest(client, messageId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
				{
					@Override
					public void onResult(Requests.UpdateRequestsResult updates)
					{
						for (String requestId : updates.getRequestIds())
						{
							int outcome = updates.getRequestOutcome(requestId);
							Log.v(TAG, "s3eGPGDeleteRequest -> acceptRequest -> onResult. requestId = " + requestId + ", outcome = " + outcome);
							if (outcome == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS)
							{
								safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_COMPLETE, null);
								return;
							}
						}

						safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_ERROR, null);
					}
				});
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGAcceptRequestInternal exception caught: " + ex.getMessage());
			}
		}

		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_ERROR, null);
	}

	/**
	 * Same reporting as the accept path, also under REQUESTS_DELETE, but the request is dismissed
	 * instead of accepted.
	 */
	private void s3eGPGDismissRequestInternal(String messageId)
	{
		Log.v(TAG, "s3eGPGDismissRequestInternal messageId = " + messageId);

		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				Games.Requests.dismissRequest(client, messageId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
				{
					@Override
					public void onResult(Requests.UpdateRequestsResult updates)
					{
						for (String requestId : updates.getRequestIds())
						{
							int outcome = updates.getRequestOutcome(requestId);
							Log.v(TAG, "s3eGPGDeleteRequest -> dismissRequest -> onResult. requestId = " + requestId + ", outcome = " + outcome);
							if (outcome == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS)
							{
								safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_COMPLETE, null);
								return;
							}
						}

						safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_ERROR, null);
					}
				});
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGDismissRequestInternal exception caught: " + ex.getMessage());
			}
		}

		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_DELETE.ordinal(), STATUS_ERROR, null);
	}
	
	// session
	
	public boolean s3eGPGIsSignedIn() { 
		Log.v(TAG, "IsConnected called");

		// Sign-in state comes from the base class.
		return isSignedIn();
	}
	
	// more ui
	
	public void s3eGPGShowAllLeaderBoardsUI()
	{
		Log.v(TAG, "ShowAllLeaderBoardsUI called");
		
		try
		{
			// Same launch pattern as the achievements UI, with the all-leaderboards request code.
			LoaderAPI.getActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getClient()), REQUEST_ALL_LEADERBOARDS);
			sWaitingIntentResult = true;
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGShowAllLeaderBoardsUI exception caught: " + ex.getMessage());
		}
	}
	
	public void s3eGPGShowSettingsUI()
	{
		Log.v(TAG, "ShowSettingsUI called");
		
		try
		{
			// Same launch pattern, using the Games settings intent.
			LoaderAPI.getActivity().startActivityForResult(Games.getSettingsIntent(getClient()), REQUEST_SETTINGS);
			sWaitingIntentResult = true;
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGShowSettingsUI exception caught: " + ex.getMessage());
		}
	}

	// share on google plus

	public void s3eGPGShareOnWall(String msg, String url)
	{
		Log.v(TAG, "s3eGPGShareOnWall called");

		try
		{
			// Shares plain text with a content URL; the intent uses request code 0, which
			// onActivityResult does not handle specially, so native code gets no result. Any
			// exception while building or starting it is only logged.
			Intent shareIntent = new PlusShare.Builder(LoaderAPI.getActivity())
					.setType("text/plain")
					.setText(msg)
					.setContentUrl(Uri.parse(url))
					.getIntent();

			LoaderAPI.getActivity().startActivityForResult(shareIntent, 0);
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGShareOnWall exception caught: " + ex.getMessage());
		}
	}
	
	// cloud

	/**
	 * Update the cloud data.
	 */
	public void s3eGPGCloudSave(int stateKey, String data)
	{
		// Data is encoded as UTF-8 and written with updateImmediate. The callback reports
		// CLOUD_UPDATE with the result's status code and loaded bytes, or CLOUD_CONFLICT with both
		// versions; if the result has neither, nothing is reported.
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				byte[] bdata = data.getBytes("UTF-8");

				Log.v(TAG, "s3eGPGCloudSave sending... (length = " + bdata.length + ")");

				AppStateManager.updateImmediate(client, stateKey, bdata).setResultCallback(new ResultCallback<AppStateManager.StateResult>()
				{
					@Override
					public void onResult(AppStateManager.StateResult result)
					{
						AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
						AppStateManager.StateConflictResult conflictResult = result.getConflictResult();

						if (loadedResult != null)
						{
							Log.v(TAG, "onStateUpdated: statusCode = " + result.getStatus().getStatusCode() + ", stateKey = " + loadedResult.getStateKey());
							// Loaded bytes are decoded with the platform default charset, which is
							// UTF-8 on Android, matching the UTF-8 encoding used when saving.
							safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_UPDATE.ordinal(), result.getStatus().getStatusCode(), loadedResult.getStateKey(), null, null, loadedResult.getLocalData() != null ? new String(loadedResult.getLocalData()) : null);
						}
						else if (conflictResult != null)
						{
							Log.v(TAG, "onStateConflict: stateKey = " + conflictResult.getStateKey() + ", resolvedVersion = " + conflictResult.getResolvedVersion());
							// A conflict is reported as COMPLETE with resolvedVersion; settling it
							// requires a later s3eGPGCloudResolve call with that version and the
							// chosen data.
							safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_CONFLICT.ordinal(), STATUS_COMPLETE, conflictResult.getStateKey(), conflictResult.getResolvedVersion(), new String(conflictResult.getLocalData()), new String(conflictResult.getServerData()));
						}
					}
				});
				return;
			}
			catch(UnsupportedEncodingException ex)
			{
				Log.v(TAG, "s3eGPGCloudSave exception caught: " + ex.getMessage());
			}
		}

		safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_UPDATE.ordinal(), STATUS_ERROR, stateKey, null, null, null);
	}

	/**
	 * Loads cloud data.
	 */
	public void s3eGPGCloudLoad(int stateKey)
	{
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			Log.v(TAG, "s3eGPGCloudLoad loading...");

			// Reports CLOUD_LOAD with the result status and data, or CLOUD_CONFLICT; the immediate
			// error report only happens when there is no connected client.
			AppStateManager.load(client, stateKey).setResultCallback(new ResultCallback<AppStateManager.StateResult>()
			{
				@Override
				public void onResult(AppStateManager.StateResult result)
				{
					AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
					AppStateManager.StateConflictResult conflictResult = result.getConflictResult();

					if (loadedResult != null)
					{
						Log.v(TAG, "onStateLoaded: statusCode = " + result.getStatus().getStatusCode() + ", stateKey = " + loadedResult.getStateKey());
						safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_LOAD.ordinal(), result.getStatus().getStatusCode(), loadedResult.getStateKey(), null, null, loadedResult.getLocalData() != null ? new String(loadedResult.getLocalData()) : null);
					}
					else if (conflictResult != null)
					{
						Log.v(TAG, "onStateConflict: stateKey = " + conflictResult.getStateKey() + ", resolvedVersion = " + conflictResult.getResolvedVersion());
						safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_CONFLICT.ordinal(), STATUS_COMPLETE, conflictResult.getStateKey(), conflictResult.getResolvedVersion(), new String(conflictResult.getLocalData()), new String(conflictResult.getServerData()));
					}
				}
			});
			return;
		}

		safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_LOAD.ordinal(), STATUS_ERROR, stateKey, null, null, null);
	}

	/**
	 * Delete cloud data.
	 */
	public void s3eGPGCloudDelete(int stateKey)
	{
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			Log.v(TAG, "s3eGPGCloudDelete delete.");

			// The delete callback always reports once, carrying the status code and key from the
			// result.
			AppStateManager.delete(client, stateKey).setResultCallback(new ResultCallback<AppStateManager.StateDeletedResult>()
			{
				@Override
				public void onResult(AppStateManager.StateDeletedResult result)
				{
					Log.v(TAG, "onStateDeleted: statusCode = " + result.getStatus().getStatusCode() + ", stateKey = " + result.getStateKey());
					safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_DELETE.ordinal(), result.getStatus().getStatusCode(), result.getStateKey(), null, null, null);
				}
			});
			return;
		}

		safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_DELETE.ordinal(), STATUS_ERROR, stateKey, null, null, null);
	}

	/**
	 * Resolve cloud data.
	 */
	public void s3eGPGCloudResolve(int stateKey, String resolvedVersion, String resolvedData)
	{
		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				byte[] bdata = resolvedData.getBytes("UTF-8");

				Log.v(TAG, "s3eGPGCloudResolve resolving... (length = " + bdata.length + ")");

				// The chosen data is encoded as UTF-8 and sent with the conflict's
				// resolvedVersion; a new conflict is reported as CLOUD_CONFLICT again, so
				// resolving can take several rounds.
				AppStateManager.resolve(client, stateKey, resolvedVersion, bdata).setResultCallback(new ResultCallback<AppStateManager.StateResult>()
				{
					@Override
					public void onResult(AppStateManager.StateResult result)
					{
						AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
						AppStateManager.StateConflictResult conflictResult = result.getConflictResult();

						if (loadedResult != null)
						{
							Log.v(TAG, "onStateResolved: statusCode = " + result.getStatus().getStatusCode() + ", stateKey = " + loadedResult.getStateKey());
							safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_RESOLVE.ordinal(), loadedResult.getStatus().getStatusCode(), loadedResult.getStateKey(), null, null, loadedResult.getLocalData() != null ? new String(loadedResult.getLocalData()) : null);
						}
						else if (conflictResult != null)
						{
							Log.v(TAG, "onStateConflict: stateKey = " + conflictResult.getStateKey() + ", resolvedVersion = " + conflictResult.getResolvedVersion());
							safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_CONFLICT.ordinal(), STATUS_COMPLETE, conflictResult.getStateKey(), conflictResult.getResolvedVersion(), new String(conflictResult.getLocalData()), new String(conflictResult.getServerData()));
						}
					}
				});
				return;
			}
			catch(UnsupportedEncodingException ex)
			{
				Log.v(TAG, "s3eGPGCloudResolve exception caught: " + ex.getMessage());
			}
		}

		safe_native_CLOUD(s3eGPGCloudResultEnum.CLOUD_RESOLVE.ordinal(), STATUS_ERROR, stateKey, null, null, null);
	}

	/**
	  * Methods to events
	  */
	public void s3eGPGLogEvent(String event)
	{
		Log.v(TAG, "s3eGPGLogEvent called");

		try
		{
			// Any exception from queueing or sending the event is logged and swallowed; native
			// code gets no result.
			sendEvent(event);
		}
		catch(Exception ex)
		{
			Log.v(TAG, "s3eGPGLogEvent exception caught: " + ex.getMessage());
		}
	}

	/**
	 * The name is queued first so it survives when the client is missing or IDs are not loaded
	 * yet. Example: logging "a" before IDs exist queues it and starts the load; logging "b" after
	 * the load increments both by 1. Because the queue is keyed by name, logging "a" twice before
	 * a flush counts once, and names with no known ID are dropped when the queue is cleared.
	 */
	private void sendEvent(String event)
	{
		if (!mEventNames.containsKey(event))
			mEventNames.put(event, "");
		// wait for success connection
		if (getClient() == null)
			return;

		if (mEventIds.isEmpty())
		{
			Log.v(TAG, "load events info");
			if (waitForIDs)
			{
				waitForIDs = false;
				EventCallback ec = new EventCallback();
				Games.Events.load(getClient(), true).setResultCallback(ec);
			}
		}
		else
		{
			for (String eventName : mEventNames.keySet())
			{
				Log.v(TAG, "start logging event " + eventName);
				if (mEventIds.containsKey(eventName))
				{
					Games.Events.increment(getClient(), mEventIds.get(eventName), 1);
					Log.v(TAG, "event " + eventName + " logged");
				}
			}
			mEventNames.clear();
		}
	}

	/**
	 * Casts the raw Result to LoadEventsResult and writes into singleton.mEventIds rather than
	 * into the enclosing instance; a later event with the same name overwrites the earlier ID. The
	 * buffer is closed after all entries are copied.
	 */
	class EventCallback implements ResultCallback
	{
		@Override
		public void onResult(Result result)
		{
			Events.LoadEventsResult eventResult = (Events.LoadEventsResult) result;
			EventBuffer events = eventResult.getEvents();
			Log.v(TAG, "EventCallback onResult");
			for (int i = 0; i < events.getCount(); i++)
			{
				Log.v(TAG, "Events info : event name = " + events.get(i).getName() + " event id = " + events.get(i).getEventId());
				singleton.mEventIds.put(events.get(i).getName(), events.get(i).getEventId());
			}
			events.close();
		}
	}

	// internal sending of requests

	private void s3eGPGPostRequestInternalSendError()
	{
		// clean all settings
		postData = null;
		postDescription = null;
		postRequests = null;
		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_POST.ordinal(), STATUS_ERROR, null);
	}

	/**
	 * requestsToDelete holds the requests created by this send, or null when they could not be
	 * loaded.
	 */
	private void s3eGPGPostRequestInternalSendComplete(ProxyRequest[] requestsToDelete)
	{
		// clean all settings
		postData = null;
		postDescription = null;
		postRequests = null;
		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_POST.ordinal(), STATUS_COMPLETE, requestsToDelete);
	}

	/**
	 * Registered on every successful sign-in; a received request is sent with its recipients,
	 * while a removal carries only the request ID.
	 */
	private OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener()
	{
		@Override
		public void onRequestReceived(GameRequest request)
		{
			Log.d(TAG, "onRequestReceived");
			if (request != null)
			{
				ProxyRequest[] pra = new ProxyRequest[1];
				pra[0] = new ProxyRequest(request);
				safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_RECEIVED.ordinal(), STATUS_COMPLETE, pra);
			}
			else
			{
				Log.d(TAG, "onRequestReceived ERROR: request == null");
			}
		}

		@Override
		public void onRequestRemoved(String request)
		{
			Log.d(TAG, "onRequestRemoved " + request);
			ProxyRequest[] pra = new ProxyRequest[1];
			pra[0] = new ProxyRequest(request);
			safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_REMOVED.ordinal(), STATUS_COMPLETE, pra);
		}
	};


	/**
	 * Serves both phases of posting. With postPrimary set, it takes a snapshot of outbound
	 * requests and opens the send UI. Otherwise it reports the requests missing from the snapshot.
	 * Example: snapshot {r1, r2} and reload {r1, r2, r3} reports [r3].
	 */
	private void s3eGPGPostRequestGetRequestsInternal()
	{
		Log.v(TAG, "s3eGPGPostRequestGetRequestsInternal call, postPrimary = " + (postPrimary ? 1:0));

		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				// outbound gift requests
				Games.Requests.loadRequests(client, 1, 1, 1)
					.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
				{
					@Override
					public void onResult(Requests.LoadRequestsResult result)
					{
						GameRequestBuffer rba = result.getRequests(1);
						if (rba != null)
						{
							ProxyRequest[] tempRequests = new ProxyRequest[rba.getCount()];
							for (int i = 0; i < rba.getCount(); i++)
							{
								tempRequests[i] = new ProxyRequest(rba.get(i));
							}
							rba.close();

							if (postPrimary) // remember current requests, then send
							{
								if (singleton != null)
								{
									singleton.postRequests = tempRequests;
									// Reads the post fields from singleton, which are this
									// instance's unless a newer activity has replaced the
									// singleton.
									s3eGPGPostRequestInternal(singleton.postType, singleton.postData, singleton.postDescription, singleton.postUserIds);
								}
								else
								{
									Log.v(TAG, "s3eGPGPostRequestGetRequestsInternal not singleton instance");
									s3eGPGPostRequestInternalSendError();
								}
							}
							else	// report only the requests that were not present before sending
							{
								if (postRequests != null)
								{
									ProxyRequest[] tempRequestsDiff = new ProxyRequest[tempRequests.length];
									
									int index = 0;
									boolean present;
									for (int i=0; i<tempRequests.length; i++)
									{
										// present is true when the ID is not found in the
										// snapshot; a request with a null ID always counts as new.
										present = true;
										for (int j=0; j<postRequests.length; j++)
											if (tempRequests[i].id != null && tempRequests[i].id.equals(postRequests[j].id))
											{
												present = false;
												break;
											}
										if (present)
										{
											tempRequestsDiff[index] = tempRequests[i];
											index++;
										}
									}

									ProxyRequest[] tempRequestsDiffCutted = new ProxyRequest[index];
									for (int i=0; i<index; i++)
										tempRequestsDiffCutted[i] = tempRequestsDiff[i];

									s3eGPGPostRequestInternalSendComplete(tempRequestsDiffCutted);
								}
								else
								{
									s3eGPGPostRequestInternalSendComplete(tempRequests);
								}
							}
						}
						else
						{
							Log.v(TAG, "s3eGPGPostRequestGetRequestsInternal can't get requests");

							if (postPrimary) // if sending message
								s3eGPGPostRequestInternalSendError();
							else
								s3eGPGPostRequestInternalSendComplete(null);
						}
					}
				});
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGPostRequestGetRequestsInternal exception caught: " + ex.getMessage());
			}
		}

		// If the reload cannot start, a pending send is reported as an error, while the after-send
		// reload is reported as COMPLETE with no requests.
		if (postPrimary) // if sending message
			s3eGPGPostRequestInternalSendError();
		else
			s3eGPGPostRequestInternalSendComplete(null);
	}

	private void s3eGPGPostRequestInternal(int type, String data, String description, String userIds)
	{
		Log.v(TAG, String.format("s3eGPGPostRequestInternal call. type = %d, data = [%s], description = [%s], userIds = [%s]", type, data, description, userIds));

		GoogleApiClient client = getClient();
		if (client != null && client.isConnected())
		{
			try
			{
				// Type 0 maps to request type 1 and any other value to 2. The payload uses the
				// platform default charset. userIds is split on commas with surrounding spaces
				// dropped, so "a, b ,c" becomes [a, b, c] in the "players" extra. The outcome
				// arrives in onActivityResult under REQUEST_SEND_GIFT.
				Bitmap bmp = BitmapFactory.decodeResource(LoaderAPI.getActivity().getResources(), com.lornevo.viewer.R.drawable.icon);
				// request type 1 is a gift, 2 is a wish
				Intent intent = Games.Requests.getSendIntent(client, type == 0 ? 1 : 2, data != null ? data.getBytes() : null, -1, bmp, description);
				if (userIds != null)
				{
					List<String> players;
					String [] arr = userIds.split("\\s*,\\s*");
					players = new ArrayList<String>(Arrays.asList(arr));
					intent.putStringArrayListExtra("players", (ArrayList<String>)players);
				}
				LoaderAPI.getActivity().startActivityForResult(intent, REQUEST_SEND_GIFT);
				return;
			}
			catch(Exception ex)
			{
				Log.v(TAG, "s3eGPGPostRequestInternal exception caught: " + ex.getMessage());
			}
		}

		// This failure reports REQUESTS_POST directly, without going through
		// s3eGPGPostRequestInternalSendError.
		safe_native_REQUESTS(s3eGPGRequestsResultEnum.REQUESTS_POST.ordinal(), STATUS_ERROR, null);
	}

		
}
