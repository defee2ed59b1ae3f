package com.ellavo.ringtonesnokia;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Arrays;

/**
 * Base of the sound screens: sets the screen's content, its toolbar and title, and Up back to
 * the start screen when the start screen lists this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether the parent (start) screen links to an activity; the answer is kept. */
	public static class ParentActivityResolver {
		private Boolean reachable;

		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if (reachable == null) {
				reachable = Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
			}
			return reachable;
		}
	}

	/** Sets the content view; called right after super.onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** The class names of the entries of the parent screen. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** A detail screen's Up just closes it. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				Drawable background = toolbar.getBackground();
				onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Ends a screen's onCreateOptionsMenu; with addBaseItems false the base adds no items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Told the toolbar's colour, or -1 when it has none, and the text colour (-1: the theme's). */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		return isParentReachable() ? new Intent(this, MainActivity.class) : null;
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (isDetailActivity()) {
			finish();
			return true;
		}
		return super.onSupportNavigateUp();
	}
}
