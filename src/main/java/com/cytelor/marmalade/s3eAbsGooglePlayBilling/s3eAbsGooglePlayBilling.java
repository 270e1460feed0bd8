/*
 * Bridges Google Play in-app billing to native code through an IabHelper. The start method builds
 * the helper and begins setup asynchronously, and the setup result both sets the availability flag
 * and is reported to native code. Each request method checks that flag first. When it is unset,
 * the request is answered at once through the matching native callback with a billing-unavailable
 * result. Otherwise an asynchronous helper call is started, and its listener turns the results
 * into S3eBillingPurchase or S3eBillingItemInfo objects and passes them to a native method through
 * a wrapper that tolerates missing native handlers. Consume requests run one at a time through a
 * queue and a busy flag, and purchase-flow results arrive via handleActivityResult, which hands
 * them to the helper.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.util.IabHelper;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.util.IabResult;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.util.Inventory;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.util.Purchase;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class s3eAbsGooglePlayBilling extends ActivityListener
{ 
	/**
	 * Set to the listener instance in onActivityCreate; static so that one listener is reachable
	 * without a reference being passed around.
	 */
	public static s3eAbsGooglePlayBilling m_Activity = null;
	/**
	 * Shared by every request method and by handleActivityResult; null until start runs and again
	 * after stop, so handleActivityResult checks it before use.
	 */
	public static IabHelper mHelper = null;
	public static boolean m_SendRequest = false;
	private static final String TAG = "s3eAbsGooglePlayBilling";
	
	/**
	 * True while one consumeAsync call is running; later consume requests wait in
	 * m_IabConsumeQueue instead of starting a second concurrent consume.
	 */
	public static boolean m_IsConsumeAsync = false;
	private static List<Purchase> m_IabConsumeQueue = new ArrayList<Purchase>();
	
	/**
	 * Returns 0 when setup was started and 1 when the key is null. A 0 only means setup began;
	 * whether billing works is reported later through the native setup callback.
	 */
	public int s3eAbsGooglePlayBillingStart(String publicKey)
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingStart called.");

		// Check that the client set a key.
		int err = 1;
		if ( publicKey == null)
		{
			Log.d(TAG, "ERROR: No public key sent.");
		}
		// Assume success.
		else
		{
			err = 0;
			
			// Create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			// A second start without a stop would otherwise leave the previous helper bound;
			// disposing it first keeps only one helper alive.
			if ( mHelper != null )
			{
				mHelper.dispose();
			}
			mHelper = new IabHelper(LoaderAPI.getActivity(), publicKey);

			// enable debug logging (for a production application, you should set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");

					// On failure the availability flag is left false, so every later request
					// short-circuits with a billing-unavailable result until start succeeds.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(TAG, "Problem setting up in-app billing: " + result);
						safe_native_SETUP_FINISHED_CALLBACK(result);
						return;
					}
					
					// Set before the native callback runs, so native code can issue requests from
					// inside its setup handler and find billing available.
					s3eAbsGooglePlayBillingAvailable = true;
					safe_native_SETUP_FINISHED_CALLBACK(result);
				}
				
				public void onIabServiceDisconnected() 
				{
					Log.d(TAG, "Service disconnected.");
					safe_native_SERVICE_DISCONNECTED_CALLBACK();
				}
			});
		}
		
		return err;
	}
	
	
	/**
	 * Clears both the helper and the availability flag, so later requests get the
	 * billing-unavailable answer instead of touching a disposed helper.
	 */
	public void s3eAbsGooglePlayBillingStop()
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingStop called.");
		
		if ( mHelper != null )
		{
			mHelper.dispose();
		}
		else
		{
			Log.d(TAG, "s3eAbsGooglePlayBillingStop called without having been successfully started.");
		}
		
		mHelper = null;
		s3eAbsGooglePlayBillingAvailable = false;
	}
	

	/**
	 * Reflects only a completed successful setup; it stays S3E_RESULT_ERROR while setup is still
	 * running after start returned 0.
	 */
	public int s3eAbsGooglePlayBillingIsSupported()
	{
		if ( s3eAbsGooglePlayBillingAvailable == true )
		{
			return S3E_RESULT_SUCCESS;
		}

		return S3E_RESULT_ERROR;
	}

	public void s3eAbsGooglePlayBillingRequestPurchase(String sSKU, boolean inApp, String developerPayload)
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase called for: " + sSKU);
		
		if ( !s3eAbsGooglePlayBillingAvailable )
		{
			safe_native_PURCHASE_CALLBACK(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?"), null);
		}
		else
		{
			if ( inApp )
			{
				// Both flows pass the same request code, so handleActivityResult gives any
				// matching activity result to the helper, which then calls
				// mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(LoaderAPI.getActivity(), sSKU, 3147, mPurchaseFinishedListener, developerPayload);
			}
			else
			{
				mHelper.launchSubscriptionPurchaseFlow(LoaderAPI.getActivity(), sSKU, 3147, mPurchaseFinishedListener, developerPayload);
			}
		}
	}
	
	public void s3eAbsGooglePlayBillingRequestProductInformation(String[] inAppProducts, String[] subsProducts)
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation called for:");
		if(inAppProducts != null) {
		Log.d(TAG, "inApp: " + inAppProducts.toString());
		}
		if(subsProducts != null) {
		Log.d(TAG, "subs: " + subsProducts.toString());
		}
		
		if ( !s3eAbsGooglePlayBillingAvailable )
		{
			safe_native_LIST_PRODUCTS_CALLBACK(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?"), null);
		}
		else
		{
			// A null product array stays a null list rather than an empty one, so the helper gets
			// null for a category the caller left out.
			List<String> additionalInAppSkuList = null;
			List<String> additionalSubsSkuList = null;
			if(inAppProducts != null) additionalInAppSkuList = Arrays.asList(inAppProducts);
			if(subsProducts != null) additionalSubsSkuList = Arrays.asList(subsProducts);
			mHelper.querySkusAsync(additionalInAppSkuList, additionalSubsSkuList, mGotSkusListener);
		}
	}
	
	public void s3eAbsGooglePlayBillingRestoreTransactions()
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingRestoreTransactions called.");
		
		if ( !s3eAbsGooglePlayBillingAvailable )
		{
			safe_native_RESTORE_CALLBACK(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?"), null);
		}
		else
		{
			// Queries owned purchases only; the false argument asks for no extra SKU details and
			// no list of additional SKUs is passed.
			mHelper.queryInventoryAsync(false, null, mGotInventoryListener);
		}
	}
	
	public void s3eAbsGooglePlayBillingConsumeItem(String productId)
	{
		Log.d(TAG, "s3eAbsGooglePlayBillingConsumeItem called for: " + productId);
		
		if ( !s3eAbsGooglePlayBillingAvailable )
		{
			safe_native_CONSUME_CALLBACK(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?"));
		}
		else
		{
			// Builds the purchase from the product id alone, so the consume is identified by that
			// id rather than by a purchase returned earlier.
			Purchase newPurchaseItem = new Purchase(productId);
			
			// Example: consume requests for A, B and C in a row start A and set the flag, then
			// queue B and C; each finished consume starts the next one, and the flag clears after
			// C.
			if ( m_IsConsumeAsync == true )
			{
				//Put the consume actions on hold
				m_IabConsumeQueue.add(newPurchaseItem);
			}
			else
			{
				mHelper.consumeAsync(newPurchaseItem, mConsumeFinishedListener);
				m_IsConsumeAsync = true;
			}
		}
		
		
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Billing was stopped or never started
			if (!s3eAbsGooglePlayBillingAvailable) {
				safe_native_RESTORE_CALLBACK(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Android Market Billing is not available, did you call s3eAbsGooglePlayBillingStart?"), null);
				return;
			}
			
			Log.d(TAG, "Query inventory was successful.");
			// The result and inventory are passed on whatever the result code, so native code must
			// check the response code before trusting the purchase array.
			safe_native_RESTORE_CALLBACK(result, inventory);
		}
	};
	
	IabHelper.QueryProductsFinishedListener mGotSkusListener = new IabHelper.QueryProductsFinishedListener()
	{
		public void onQuerySkusFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query products finished.");
			
			// Is it a failure?
			if (result.isFailure()) {
				safe_native_LIST_PRODUCTS_CALLBACK(result, null);
				return;
			}
			
			Log.d(TAG, "Query products was successful.");
			safe_native_LIST_PRODUCTS_CALLBACK(result, inventory);
		}
	};
	
	// Callback for when a purchase is finished
	public static final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
			
			// Is it a failure?
			if(result.isFailure())
			{
				safe_native_PURCHASE_CALLBACK(result, null);
				return;
			}

			Log.d(TAG, "Purchase successful.");
			safe_native_PURCHASE_CALLBACK(result, info);
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			safe_native_CONSUME_CALLBACK(result);
			
			// Runs after the native callback for the finished item, so native code hears about A
			// before the consume of B starts.
			if ( m_IabConsumeQueue.size() > 0 )
			{
				Log.d(TAG, "Is queue for consume with size " + m_IabConsumeQueue.size());
				
				// Takes the first queued item, so waiting consumes start in the order they were
				// requested and native code gets its answers in that order.
				final Purchase nextItemInQueue = m_IabConsumeQueue.get(0);
				m_IabConsumeQueue.remove(nextItemInQueue);
				
				mHelper.consumeAsync(nextItemInQueue, mConsumeFinishedListener);
			}
			else
			{
				// Cleared only when nothing is waiting, so the next consume request starts at once
				// instead of queuing with no running consume left to start it.
				m_IsConsumeAsync = false;
			}
		}
	};
		
	/**
	 * Flat copy of a SkuDetails handed to native code in an array; all fields are strings,
	 * including the price in micros.
	 */
	public static class S3eBillingItemInfo 
	{
		public String m_ProductID;
		public String m_Title;
		public String m_Description;
		public String m_Price;
		public String m_Type;
		public String m_PriceAmountMicros;
		public String m_PriceCurrencyCode;
		

		public S3eBillingItemInfo(SkuDetails details) 
		{
			this.m_ProductID = details.getSku();
			this.m_Type = details.getType();
			this.m_Price = details.getPrice();
			this.m_Title = details.getTitle();
			this.m_Description = details.getDescription();
			this.m_PriceAmountMicros = details.getPriceAmountMicros();
			this.m_PriceCurrencyCode = details.getPriceCurrencyCode();
		}
	}
	
	/**
	 * Flat copy of a Purchase for native code, keeping the original JSON and its signature so
	 * native code can verify the purchase itself.
	 */
	public static class S3eBillingPurchase 
	{
		public String m_OrderID;
		public String m_ProductId;
		public long m_PurchaseTime;
		public int m_PurchaseState;
		public String m_DeveloperPayload;
		public String m_PackageID;
		public String m_JSON;
		public String m_PurchaseToken;
		public String m_Signature;
		
		public S3eBillingPurchase(Purchase purchase) 
		{
			this.m_OrderID = purchase.getOrderId();
			this.m_PackageID = purchase.getPackageName();
			this.m_ProductId = purchase.getSku();
			this.m_PurchaseTime = purchase.getPurchaseTime();
			this.m_PurchaseState = purchase.getPurchaseState();
			this.m_PurchaseToken = purchase.getToken();
			this.m_DeveloperPayload = purchase.getDeveloperPayload();
			this.m_JSON = purchase.getOriginalJson();
			this.m_Signature = purchase.getSignature();
		}
	}
		
	/**
	 * A null purchase, as on failure, reaches native code as a null object with the response code
	 * and message still filled in.
	 */
	private static void safe_native_PURCHASE_CALLBACK(IabResult result, Purchase purchase)
	{
		try
		{ 
			S3eBillingPurchase p = null;
			if ( purchase != null )
			{
				p = new S3eBillingPurchase(purchase);
			}
			// UnsatisfiedLinkError is raised here when no native implementation is registered; it
			// is caught and logged, so Java-side billing keeps working without native handlers.
			native_PURCHASE_CALLBACK(result.getResponse(), result.getMessage(), p);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for safe_native_PURCHASE_CALLBACK, we received " + result.getResponse() + " " + result.getMessage());
		}
	}
	
	private static void safe_native_LIST_PRODUCTS_CALLBACK(IabResult result, Inventory inventory)
	{
		try
		{
			if ( inventory != null )
			{
				List<SkuDetails> productsDetails = inventory.getAllSkus();
				// The array is sized from the list, so an empty inventory gives native code an
				// empty array, not null; null means no inventory at all.
				S3eBillingItemInfo[] itemsInfo = new S3eBillingItemInfo[productsDetails.size()];
				
				for( int i=0; i<productsDetails.size(); ++i )
				{
					itemsInfo[i] = new S3eBillingItemInfo(productsDetails.get(i));
				}
				
				native_LIST_PRODUCTS_CALLBACK(result.getResponse(), result.getMessage(), itemsInfo);
			}
			else
			{
				native_LIST_PRODUCTS_CALLBACK(result.getResponse(), result.getMessage(), null);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_LIST_PRODUCTS_CALLBACK, we received " + result.getResponse() + " " + result.getMessage());
		}
	}
	
	private static void safe_native_RESTORE_CALLBACK(IabResult result, Inventory inventory)
	{
		try
		{
			if ( inventory != null )
			{
				// Holds every owned purchase in the inventory, converted in list order into the
				// array sent to native code.
				List<Purchase> productsDetails = inventory.getAllPurchases();
				S3eBillingPurchase[] itemsInfo = new S3eBillingPurchase[productsDetails.size()];
				
				for( int i=0; i<productsDetails.size(); ++i )
				{
					itemsInfo[i] = new S3eBillingPurchase(productsDetails.get(i));
				}
				
				native_RESTORE_CALLBACK(result.getResponse(), result.getMessage(), itemsInfo);
			}
			else
			{
				native_RESTORE_CALLBACK(result.getResponse(), result.getMessage(), null);
			}	
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for safe_native_RESTORE_CALLBACK, we received " + result.getResponse() + " " + result.getMessage());
		}
	}
	
	private static void safe_native_CONSUME_CALLBACK(IabResult result)
	{
		try
		{
			native_CONSUME_CALLBACK(result.getResponse(), result.getMessage());
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for safe_native_CONSUME_CALLBACK, we received " + result.getResponse() + " " + result.getMessage());
		}
	}
	
	private static void safe_native_SETUP_FINISHED_CALLBACK(IabResult result)
	{
		try
		{
			native_SETUP_FINISHED_CALLBACK(result.getResponse(), result.getMessage());
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_SETUP_FINISHED_CALLBACK, we received " + result.getResponse() + " " + result.getMessage());
		}
	}
	
	private static void safe_native_SERVICE_DISCONNECTED_CALLBACK()
	{
		try
		{
			native_SERVICE_DISCONNECTED_CALLBACK();
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.v(TAG, "No native handlers installed for native_SERVICE_DISCONNECTED_CALLBACK");
		}
	}
	
	
	@Override
	public void onActivityCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onActivityCreate");
		
		// Stores this listener as the shared static instance once the host activity is created.
		m_Activity = this;
	}
	
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);

		boolean handled = false;
		// True only when a helper exists and it accepts the result; otherwise false is returned so
		// other listeners can handle the result.
		if ( mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data) )
		{
			Log.d(TAG, "onActivityResult forwarded by PurchaseProxy. Closing down.");
			handled = true;
		}

		return handled;
	}
	
	
	/**
	 * Instance state read by the request methods and by the inner listeners; it is written only by
	 * the setup listener and by stop.
	 */
	private boolean s3eAbsGooglePlayBillingAvailable = false;
	
	/**
	 * Values returned by the is-supported check, following the native result convention where 0 is
	 * success.
	 */
	static final int S3E_RESULT_SUCCESS = 0;
	static final int S3E_RESULT_ERROR = 1;
	
	/**
	 * Implemented on the native side; each is called only through its safe_ wrapper, which catches
	 * the link error raised when no implementation is registered.
	 */
	public static native void native_SETUP_FINISHED_CALLBACK(int responseCode, String message);
	public static native void native_SERVICE_DISCONNECTED_CALLBACK();
	public static native void native_LIST_PRODUCTS_CALLBACK(int responseCode, String message, S3eBillingItemInfo[] itemsDetails);
	public static native void native_RESTORE_CALLBACK(int responseCode, String message, S3eBillingPurchase[] itemsDetails);
	public static native void native_PURCHASE_CALLBACK(int responseCode, String message, S3eBillingPurchase purchaseDetails);
	public static native void native_CONSUME_CALLBACK(int responseCode, String message);
}
