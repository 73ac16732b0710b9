/*
 * Wraps the billing service's calls in listener callbacks for Store. startSetup binds to Play and
 * fills mService when the connection arrives; every later call reads that field, so a call made
 * before setup connects or after dispose ends with BAD_RESPONSE instead of throwing. A purchase
 * spans two calls: launchPurchaseFlow records the request code and listener, and the activity must
 * pass its onActivityResult to handleActivityResult to finish it. Inventory queries and consumes
 * run on their own threads and post their results back through mMainHandler.
 */
package com.miroria;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dvidearts.earthandlegend.Log;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API version 3) for Store. Every purchase it hands
 * on has had its signature checked against the app's public key; one that fails is not handed on.
 * Listeners are called on the main thread.
 */
public class IabHelper
{
	// The helper's own result codes, beside the billing service's 0 to 8
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int USER_CANCELLED = -1004;
	public static final int FLOW_IN_PROGRESS = -1005;

	/**
	 * Indexed directly by the service's response code, so the order must stay 0 to 8.
	 */
	static final String[] RESPONSE_DESC = { "OK", "User canceled", "Service unavailable",
		"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
		"Item not owned" };
	/**
	 * Indexed by REMOTE_EXCEPTION minus the code, so -1001 maps to 0 and -1005 to 4; the order
	 * must match the constants above.
	 */
	static final String[] HELPER_DESC = { "Remote exception", "Bad response", "Signature verification failed",
		"User cancelled", "Another purchase flow is waiting" };

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mPublicKey;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so results posted from the worker threads reach listeners on the
	 * main thread.
	 */
	final Handler mMainHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result, if any
	int mRequestCode;
	/**
	 * Non-null exactly while a flow waits; it blocks a second launch and is what
	 * handleActivityResult matches against.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, which lives as long as the process, so binding and
		// package lookups don't depend on the caller's activity.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	/** Binds to the billing service and reports whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A null binder is reported like a failed bind, with response 3 (billing
				// unavailable).
				if (binder == null) {
					listener.onIabSetupFinished(new IabResult(3, "Billing service not found"));
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// The service's answer becomes the setup result as is: 0 when API 3 in-app
					// items are supported.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Checking for in-app billing support"));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later calls then fail inside their try blocks and report BAD_RESPONSE.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails the listener is called at once, on the calling thread, and no
		// connection is kept for dispose.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service not found"));
		}
	}

	/** Unbinds the service; operations already running still deliver their results. */
	public void dispose() {
		logDebug("Disposing.");
		// unbindService does not go through onServiceDisconnected, so mService is cleared here by
		// hand.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/** Ends a purchase flow still waiting for its result, without calling its listener. */
	public void flagEndAsync() {
		// handleActivityResult then returns false for that flow's result, and a new flow may
		// start.
		mPurchaseListener = null;
	}

	/**
	 * Either opens Play's purchase screen and returns with the flow waiting, or calls the listener
	 * at once with a null purchase: FLOW_IN_PROGRESS while another flow waits, the service's code
	 * when it refuses the buy intent, or a failure code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult result;
		if (mPurchaseListener != null) {
			result = new IabResult(FLOW_IN_PROGRESS, "Can't start the purchase of " + sku);
		} else try {
			// The developer payload is left empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The flow is recorded before the screen is started, so if starting it throws, the
				// catch below clears it again.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku);
		} catch (Exception e) {
			mPurchaseListener = null;
			result = failure(e, "Failed to launch the purchase flow for " + sku);
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Finishes the waiting purchase flow with the billing activity's result.
	 *
	 * @return false if the result is not the waiting flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// On a mismatch nothing changes, so a waiting flow still accepts its own result later.
		if (requestCode != mRequestCode || listener == null) return false;
		// Cleared before the listener runs, so the listener can start the next purchase.
		mPurchaseListener = null;

		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as 0; missing data counts as BAD_RESPONSE.
		int response = data == null ? BAD_RESPONSE : getResponseCode(data.getExtras());
		// The activity's result code wins over the extras: a cancel is USER_CANCELLED even when
		// the extras say 0.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = USER_CANCELLED;
		} else if (resultCode != Activity.RESULT_OK) {
			response = BAD_RESPONSE;
		} else if (response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Parsed only after the signature checks; a forged signature leaves purchase null
				// and gives VERIFICATION_FAILED.
				if (verify(purchaseData, signature)) purchase = new Purchase(purchaseData);
				else response = VERIFICATION_FAILED;
			} catch (JSONException e) {
				response = BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase result"), purchase);
		return true;
	}

	/** Lists the owned items, off the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Read on the calling thread, so a dispose after this call doesn't affect the running
		// query.
		final IInAppBillingService service = mService;
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryPurchases(service, inventory);
			// The inventory is handed on only with a successful result.
			mMainHandler.post(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null));
		}).start();
	}

	IabResult queryPurchases(IInAppBillingService service, Inventory inventory) {
		try {
			String continueToken = null;
			// Repeats getPurchases with the token from the previous page until the service sends
			// none.
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				if (response != 0) return new IabResult(response, "Error refreshing inventory");
				ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < purchases.size(); i++) {
					// A purchase with a bad signature is only left out, but one whose verified
					// JSON fails to parse ends the whole query with BAD_RESPONSE.
					if (verify(purchases.get(i), signatures.get(i))) inventory.addPurchase(new Purchase(purchases.get(i)));
					else logDebug("Signature verification failed, leaving out " + skus.get(i));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null);
			return new IabResult(0, "Inventory refreshed");
		} catch (Exception e) {
			return failure(e, "Error refreshing inventory");
		}
	}

	/** Consumes a purchase, off the main thread, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = mService;
		new Thread(() -> {
			IabResult result;
			try {
				// The service's code passes through as is, e.g. 8 (item not owned) for a token it
				// doesn't hold.
				int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				result = new IabResult(response, "Consuming " + purchase.getSku());
			} catch (Exception e) {
				result = failure(e, "Error consuming " + purchase.getSku());
			}
			// Copied into an effectively final local so the posted lambda can capture it.
			IabResult consumeResult = result;
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, consumeResult));
		}).start();
	}

	IabResult failure(Exception e, String message) {
		logDebug(message + ": " + e);
		// Only a RemoteException maps to REMOTE_EXCEPTION; anything else, including a
		// NullPointerException from a missing service, maps to BAD_RESPONSE.
		return new IabResult(e instanceof RemoteException ? REMOTE_EXCEPTION : BAD_RESPONSE, message);
	}

	/** A bundle without RESPONSE_CODE means OK; the service may send it as an int or a long. */
	static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Casting to Number accepts both Integer and Long values.
		return code == null ? 0 : ((Number) code).intValue();
	}

	/** Checks a purchase's SHA1withRSA signature against the app's public key. */
	boolean verify(String purchaseData, String signature) {
		try {
			// The key is decoded on every call; any exception (bad key, null or malformed Base64)
			// counts as a failed check.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			// getBytes uses the platform charset, which is UTF-8 on Android.
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < RESPONSE_DESC.length) return RESPONSE_DESC[code];
		// E.g. -1003 gives index 2, "Signature verification failed"; -1006 gives 5, past the end,
		// so it reads "Unknown response -1006".
		int helperIndex = REMOTE_EXCEPTION - code;
		if (helperIndex >= 0 && helperIndex < HELPER_DESC.length) return HELPER_DESC[helperIndex];
		return "Unknown response " + code;
	}
}
