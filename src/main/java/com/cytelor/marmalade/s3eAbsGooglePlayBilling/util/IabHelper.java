package com.cytelor.marmalade.s3eAbsGooglePlayBilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service, version 3, bound as a service. Queries and
 * consumes run on a thread of their own (the store may take a while) and their listeners are
 * called on the main thread. A purchase the store reports is taken only when its signature
 * verifies, with SHA1withRSA, against the app's base64 RSA public key.
 */
public class IabHelper
{
	private static final String TAG = "IabHelper";

	static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * querySkuDetails sends the ids in slices of this many, one getSkuDetails call each. For
	 * example, 45 ids go out as 20, 20 and 5.
	 */
	private static final int SKU_DETAILS_MAX_PER_REQUEST = 20;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * The query and consume threads post their listener calls through this handler, so those
	 * listeners run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase in flight, until handleActivityResult takes its result
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
		void onIabServiceDisconnected();
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryProductsFinishedListener
	{
		void onQuerySkusFinished(IabResult result, Inventory inventory);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept, so the binding is not tied to the context passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	/**
	 * Binds the store's billing service and checks that it serves in-app billing version 3 to this
	 * package. The listener hears the outcome: at once when the device has no billing service,
	 * else once the service is connected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package keeps the intent to the Play Store's service. bindService also needs
		// an explicit intent from Android 5.0 on.
		intent.setPackage("com.android.vending");
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		// With no service to resolve, the listener is called before startSetup returns.
		if (services == null || services.isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// Only the in-app item type is checked here, not subscriptions.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing v3 not supported for this package.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing.");
				}
				// ServiceConnection callbacks run on the main thread, so the setup listener does
				// too.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// mService stays null until the service connects again, which calls
				// onServiceConnected again.
				mService = null;
				listener.onIabServiceDisconnected();
			}
		};
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Nothing was bound, so dispose skips unbindService.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	/** Unbinds the billing service. The helper is not to be used after this. */
	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// A purchase result that arrives later is then not taken: handleActivityResult returns
		// false.
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Asks the store for the purchase screen of the item and starts it for result with requestCode;
	 * its result is to be handed to handleActivityResult.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Buying " + itemType + " item " + sku);
		try
		{
			// The store returns extraData as the developerPayload of the purchase data.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Kept only after the store has answered OK, and before the screen starts, so that its
			// result finds them.
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			// The failure is reported here, so handleActivityResult does not report this purchase
			// a second time.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase of " + sku + ": " + e), null);
		}
	}

	/**
	 * Takes the result of the purchase screen started by launchPurchaseFlow: returns false for any
	 * other request, else tells the purchase's listener how it ended and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// mRequestCode is 0 before any launch, so the listener check also keeps a request code 0
		// from matching.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so each purchase is reported once, even if the listener starts
		// another purchase.
		mPurchaseListener = null;

		// No data counts as OK here, so resultCode decides. A cancel with no data becomes
		// USER_CANCELED below.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// A screen closed without a store answer was backed out of by the user.
			if (response == BILLING_RESPONSE_RESULT_OK)
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			return true;
		}

		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A purchase is handed on only with data and a signature that verifies against the app's
		// key.
		if (purchaseData == null || signature == null || !verify(mSignatureBase64, purchaseData, signature))
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed."), null);
			return true;
		}
		try
		{
			// The item type comes from the launch, not from the purchase data.
			Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		catch (JSONException e)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Asks the store for the details of these in-app products and subscriptions (either list may
	 * be null); no inventory when it fails.
	 */
	public void querySkusAsync(final List<String> inAppSkus, final List<String> subsSkus, final QueryProductsFinishedListener listener)
	{
		// Taken on the calling thread, so the worker keeps this reference even if dispose or a
		// disconnect clears mService.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inventory = new Inventory();
				IabResult result = querySkuDetails(service, ITEM_TYPE_INAPP, inAppSkus, inventory);
				// Subscriptions are asked for only when the in-app query succeeded. The first
				// failure is the one reported.
				if (result.isSuccess())
					result = querySkuDetails(service, ITEM_TYPE_SUBS, subsSkus, inventory);
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						// On failure the listener gets no inventory, even if one type was already
						// added.
						listener.onQuerySkusFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store for the owned in-app items and subscriptions; no inventory when it fails.
	 * The only caller asks for no product details (querySkuDetails false, moreSkus null).
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inventory = new Inventory();
				IabResult result = queryPurchases(service, ITEM_TYPE_INAPP, inventory);
				if (result.isSuccess())
					result = queryPurchases(service, ITEM_TYPE_SUBS, inventory);
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store to consume the purchase, by its purchase token; a purchase known by its
	 * product id only takes the token of the owned in-app item of that id from the store's list.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					// A Purchase made from a product id alone has no token, so the token is looked
					// up in the owned list.
					String token = purchase.getToken() != null ? purchase.getToken() : findOwnedToken(service, purchase.getSku());
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException | JSONException e)
				{
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Adds the store's details of the skus of one item type to the inventory. */
	private IabResult querySkuDetails(IInAppBillingService service, String itemType, List<String> skus, Inventory inventory)
	{
		try
		{
			// A null list adds nothing and counts as success.
			for (int i = 0; skus != null && i < skus.size(); i += SKU_DETAILS_MAX_PER_REQUEST)
			{
				Bundle query = new Bundle();
				// putStringArrayList takes an ArrayList, so the slice is copied.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_MAX_PER_REQUEST, skus.size()))));
				Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
				int response = getResponseCode(details);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error querying " + itemType + " product details.");
				for (String json : details.getStringArrayList("DETAILS_LIST"))
					inventory.addSkuDetails(new SkuDetails(itemType, json));
			}
		}
		catch (RemoteException | JSONException e)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error querying " + itemType + " product details: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details received.");
	}

	/** Adds the owned purchases of one item type to the inventory, page by page; each must verify. */
	private IabResult queryPurchases(IInAppBillingService service, String itemType, Inventory inventory)
	{
		try
		{
			// A null token asks for the first page. The store's continuation token names the next
			// page, and a null or empty one ends the loop.
			String continuationToken = null;
			do
			{
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error querying owned " + itemType + " items.");
				ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchaseData.size(); i++)
				{
					// One signature that fails to verify fails the whole item type.
					if (!verify(mSignatureBase64, purchaseData.get(i), signatures.get(i)))
						return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed for an owned " + itemType + " item.");
					inventory.addPurchase(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(continuationToken));
		}
		catch (RemoteException | JSONException e)
		{
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error querying owned " + itemType + " items: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory received.");
	}

	/** The purchase token of the owned in-app item of this sku, page by page; null when none. */
	private String findOwnedToken(IInAppBillingService service, String sku) throws RemoteException, JSONException
	{
		String continuationToken = null;
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			if (getResponseCode(owned) != BILLING_RESPONSE_RESULT_OK)
				return null;
			for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
			{
				// The signature is not needed here, since only the product id and token are read.
				Purchase ownedPurchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, null);
				if (sku.equals(ownedPurchase.getSku()))
					return ownedPurchase.getToken();
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continuationToken));
		return null;
	}

	/** The store's RESPONSE_CODE; the store leaves it out when it is OK, and may send it as a long. */
	private static int getResponseCode(Bundle b)
	{
		// A missing bundle or a missing code counts as OK.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// The code is narrowed with intValue whether it came as an Integer or a Long. Any other
		// type counts as ERROR.
		if (o instanceof Number)
			return ((Number)o).intValue();
		return BILLING_RESPONSE_RESULT_ERROR;
	}

	/** Whether signature (base64) is the SHA1withRSA signature of data by the key's holder. */
	private static boolean verify(String base64PublicKey, String data, String signature)
	{
		try
		{
			// The key must be the base64 of an X.509 SubjectPublicKeyInfo. It is decoded again on
			// every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			// Bad base64 throws IllegalArgumentException. Like a bad key or signature, it counts
			// as not verified.
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
