/*
 * Stand-in for the Play Store's in-app billing service (version 3), bound by the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending. An
 * in-memory store that takes no payment: it knows only the products a test put in its catalogue
 * (addProduct); a purchase ends as cancelled by the user (InAppBillingBuyActivity); nothing is
 * owned unless a test's own call (setOwned) makes it so; consuming what is not owned answers
 * ITEM_NOT_OWNED. It holds no signing key, so the purchases it reports carry no valid signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStore extends Service
{
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** type + "/" + sku -> the product's details JSON. */
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    /** purchase token -> the owned purchase's JSON; its type is kept under "itemType" apart. */
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> mOwnedType = new LinkedHashMap<String, String>();
    private int mOrders = 0;
    private int mBuyScreens = 0;

    /** For tests only: puts a product of type "inapp" or "subs" in the catalogue. */
    public synchronized void addProduct(String type, String sku, String title, String description, String price, long priceAmountMicros, String currencyCode) throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("productId", sku).put("type", type).put("title", title).put("description", description)
                .put("price", price).put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode);
        mCatalogue.put(type + "/" + sku, o);
    }

    /** For tests only: the user owns this product from now on. Returns its purchase token. */
    public synchronized String setOwned(String type, String sku) throws JSONException
    {
        String token = "stand-in-token." + (++mOrders);
        JSONObject o = new JSONObject();
        o.put("orderId", "stand-in-order." + mOrders).put("packageName", getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload", "")
                .put("purchaseToken", token);
        mOwned.put(token, o);
        mOwnedType.put(token, type);
        return token;
    }

    private boolean isOwned(String type, String sku)
    {
        for (Map.Entry<String, JSONObject> e : mOwned.entrySet())
            if (mOwnedType.get(e.getKey()).equals(type) && sku.equals(e.getValue().optString("productId")))
                return true;
        return false;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (apiVersion < 3 || skus == null)
            {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (InAppBillingStore.this)
            {
                for (String sku : skus)
                {
                    JSONObject o = mCatalogue.get(type + "/" + sku);
                    if (o != null)
                        details.add(o.toString());
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle answer = new Bundle();
            synchronized (InAppBillingStore.this)
            {
                if (!mCatalogue.containsKey(type + "/" + sku))
                {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return answer;
                }
                if (isOwned(type, sku))
                {
                    answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                    return answer;
                }
            }
            Intent buy = new Intent(InAppBillingStore.this, InAppBillingBuyActivity.class)
                    .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            // A request code of its own, so that each buy screen keeps its own extras.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingStore.this, ++mBuyScreens, buy, 0));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // The continuationToken is ignored, so every owned item of the type comes in one
            // answer with no INAPP_CONTINUATION_TOKEN. The Play Store splits long lists across
            // calls by that key.
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (InAppBillingStore.this)
            {
                for (Map.Entry<String, JSONObject> e : mOwned.entrySet())
                {
                    if (!mOwnedType.get(e.getKey()).equals(type))
                        continue;
                    skus.add(e.getValue().optString("productId"));
                    data.add(e.getValue().toString());
                    signatures.add("");
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            synchronized (InAppBillingStore.this)
            {
                if (purchaseToken == null || !"inapp".equals(mOwnedType.get(purchaseToken)))
                    return RESULT_ITEM_NOT_OWNED;
                mOwned.remove(purchaseToken);
                mOwnedType.remove(purchaseToken);
                return RESULT_OK;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
}
