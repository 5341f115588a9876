package quavonix.country.radio.ws;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: the toolbar with its title, the content view hook, Up to the
 * parent screen and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen runs with the named theme; the parent is reachable only then. */
	public static class ActivityHelper {

		public boolean isReachable(Context context, String themeName) {
			try {
				int theme = context.getPackageManager().getActivityInfo(
						((android.app.Activity)context).getComponentName(), 0).getThemeResource();
				return theme != 0 && context.getResources().getResourceEntryName(theme)
						.toLowerCase(java.util.Locale.US).contains(themeName);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from an image here: no swatch, and the text colour comes from the theme.
		onToolbarSwatchReady(-1, -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Called to set the layout of the content view. Override this for another layout. */
	protected void setContentView() {
	}

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
		return super.onCreateOptionsMenu(menu) || result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0) {
				Intent intent = new Intent().setClassName(this, parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once after creation, when the content ad may be loaded. */
	public void onDelayedAdLoad() {
	}

	/** Called when the toolbar colours are known; -1 for a colour that was not found. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}
}
