package quavonix.country.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The toolbar colours in four steps: the theme attribute to its style, the style to a themed
 * context, then the primary and secondary text colours of that context.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style resource the theme attribute refers to, 0 if the theme does not set it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style applied over its theme. */
	public static Context getTheme(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	/** android:textColorPrimary of the themed context, 0 if absent. */
	public static int getPrimaryColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** android:textColorSecondary of the themed context, fallback if absent. */
	public static int getSecondaryColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
