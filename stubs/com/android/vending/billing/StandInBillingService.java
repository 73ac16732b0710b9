/*
 * Lets Robolectric tests bind an IInAppBillingService whose held purchases each test adds and
 * checks.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * billing is supported for API 3 "inapp" only, every purchase ends USER_CANCELED, and it lists
 * and consumes only the purchases a test hands it. It holds no key, so it signs nothing.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
	/** Held purchases: {sku, token, purchase JSON, signature}. */
	final List<String[]> held = new ArrayList<>();

	/** Registers a new stand-in under Robolectric for the billing service's bind intent. */
	public static StandInBillingService install(Application app) {
		return new StandInBillingService().register(app);
	}

	public StandInBillingService register(Application app) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), this);
		return this;
	}

	public synchronized void hold(String sku, String token, String signature) {
		held.add(new String[] { sku, token, purchaseJson(sku, token), signature });
	}

	public static String purchaseJson(String sku, String token) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	public synchronized boolean holds(String token) {
		return held.stream().anyMatch(p -> p[1].equals(token));
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 1);
		return answer;
	}

	/**
	 * Ignores the continuation token and returns everything at once with no
	 * INAPP_CONTINUATION_TOKEN, where Google Play splits long lists into pages.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : held) {
			skus.add(p[0]);
			purchases.add(p[2]);
			signatures.add(p[3]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return held.removeIf(p -> p[1].equals(purchaseToken)) ? 0 : 8;
	}
}
