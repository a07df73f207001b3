/*
 * Subclasses call setContentView, setBackEnable and setMyTitle after super.onCreate. The home
 * button always finishes the screen, and KEY_ID, KEY_SUB_ID and KEY_TITLE name the intent extras
 * that screens pass along.
 */
package com.raldanex.activity;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldanex.R;

/**
 * Common screen with the striped action bar. The options menu is kept so that subclasses can show
 * or hide its items.
 */
public class BaseActivity extends SherlockActivity {

	/**
	 * Intent extra names shared across screens; in GalleryActivity, KEY_ID carries the issue id.
	 */
	public static String KEY_ID = "ID";
	public static String KEY_SUB_ID = "SUB_ID";
	public static String KEY_TITLE = "TITLE";

	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
		// Repeat tiling on both axes fills the bar instead of stretching one copy of the bitmap.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setMyTitle(String title) {
		// The title is parsed as HTML, so tags and entities render rather than show literally.
		getSupportActionBar().setTitle(Html.fromHtml(title));
	}

	public void setBackEnable(boolean enable) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
	}

	public void setMenuEnable(boolean enable) {
		// Before the menu is created this does nothing, and an earlier call has no effect on a
		// menu created later.
		if (mMenu != null) {
			for (int i = 0; i < mMenu.size(); i++) {
				mMenu.getItem(i).setVisible(enable);
			}
		}
	}

}
