/*
 * Hosts the app's side menu in a drawer, under the market's name. onCreate gives a MenuFragment
 * the static handler and the market name, wires an ActionBarDrawerToggle to the drawer, and
 * registers a receiver that closes the drawer on Const.ACTION_CLOSE_DRAWER. onDestroy unregisters
 * that receiver, and onResume announces the market as the current app.
 */
package com.example.wondershare.gamemarket.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.fragment.MenuFragment;
import com.example.wondershare.utils.BroadcastUtils;
import com.example.wondershare.utils.Const;

/**
 * The game market's main screen, with the app's side menu under the market's name. The market's
 * own screens are not part of this app. The "tag" extra (1 from a notification) chose the
 * market's page there.
 */
public class MarketMainActivity extends FragmentActivity {
	/**
	 * Static, so setHandler must run before onCreate for the menu to receive it; otherwise the
	 * fragment is given null.
	 */
	private static Handler handler;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;

	/** The menu's items that open another screen close the drawer, as on the main screen. */
	private BroadcastReceiver closeDrawerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the start drawer first, so a broadcast that arrives while the drawer is
			// closed does nothing.
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
				drawerLayout.closeDrawers();
			}
		}
	};

	/** MainActivity's handler, which the menu uses to set the push alias. */
	public static void setHandler(Handler mainHandler) {
		handler = mainHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to take effect, and it provides the action
		// bar that getActionBar uses below.
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.getInstance().addActivity(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.market_name);

		MenuFragment menuFragment = new MenuFragment();
		menuFragment.setHandler(handler);
		Bundle bundle = new Bundle();
		bundle.putString("name", getResources().getString(R.string.market_name));
		menuFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_menu, menuFragment).commit();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
				R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(closeDrawerReceiver, new IntentFilter(Const.ACTION_CLOSE_DRAWER));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeDrawerReceiver);
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator with the drawer's state once the activity's state has been
		// restored.
		drawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The menu's first item returns to the app once the market is the current one.
		BroadcastUtils.sendChangeAppBroadcast(getResources().getString(R.string.market_name), this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button to open or close the drawer; other items fall through
		// to the default handling.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
