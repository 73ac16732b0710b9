/*
 * Runs Store by hand under Robolectric; every step ends with a full half-second idle of the main
 * looper, because the condition passed to idle is never true, so results from worker threads print
 * before the next command.
 */
package com.miroria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * Does the game's part, to try Store by hand: builds an activity, installs the billing stand-in,
 * starts Store as the game's activity does, then runs the commands of -Dcommands, separated by
 * ';': fetch, buy ID, restore, error N, stop, destroy. The native callbacks print as they come;
 * -Ddebug=true shows Store's and the helper's log lines too.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StandInBillingService.install(activity.getApplication());
		Store store = Store.getInstance();
		if (Boolean.getBoolean("debug")) {
			ShadowLog.stream = System.out;
			store.DEBUG_STORE = true;
		}
		store.init(activity);
		store.start();
		idle(() -> false);
		for (String command : System.getProperty("commands", "").split(";")) {
			String[] words = command.trim().split("\\s+");
			switch (words[0]) {
				case "fetch": Store.fetchProducts(); break;
				case "buy": Store.purchaseProduct(words[1]); break;
				case "restore": Store.inAppRestore(); break;
				case "error": store.onSendConnectError(Integer.parseInt(words[1])); break;
				case "stop": store.stop(); break;
				case "destroy": store.destroy(); break;
				default: System.out.println("unknown command: " + command);
			}
			idle(() -> false);
		}
	}

	/** Runs the main looper until done, for half a second at most, so that background results deliver. */
	static void idle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
