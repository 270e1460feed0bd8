package com.cytelor.marmalade.s3eAbsGooglePlayBilling.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query brought back from the store: product details and owned purchases, by product id,
 * in the order the store listed them.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getAllSkus()
	{
		// A copy, so the caller's changes do not reach the inventory.
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails details)
	{
		// Keyed by product id. A second entry for the same id replaces the first but keeps its
		// place in the order.
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
