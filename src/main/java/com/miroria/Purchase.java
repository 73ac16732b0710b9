package com.miroria;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service sends it: its JSON data and the signature over that data. */
public class Purchase {
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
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
