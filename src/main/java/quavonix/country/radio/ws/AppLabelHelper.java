package quavonix.country.radio.ws;

import android.content.Context;

/** The app's label, which the share text names when no track text exists. */
public final class AppLabelHelper {

	private AppLabelHelper() {
	}

	/** The index of the app label: its string resource id, 0 when the label is not a resource. */
	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int index) {
		if (index != 0) {
			return context.getString(index);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
