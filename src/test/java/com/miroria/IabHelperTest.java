/*
 * Robolectric tests of the IabHelper that Store builds, bound to StandInBillingService through
 * Robolectric's bind shadow. They cover setup with and without a bound service, consuming an
 * unheld purchase, rejecting an unsigned purchase result, and freeing a waiting flow with
 * flagEndAsync. Each test collects listener results in results and waits on the main looper with
 * StoreExample.idle, since setup and consume results are delivered there.
 */
package com.miroria;

import static com.android.vending.billing.StandInBillingService.purchaseJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	List<IabResult> results = new ArrayList<>();

	/** A stand-in that hands out a buy intent: the one place where it acts paid. */
	static class PayingService extends StandInBillingService {
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			// The bundle carries no RESPONSE_CODE, which getResponseCode reads as 0, so
			// launchPurchaseFlow starts and leaves the flow waiting.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}
	}

	/** Store's helper, set up against the given stand-in. */
	IabHelper storeHelper(StandInBillingService service) throws Exception {
		// Registered before init so that Store's bind reaches this instance.
		service.register(activity.getApplication());
		Store.getInstance().init(activity);
		IabHelper helper = Store.getInstance().mHelper;
		// The connection callback runs on the main looper, so the looper is idled until mService
		// is set.
		StoreExample.idle(() -> helper.mService != null);
		return helper;
	}

	@Test
	public void setupNeedsTheBillingService() throws Exception {
		// With nothing registered for the bind intent, setup ends with response 3.
		Store.getInstance().init(activity);
		Store.getInstance().mHelper.startSetup(results::add);
		StoreExample.idle(() -> !results.isEmpty());
		assertEquals(3, results.get(0).getResponse());

		// isBillingSupported answers 0 for API 3 "inapp", so this second setup succeeds.
		storeHelper(new StandInBillingService()).startSetup(results::add);
		StoreExample.idle(() -> results.size() > 1);
		assertTrue(results.get(1).isSuccess());
	}

	@Test
	public void consumeOfAPurchaseNotHeldFails() throws Exception {
		// Nobody holds token t1, so consumePurchase answers 8.
		Purchase notHeld = new Purchase(purchaseJson(Store.k1000Gold, "t1"));
		storeHelper(new StandInBillingService()).consumeAsync(notHeld, (purchase, result) -> results.add(result));
		StoreExample.idle(() -> !results.isEmpty());
		assertEquals(8, results.get(0).getResponse());
	}

	@Test
	public void purchaseResultMustBeSigned() throws Exception {
		IabHelper helper = storeHelper(new PayingService());
		helper.launchPurchaseFlow(activity, Store.kTiger, Store.RC_REQUEST, (result, purchase) -> results.add(result));
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchaseJson(Store.kTiger, "t1")).putExtra("INAPP_DATA_SIGNATURE", "forged");
		// A different request code is refused without calling the listener, and the flow keeps
		// waiting for its own code.
		assertFalse(helper.handleActivityResult(Store.RC_REQUEST + 1, Activity.RESULT_OK, data));
		assertTrue(results.isEmpty());
		assertTrue(helper.handleActivityResult(Store.RC_REQUEST, Activity.RESULT_OK, data));
		// "forged" can't pass the RSA check, so the purchase is withheld and the code is
		// VERIFICATION_FAILED.
		assertEquals(IabHelper.VERIFICATION_FAILED, results.get(0).getResponse());
	}

	@Test
	public void flagEndAsyncFreesAWaitingFlow() throws Exception {
		IabHelper helper = storeHelper(new PayingService());
		helper.launchPurchaseFlow(activity, Store.kTiger, Store.RC_REQUEST, (result, purchase) -> results.add(result));
		// Refused at once because the first flow still waits; that first flow's listener is not
		// called.
		helper.launchPurchaseFlow(activity, Store.kWolf, Store.RC_REQUEST, (result, purchase) -> results.add(result));
		assertEquals(IabHelper.FLOW_IN_PROGRESS, results.get(0).getResponse());
		helper.flagEndAsync();
		// flagEndAsync dropped the waiting flow, so its late result is no longer matched.
		assertFalse(helper.handleActivityResult(Store.RC_REQUEST, Activity.RESULT_CANCELED, null));
		helper.launchPurchaseFlow(activity, Store.kWolf, Store.RC_REQUEST, (result, purchase) -> results.add(result));
		// The relaunch was accepted and waits, so only the FLOW_IN_PROGRESS result has arrived.
		assertEquals(1, results.size());
	}
}
