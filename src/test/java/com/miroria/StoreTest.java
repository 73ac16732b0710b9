/*
 * Drives Store against a StandInBillingService installed for each test, with Store's native
 * callbacks recorded by ShadowStore as strings in calls. Tests call Store's static entry points or
 * invoke its listeners directly, then compare the exact callback sequence. Store is a single
 * shared instance, so each test first initialises it and waits until its helper is bound.
 */
package com.miroria;

import static com.android.vending.billing.StandInBillingService.purchaseJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	StandInBillingService service = StandInBillingService.install(activity.getApplication());
	Store store = Store.getInstance();
	List<String> calls = ShadowStore.calls;
	/**
	 * Response 0 with no message, passed straight to Store's listeners.
	 */
	IabResult ok = new IabResult(0, null);

	@Before
	public void startStore() throws Exception {
		store.init(activity);
		StoreExample.idle(() -> store.mHelper.mService != null);
		// calls is a static list shared by every test, so it is emptied once setup is done.
		calls.clear();
	}

	static String unlocked(String productId) {
		return "purchaseProductCallback(" + productId + ")";
	}

	@Test
	public void fetchProductsSendsEveryIdThenNil() {
		Store.fetchProducts();
		List<String> expected = new ArrayList<>();
		// One callback per product in PRODUCTS order, each with "x" for the other three fields,
		// then one all-nil callback.
		for (Store.ProductDescriptor product : store.PRODUCTS) expected.add("fetchProductsCallback(" + product.productId + ", x, x, x)");
		expected.add("fetchProductsCallback(nil, nil, nil, nil)");
		assertEquals(expected, calls);
	}

	@Test
	public void unpaidPurchaseSendsFailedCode() {
		Store.purchaseProduct(Store.kTiger);
		assertEquals(List.of("sendConnectErrorCallback(689)"), calls);
	}

	@Test
	public void restoreReportsNoUnsignedPurchase() throws Exception {
		// The signature can't verify, so queryPurchases leaves the purchase out and only the
		// completion callback arrives.
		service.hold(Store.kTiger, "t1", "unsigned");
		Store.inAppRestore();
		StoreExample.idle(() -> !calls.isEmpty());
		assertEquals(List.of("inAppRestoreCompleteCallback(true)"), calls);
	}

	@Test
	public void finishedPurchaseUnlocksAndConsumesUnmanaged() throws Exception {
		store.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(purchaseJson(Store.kTiger, "t1")));
		// kTiger is not consumed, so the -1 callback follows at once, with no waiting.
		assertEquals(List.of(unlocked(Store.kTiger), "sendConnectErrorCallback(-1)"), calls);

		calls.clear();
		service.hold(Store.k1000Gold, "t2", "");
		store.mPurchaseFinishedListener.onIabPurchaseFinished(ok, new Purchase(purchaseJson(Store.k1000Gold, "t2")));
		// k1000Gold is consumed on a worker thread, so the test waits for the second callback.
		StoreExample.idle(() -> calls.size() > 1);
		assertEquals(List.of(unlocked(Store.k1000Gold), "sendConnectErrorCallback(-1)"), calls);
		assertFalse(service.holds("t2"));

		calls.clear();
		// A failed result with no purchase produces 689 and unlocks nothing.
		store.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(1, null), null);
		assertEquals(List.of("sendConnectErrorCallback(689)"), calls);
	}

	@Test
	public void restoredInventoryConsumesOnlyConsumables() throws Exception {
		service.hold(Store.kGolem, "t1", "");
		service.hold(Store.k1000Gold, "t2", "");
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase(purchaseJson(Store.kGolem, "t1")));
		inventory.addPurchase(new Purchase(purchaseJson(Store.k1000Gold, "t2")));
		// The listener is called directly with a prepared inventory, skipping the query: kGolem
		// stays held and k1000Gold is consumed.
		store.mRestoreProductsListener.onQueryInventoryFinished(ok, inventory);
		StoreExample.idle(() -> calls.size() > 3);
		assertEquals(List.of(unlocked(Store.kGolem), unlocked(Store.k1000Gold), "inAppRestoreCompleteCallback(true)",
				"sendConnectErrorCallback(-1)"), calls);
		assertTrue(service.holds("t1"));
		assertFalse(service.holds("t2"));
	}

	@Test
	public void destroyDisposesTheHelper() {
		IabHelper helper = store.mHelper;
		store.destroy();
		assertNull(store.mHelper);
		assertNull(helper.mService);
		// Even with an OK result, the listener reports 689 once the helper is gone.
		store.mPurchaseFinishedListener.onIabPurchaseFinished(ok, null);
		assertEquals(List.of("sendConnectErrorCallback(689)"), calls);
	}

	@Test
	public void connectErrorAndProductLookup() {
		store.onSendConnectError(42);
		assertEquals(List.of("sendConnectErrorCallback(42)"), calls);
		assertEquals(Store.Managed.MANAGED, store.getProductById(Store.kTiger).managed);
		assertNull(store.getProductById("unknown"));
	}
}
