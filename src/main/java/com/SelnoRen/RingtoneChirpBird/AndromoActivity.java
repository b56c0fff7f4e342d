package com.SelnoRen.RingtoneChirpBird;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the sound screens: sets the screen's content, its toolbar (R.id.toolbar) as the action
 * bar and its title, hands the toolbar theme's colours to the screen, and goes up to the parent
 * screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether a screen can go up to a parent screen.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * barColor -1 means no colour for the bar; textColor -1 means the toolbar theme's text colour.
	 */
	protected abstract void onToolbarSwatchReady(int barColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) setSupportActionBar(toolbar);
		else if (toolbar != null) toolbar.setVisibility(Toolbar.GONE);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), toolbarTheme != 0
				? ThemeAttributes.getForegroundColor(ThemeAttributes.resolveStyle(this, toolbarTheme)) : -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when a screen may load its ads; the screens' ad stand-in shows none.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			try {
				Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
