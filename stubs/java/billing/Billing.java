/*
 * Stand-in for the app store's billing service, which can't be had here. It takes no money and
 * answers every purchase as unpaid.
 */
package billing;

import android.app.Activity;

public class Billing {
	public interface Listener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	public void purchase(Activity activity, String sku, Listener listener) {
		listener.onPurchaseFinished(sku, false);
	}
}
