/*
 * Records Store's native callbacks as text that tests compare with expected sequences.
 */
package com.miroria;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the game's native side: each of Store's four native callbacks prints a line with
 * its name and arguments, and is kept in calls, in the order they come
 * (Robolectric calls no @Resetter of a shadow named in robolectric.properties: tests clear it).
 */
@Implements(Store.class)
public class ShadowStore {
	public static final List<String> calls = new ArrayList<>();

	static void called(String call) {
		System.out.println(call);
		calls.add(call);
	}

	@Implementation
	protected void purchaseProductCallback(String productId) {
		called("purchaseProductCallback(" + productId + ")");
	}

	@Implementation
	protected void inAppRestoreCompleteCallback(boolean newProducts) {
		called("inAppRestoreCompleteCallback(" + newProducts + ")");
	}

	@Implementation
	protected void fetchProductsCallback(String productId, String title, String description, String price) {
		called("fetchProductsCallback(" + productId + ", " + title + ", " + description + ", " + price + ")");
	}

	@Implementation
	protected void sendConnectErrorCallback(int errCode) {
		called("sendConnectErrorCallback(" + errCode + ")");
	}
}
