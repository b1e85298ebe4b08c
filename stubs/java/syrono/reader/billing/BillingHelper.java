/*
 * Stand-in for the Play in-app billing helper (the In-app Billing v3 helper class, with its setup, purchase and
 * inventory listeners). Play billing is not available here, so this helper answers unpaid: setup reports the store
 * unavailable, purchase and subscription flows end in a failure result, querySkuDetails fills nothing, and the
 * inventory holds no purchase.
 */
package syrono.reader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingHelper {
	/** Store response code for "billing unavailable". */
	private static final int BILLING_UNAVAILABLE = 3;

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public BillingHelper(Context context, String base64PublicKey) {
	}

	public void setDebugMode(boolean debug) {
	}

	public void dispose() {
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
	}

	/** Returns the store response code; no details are ever added to the inventory. */
	public int querySkuDetails(String itemType, Inventory inventory, List<String> skus) {
		return BILLING_UNAVAILABLE;
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
		listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"), null);
	}

	public void launchSubscriptionFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
		listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"), null);
	}

	/** No purchase flow is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Reports, on the main thread, an inventory that holds no purchase. */
	public void queryInventoryAsync(final InventoryListener listener) {
		// No setup is needed here, and success is reported even after startSetup said billing is
		// unavailable, whereas the Play billing helper throws IllegalStateException until setup
		// has succeeded.
		final Inventory inventory = new Inventory();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}
}
