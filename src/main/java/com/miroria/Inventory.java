/*
 * Holds verified purchases keyed by SKU in the order IabHelper adds them while paging.
 */
package com.miroria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The verified purchases the billing service lists as owned, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// A second purchase of the same SKU replaces the first but keeps its position.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
