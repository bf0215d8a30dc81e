/*
 * Shows the positions of the portfolio stored under "initialPortfolio" through a cursor adapter,
 * and opens the details or edit screens from the list and the add button. onCreate seeds sample
 * data on a first run, wires the list, swipe gesture and update receiver, then either unlocks at
 * once or hides the list behind a PIN dialog, and finally loads data. Every reload goes through
 * loadData, which swaps the adapter's cursor; the update receiver, the swipe and the schema task
 * call it as well.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.invest.R;

import java.util.ArrayList;

import app.db.SeedData;
import app.ui.SwipeGestureListener;
import app.ui.TouchForwarder;
import app.util.AndroidUtils;
import app.util.InvestUtils;
import format.NumberFormatter;
import me.philio.pinentry.PinEntryView;
import ui.listeners.NavigationDrawerActivity;

/**
 * The launcher and the drawer's home: the list of positions, locked behind the PIN when one is
 * set.
 */
public final class MainActivity extends NavigationDrawerActivity implements SwipeGestureListener.SwipeListener {

	/**
	 * Set true in onCreate only when no PIN is stored; otherwise it stays false here.
	 */
	public boolean unlocked;
	public ListView listView;
	public SimpleCursorAdapter adapter;
	/**
	 * Created with the activity, so onDestroy unregisters the same instance that onCreate
	 * registered.
	 */
	public final UpdateReceiver updateReceiver = new UpdateReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateStubLayout(R.layout.main, false);

		// The rating reminder stores its first date on the first run, so its absence with no
		// assets means the app starts for the first time on an empty database.
		if (!Program.prefs.contains("ratingReminder")) {
			Cursor assets = Program.database.queryAssetsByName(false);
			if (assets.getCount() == 0) {
				SeedData.loadSamplePortfolios(this);
			}
			assets.close();
		}

		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		adapter = new SimpleCursorAdapter(this, R.layout.position_list_item, null,
				new String[] { "Name", "value" }, new int[] { R.id.tvName, R.id.tvValue }, 0);
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning false leaves the Name column to the adapter's default text binding;
				// only the value column is formatted, with 0 passed as formatNumber's second
				// argument.
				if (view.getId() != R.id.tvValue) {
					return false;
				}
				((TextView) view).setText(NumberFormatter.formatNumber(cursor.getDouble(columnIndex), 0));
				return true;
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<Integer> assetIds = new ArrayList<>();
				Cursor cursor = adapter.getCursor();
				// Walks the whole adapter cursor and takes column 0 of each row, so the details
				// screen receives the ids of all listed positions in list order along with the
				// clicked one.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					assetIds.add(cursor.getInt(0));
				}
				Intent intent = new Intent(MainActivity.this, AssetDetailsActivity.class);
				// The id is the cursor's row id, which CursorAdapter reads from the _id column,
				// narrowed to int.
				intent.putExtra("assetId", (int) id);
				intent.putIntegerArrayListExtra("assetIds", assetIds);
				startActivity(intent);
			}
		});

		// A new asset joins the portfolio whose positions are shown.
		findViewById(R.id.fabAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, EditAssetActivity.class);
				// Uses the same key and default of -2 as loadData, so the new asset goes to the
				// portfolio the list shows.
				intent.putExtra("portfolioId", Program.prefs.getInt("initialPortfolio", -2));
				startActivity(intent);
			}
		});

		SwipeGestureListener swipeGestureListener = new SwipeGestureListener(this);
		swipeGestureListener.swipeListener = this;
		listView.setOnTouchListener(new TouchForwarder(swipeGestureListener));

		IntentFilter filter = new IntentFilter("com.talvenor.invest.event.UPDATE_STARTED");
		filter.addAction("com.talvenor.invest.event.UPDATE_COMPLETED");
		filter.addAction("com.talvenor.invest.event.DATA_MODIFIED");
		// From API 33 the flag form is available; RECEIVER_NOT_EXPORTED accepts these events only
		// from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, filter);
		}

		// An absent or empty "pwd2" means no PIN is set.
		if (AndroidUtils.isEmpty(Program.prefs.getString("pwd2", null))) {
			unlocked = true;
		} else {
			// INVISIBLE rather than GONE keeps the layout measured while the positions are hidden
			// behind the dialog.
			findViewById(R.id.pnlMain).setVisibility(View.INVISIBLE);
			View pinLayout = getLayoutInflater().inflate(R.layout.pin_entry, null);
			PinEntryView pinView = (PinEntryView) pinLayout.findViewById(R.id.pinEntry);
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.pin).setView(pinLayout)
					.setCancelable(false).create();
			// The watcher receives both the view and the dialog, because the dialog cannot be
			// cancelled and has no buttons of its own.
			pinView.addTextChangedListener(new PinEntryWatcher(this, pinView, dialog));
			dialog.show();
		}

		// Posting defers the reminder until onCreate has returned, still on the main thread.
		new Handler(Looper.getMainLooper()).post(new RatingReminderRunnable(this));
		loadData();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy; changeCursor(null) then closes the last cursor loaded.
		unregisterReceiver(updateReceiver);
		adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Back on the home screen leaves the app instead of reopening it.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void loadData() {
		int portfolioId = Program.prefs.getInt("initialPortfolio", -2);
		// changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
		adapter.changeCursor(Program.database.queryAssetSummaries(portfolioId, null, null, "0"));
	}

	/**
	 * A swipe down reloads the positions.
	 */
	public void onSwipe(int direction) {
		if (direction == 3) {
			loadData();
		}
	}

	/**
	 * Recalculates the stored data after an upgrade changed the schema.
	 */
	public final class SchemaUpdateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; onPostExecute then reloads the list on the main thread.
			InvestUtils.reloadData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			loadData();
		}
	}

	/**
	 * Shows the running update in the toolbar and reloads the positions when the data changed.
	 */
	public final class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The start event returns early without reloading, since no data has changed yet.
			if ("com.talvenor.invest.event.UPDATE_STARTED".equals(intent.getAction())) {
				getSupportActionBar().setSubtitle(R.string.processing);
				return;
			}
			if ("com.talvenor.invest.event.UPDATE_COMPLETED".equals(intent.getAction())) {
				getSupportActionBar().setSubtitle(null);
				// A result of 1 shows the error toast; completion still falls through to the
				// reload, as DATA_MODIFIED does.
				if (intent.getIntExtra("result", 0) == 1) {
					Toast.makeText(MainActivity.this, R.string.an_error_occurred_during_update, Toast.LENGTH_LONG).show();
				}
			}
			loadData();
		}
	}
}
