package com.cytelor.marmalade.s3eAbsGooglePlayBilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's getSkuDetails lists them, one JSON object per product.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final String mPriceAmountMicros;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String itemType, String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		// When the JSON has no type, the item type that was queried is used.
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		// A number in the JSON; kept as its decimal string, in millionths of the currency unit.
		mPriceAmountMicros = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
