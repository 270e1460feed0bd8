/*
 * Holds one store purchase. The JSON constructor reads its fields from the purchase data and keeps
 * the raw text and the signature. The product-id constructor sets only the item type and the
 * product id, and leaves the rest null or zero.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the store's purchase data (a JSON object) and the store's signature of it.
 */
public class Purchase
{
	private final String mItemType;
	private String mOrderId;
	private String mPackageName;
	private final String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// getString, so purchase data without a productId throws JSONException instead of leaving
		// the id empty.
		mSku = o.getString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// Null rather than empty when absent, so consumeAsync can test getToken for null and look
		// the token up by product id.
		mToken = o.optString("purchaseToken", null);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	/** An in-app item known by its product id only: no purchase data, token or signature. */
	public Purchase(String productId)
	{
		mItemType = IabHelper.ITEM_TYPE_INAPP;
		mSku = productId;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public String getSku()
	{
		return mSku;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		// A purchase made from a product id alone has no JSON, so its product id is printed
		// instead.
		return "Purchase(" + mItemType + "): " + (mOriginalJson != null ? mOriginalJson : mSku);
	}
}
