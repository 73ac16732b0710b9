/*
 * Parses purchase JSON once, keeping the SKU and token and the raw text for logging.
 */
package com.miroria;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service sends it, once its signature is checked: its JSON data. */
public class Purchase {
	String mOriginalJson;
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// productId is required and throws JSONException when absent; a missing purchaseToken does
		// not throw.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String toString() {
		return "PurchaseInfo: " + mOriginalJson;
	}
}
