// A stand-in for the ad network, which is not rebuilt; it leaves the ad container empty.
package quavonix.country.radio.ws;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		container.removeAllViews();
		container.setVisibility(View.GONE);
	}

	public static void resume() {
	}
}
