package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.talvenor.invest.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import app.model.Plan;
import app.model.Record;
import app.model.Flags;

import app.ui.ActivityNavigator;
import app.ui.DialogUtils;
import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;

import app.util.AndroidUtils;

import app.base.CursorUtils;

import format.LicenseUtils;
import format.NumberFormatter;
import format.UiUtils;

import ui.listeners.ArchivedEditConfirmListener;
import ui.listeners.CancelOptionListener;
import ui.listeners.CheckboxChoiceListener;
import ui.listeners.PortfolioScrollListener;
import ui.listeners.NavigationDrawerActivity;
import ui.listeners.TransactionFlagsListener;
import ui.listeners.TransactionItemClickListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Displays a list of transactions of a particular asset or portfolio. Adding
 * and editing of individual transactions is also allowed. The list can be
 * filtered by date range, by transaction type or by search query.<br>
 * <br>
 * Expected extras:
 * <ul>
 * <li><b>assetId</b> - <i>optional, database ID of an asset to initially list</i></li>
 * <li><b>period</b> - <i>optional, initial period option of the date filter</i></li>
 * </ul>
 */

public class TransactionActivity extends NavigationDrawerActivity implements AdapterView.OnItemSelectedListener, UiUtils.Host {
	/**
	 * Spinner value of the "All items" entry. It is also the fallback when no asset is chosen, and
	 * it means no asset filter is applied.
	 */
	public static final int NO_ASSET_ID = 0;
	/** Search query currently applied to the list of transactions */
	public String searchQuery;
	/** Start date of the currently active filter in the list of transactions */
	public Date startDate;
	/** End date of the currently active filter in the list of transactions */
	public Date endDate = new Date();
	/** Index of the currently active asset in the list of transactions */
	public int savedPosition;
	/** Button used to add a new transaction */
	public FloatingActionButton fabAdd;
	/** Controls the sort order of the transactions list */
	public boolean invertOrder = true;
	/** Selected period option of the date filter */
	public int period = 0;
	/** Flags for filtering transactions in the list */
	public Flags filter = new Flags();
	public ListView listView;
	public Spinner assetSpinner;
	public boolean initialPeriodPending = true;

	/**
	 * The confirmation dialog appears only when the record exists and its archived flag is set.
	 * Otherwise the editor opens at once. Request code 3 is the one onActivityResult treats as an
	 * edit.
	 */
	public static void editTransaction(TransactionActivity caller, int transactionId) {
		Plan tran = Program.database.getTransaction(transactionId);
		Record asset = Program.database.getAsset(tran.assetId);
		if (asset != null && asset.archived) {
			DialogUtils.showDialogRes(caller, 0,
					R.string.cannot_edit_archived, R.string.yes, R.string.no,
					new ArchivedEditConfirmListener(caller, asset, transactionId), null);
		} else {
			Intent i = new Intent(caller, EditTransactionActivity.class);
			i.putExtra("transactionId", transactionId);
			caller.startActivityForResult(i, 3);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see ui.listeners.NavigationDrawerActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateStubLayout(R.layout.transactions, false);

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// add record menu handler
		fabAdd = ((FloatingActionButton) findViewById(R.id.fabAdd));
		fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(TransactionActivity.this,
						EditTransactionActivity.class);
				intent.putExtra("assetId",
						((SpinnerItem) assetSpinner.getSelectedItem()).value);
				TransactionActivity.this.startActivityForResult(intent, 2);
			}
		});

		// Defaults to 0, the six-month period, when the caller sends no extra. A restored state
		// overwrites it below.
		period = getIntent().getIntExtra("period", 0);

		if (savedInstanceState != null) {
			// Restore previous app state
			searchQuery = savedInstanceState.getString("searchQuery");
			savedPosition = savedInstanceState.getInt("position", 0);
			// 0 means the date was not saved. onSaveInstanceState skips null dates, so a missing
			// key leaves the field at its default.
			long time = savedInstanceState.getLong("startDate", 0L);
			if (time > 0) {
				this.startDate = new Date(time);
			}
			time = savedInstanceState.getLong("endDate", 0L);
			if (time > 0) {
				this.endDate = new Date(time);
			}
			invertOrder = savedInstanceState.getBoolean("invertOrder");
			period = savedInstanceState.getInt("period");
		}

		ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
		Cursor c = Program.database.queryPortfolioList();
		// This entry is always added first, so position 0 always means "All items".
		spinnerItems.add(new SpinnerItem(0, NO_ASSET_ID, getString(R.string.all_items)));
		while (c.moveToNext()) {
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			// Portfolio IDs are offset to tell them apart from asset IDs
			int id = c.getInt(c.getColumnIndexOrThrow("_id"))
					+ 100000;
			// Portfolio _id 7 becomes spinner value 100007. Every value above 100000 is later read
			// back as a portfolio.
			spinnerItems.add(new SpinnerItem(R.drawable.ic_folder_black_36dp, id, name));
		}
		c.close();
		c = Program.database.queryAssetsByName(true);
		while (c.moveToNext()) {
			// The spinner icon comes from the asset type column. Assets keep their raw _id as the
			// spinner value.
			int iconId = UiUtils.getIconRes(c.getInt(c.getColumnIndexOrThrow("type")));
			String assetName = c.getString(c.getColumnIndexOrThrow("Name"));
			int assetId = c.getInt(c.getColumnIndexOrThrow("_id"));
			spinnerItems.add(new SpinnerItem(iconId, assetId, assetName));
		}
		c.close();
		assetSpinner = ((Spinner) findViewById(R.id.spAsset));
		ImageSpinnerAdapter spinnerAdapter = new ImageSpinnerAdapter(this, spinnerItems);
		assetSpinner.setAdapter(spinnerAdapter);
		// The saved index is applied only if it still exists, since assets or portfolios may have
		// been removed in the meantime.
		if (assetSpinner.getCount() > savedPosition)
			assetSpinner.setSelection(savedPosition);

		// Stop if there are no available assets (during the initial setup, for
		// example)
		if (assetSpinner.getCount() == 0) {
			Toast.makeText(this, R.string.no_assets_were_created,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Populate list
		listView = ((ListView) findViewById(android.R.id.list));
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new TransactionItemClickListener(this));
		listView.setOnScrollListener(new PortfolioScrollListener(fabAdd));
		// The adapter must be attached here, because refresh() calls getAdapter() and
		// changeCursor() without a null check on the adapter itself.
		Cursor trCursor = queryTransactions();
		TransactionAdapter adapter = TransactionActivity.this.new TransactionAdapter(TransactionActivity.this, trCursor);
		listView.setAdapter(adapter);
		assetSpinner.setOnItemSelectedListener(this);
		// If this is a new invocation, make sure the initial asset that is
		// selected in the asset spinner is the one that has been selected in the
		// caller activity
		// or the initial portfolio, or none (all transactions)
		if (savedPosition == 0) {
			int assetId = getIntent().getIntExtra("assetId", 0);
			if (assetId > 0) {
				AndroidUtils.selectItemById(assetSpinner, assetId);
			} else {
				int equityId = Program.prefs.getInt("initialPortfolio", 0);
				if (equityId > 0) {
					// The stored portfolio ID gets the same 100000 offset the spinner entries use,
					// so selectItemById can find it.
					assetId = equityId + 100000;
					AndroidUtils.selectItemById(assetSpinner, assetId);
				}
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.transaction_menu, menu);
		SearchView searchView = (SearchView)menu.findItem(R.id.menSearch).getActionView();
		if (searchView != null) {
			// Configure search view
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setSubmitButtonEnabled(true);		
		}
		
		Program.prefs.getString("localCurrency", null);
		
		// Hide CEI import option
		menu.findItem(R.id.menImportCEI).setVisible(false);
		
		// Active menPeriod option right after menu is created for the first time, in order
		// to trigger listener to update screen accordingly
		if (initialPeriodPending) {
			// The restored or requested period is applied again. This triggers
			// onOptionsItemSelected, which sets the dates and refreshes the list. A custom period
			// (4) keeps its restored dates, which the list was queried with.
			int menuId = (period == 1 ? R.id.menPeriod12Months : period == 2 ? R.id.menPeriodFuture
					: period == 3 ? R.id.menPeriodAll : R.id.menPeriodRecent);
			if (period != 4)
				menu.performIdentifierAction(menuId, 0);
		}
		
		// refresh() calls invalidateOptionsMenu(), which can rebuild the menu. Clearing the flag
		// keeps that rebuild from resetting the period again.
		initialPeriodPending = false;
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Time boundaries
		Calendar calendar = Calendar.getInstance();
		// Boundaries start at midnight today, so the same period gives the same range at any time
		// of day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		switch (item.getItemId()) {
			case R.id.menPeriodRecent:
				// Filter starts from 6 months ago
				this.endDate = calendar.getTime();
				// Calendar clamps the day of month, so the 31st minus 6 months lands on the last
				// day of a shorter month.
				calendar.add(Calendar.MONTH, -6);
				this.startDate = calendar.getTime();
				this.period = 0;
				refresh(true);
				return true;
			case R.id.menPeriod12Months:
				// Filter starts from 12 months ago
				this.endDate = calendar.getTime();
				calendar.add(Calendar.MONTH, -12);
				this.startDate = calendar.getTime();
				this.period = 1;
				refresh(true);
				return true;
			case R.id.menPeriodFuture:
				// Filter starts from tomorrow, with no ending
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				this.startDate = calendar.getTime();
				this.endDate = null;
				this.period = 2;
				refresh(true);
				return true;
			case R.id.menPeriodAll:
				// No filter
				this.startDate = null;
				this.endDate = null;
				this.period = 3;
				refresh(true);
				return true;
			case R.id.menPeriodCustom:
				// Show a date picker starting at the current start date
				UiUtils.showDatePicker(this, this, 1, startDate);
				return true;

			case R.id.menFilter:
				if (filter.isDefault()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.type_filter);
					// The order must match the entries of R.array.filter_transactions. Both
					// listeners receive this same array, so the choices ticked in the dialog are
					// the ones OK applies.
					boolean[] flags = new boolean[] { filter.first, filter.second,
							filter.third, filter.fourth, filter.fifth,
							filter.sixth, filter.seventh };
					builder.setMultiChoiceItems(R.array.filter_transactions,
						flags, new CheckboxChoiceListener(flags));
					builder.setPositiveButton("OK", new TransactionFlagsListener(this, flags));
					builder.setNegativeButton(R.string.cancel, new CancelOptionListener());
					builder.create().show();
				} else {
					// Reset filter flags
					filter = new Flags();
					refresh(true);
				}
				return true;

			case R.id.menSortAsc:
				this.invertOrder = false;
				refresh(true);
				return true;

			case R.id.menSortDesc:
				this.invertOrder = true;
				refresh(true);
				return true;

			case R.id.menImport:
				// Request codes 170 and 171 must match onRequestPermissionsResult, which retries
				// the import or export after the permission is granted.
				if (LicenseUtils.checkStoragePermission(this, 170))
					importCsv();
				return true;
			case R.id.menExport:
				if (LicenseUtils.checkStoragePermission(this, 171))
					exportCsv();
				return true;
			case android.R.id.home:
				ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Exports transactions to a CSV file.
	 */
	public final void exportCsv() {
		// Export CSV file only if list is not empty
		try {
			if (!listView.getAdapter().isEmpty()) {
				// Generate export CSV file
				String path = AndroidUtils.getExternalFilesDir(this) + "/ic_transactions.csv";
				// The spinner value is decoded the same way as in queryTransactions. A portfolio
				// is passed as equityId, with assetId 0.
				int assetId = ((SpinnerItem) assetSpinner.getSelectedItem()).value;
				int equityId = 0;
				if (assetId != NO_ASSET_ID && assetId > 100000) {
					equityId = assetId - 100000;
					assetId = 0;
				}
				InvestUtils.exportTransactions(path, equityId, assetId, startDate, endDate);
				AndroidUtils.share(this, path, "text/csv", "Transactions");
			} else {
				// List is empty
				Toast.makeText(this, R.string.no_transactions_to_export,
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			// Any failure while writing or sharing ends up in this single generic message.
			Toast.makeText(this, getString(R.string.send_error),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Retrieves a list of all transactions according to the specified filters.
	 * 
	 * @return the <code>Cursor</code> that allows access to the query results
	 */
	public final Cursor queryTransactions() {
		// Filter by asset, portfolio and/or range of dates
		int assetId = ((SpinnerItem) assetSpinner
				.getSelectedItem()).value;
		// Spinner value 100007 becomes equityId 7 with assetId 0. A plain asset value passes
		// through with equityId 0, and 0 lists all transactions.
		int equityId = 0;
		if (assetId != NO_ASSET_ID && assetId > 100000) {
			equityId = assetId - 100000;
			assetId = 0;
		}
		return Program.database.queryTransactions(equityId,
				assetId, searchQuery, invertOrder, startDate, endDate, filter);
	}

	/**
	 * Imports transactions from a CSV file into the database.
	 */
	public final void importCsv() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/csv");
		// Request code 17 is handled in onActivityResult. The toast is shown while the picker
		// opens.
		startActivityForResult(intent, 17);
		Toast.makeText(this, R.string.select_csv_to_import, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Discards current Cursor and queries the database again according to the
	 * newly selected filter criteria.
	 * 
	 * @param reQuery true if a new Cursor should be created (such as when filter
	 *                criteria change), false if it should keep the same filter
	 */
	public final void refresh(boolean reQuery) {
		if (reQuery) {
			// Replace Cursor associated with list view
			if (listView.getAdapter() != null) {
				Cursor oldCursor = ((CursorAdapter) listView.getAdapter())
						.getCursor();
				// The cursor is unregistered before closing it, so the activity no longer manages
				// a closed cursor.
				stopManagingCursor(oldCursor);
				oldCursor.close();
			}

			Cursor newCursor = queryTransactions();
			// The new cursor goes into the existing adapter. The adapter object, and its
			// createdDate, are kept.
			startManagingCursor(newCursor);
			((CursorAdapter) listView.getAdapter()).changeCursor(newCursor);

			// Invalidate menu since period filter may have changed
			// (which will affect its checked radio option)
			invalidateOptionsMenu();
		} else {
			// Simply refresh the same Cursor
			((CursorAdapter) listView.getAdapter()).getCursor().requery();
		}

		// Update transaction sum
		new SumTask().execute();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 2 comes from the add button and 3 from editTransaction. Both only reload the current
		// query.
		case 2:	// We've just added or edited a transaction
		case 3:
			// Only refresh list if something was successfully done
			if (resultCode == RESULT_OK) {
				refresh(false);
			}
			break;

		case 17:
			if (resultCode == RESULT_OK && data != null) {
				// Perform import from CSV file
				Uri uri = data.getData();

				if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {

					try {
						InputStream stream = getContentResolver()
								.openInputStream(uri);

						// Import records from CSV
						int recordsCreated = InvestUtils.importTransactions(stream);

						// A result of 0 is reported as "nothing imported" rather than as an error.
						if (recordsCreated > 0) {
							Toast.makeText(
									this,
									String.format(getString(R.string.imported_n_records),
											recordsCreated), Toast.LENGTH_SHORT)
									.show();
							sendBroadcast(new Intent("com.talvenor.invest.event.DATA_MODIFIED"));
							refresh(false);
						} else {
							// No records were imported
							Toast.makeText(this, R.string.no_records_were_imported,
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.import_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public final void onBackPressed() {
		// Stop searching if search results are being viewed
		// in order to show standard complete list
		if (searchQuery != null) {
			// The first back press only clears the search. The next one leaves the screen.
			this.searchQuery = null;
			refresh(true);
		} else {
			// Finish activity thus going back to calling activity
			super.onBackPressed();
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public final void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Every spinner change, including the selections made in onCreate, requeries with the new
		// asset or portfolio.
		refresh(true);
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent() calls see the latest intent rather than the launch intent.
		setIntent(intent);

		// A new search intent has been delivered, so re-query the data
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.searchQuery = intent.getStringExtra(SearchManager.QUERY);

			((TextView) listView.getEmptyView())
					.setText(R.string.no_transactions_found);

			refresh(true);
			Toast.makeText(this, R.string.press_back_to_return,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Show appropriate icon for filter menu button
		MenuItem item = menu.findItem(R.id.menFilter);
		// The icon is picked from filter.isDefault(), the same test menFilter uses to decide
		// between the dialog and a reset.
		item.setIcon(filter.isDefault() ? R.drawable.ic_filter_white_24dp : R.drawable.ic_filter_remove_white_24dp);

		// Mark/show available options
		item = menu.findItem(R.id.menPeriodRecent);
		// Period values 0 to 4 match the cases in onOptionsItemSelected. Adding a period needs a
		// new check here too.
		item.setChecked(period == 0);
		item = menu.findItem(R.id.menPeriod12Months);
		item.setChecked(period == 1);
		item = menu.findItem(R.id.menPeriodFuture);
		item.setChecked(period == 2);
		item = menu.findItem(R.id.menPeriodAll);
		item.setChecked(period == 3);
		item = menu.findItem(R.id.menPeriodCustom);
		item.setChecked(period == 4);
		
		item = menu.findItem(R.id.menSortAsc);
		item.setChecked(!invertOrder);
		item = menu.findItem(R.id.menSortDesc);
		item.setChecked(invertOrder);
		
		return true;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 170:
				importCsv();
				break;
			case 171:
				exportCsv();
				break;
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("searchQuery", searchQuery);
		// A position, not an ID, is saved. onCreate applies it only if the spinner still has that
		// many entries.
		outState.putInt("position", assetSpinner.getSelectedItemPosition());
		if (startDate != null)
			outState.putLong("startDate", startDate.getTime());
		if (endDate != null)
			outState.putLong("endDate", endDate.getTime());
		outState.putBoolean("invertOrder", this.invertOrder);
		outState.putInt("period", period);
	}

	public final class TransactionAdapter extends CursorAdapter {
		/**
		 * Rows are compared with the time the adapter was built, not the current time. Since
		 * refreshes keep the adapter, a row that becomes past later still looks like a future one.
		 */
		public final Date createdDate = new Date();

		/**
		 * Class used to cache reference of each view inside a transaction
		 * list item layout.
		 */
		public final class ViewHolder {
			public TextView dateView;
			public ImageView iconView;
			public ImageView repeatView;
			public TextView assetView;
			public TextView accountView;
			public TextView typeView;
			public TextView value1View;
			public TextView value2View;
		}

		public TransactionAdapter(Context activity, Cursor cursor) {
			super(activity, cursor);
		}

		/* (non-Javadoc)
		 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public final View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View convertView = inflater.inflate(R.layout.transaction_list_item,
					null, false);
			// Create a holder to optimize ListView performance by caching
			// objects associated to this view
			ViewHolder holder = new ViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.imgTrans);
			holder.repeatView = (ImageView) convertView
					.findViewById(R.id.imgRepeat);
			holder.assetView = (TextView) convertView
					.findViewById(R.id.tvAsset);
			holder.accountView = (TextView) convertView
					.findViewById(R.id.tvAccount);
			holder.typeView = (TextView) convertView.findViewById(R.id.tvType);
			holder.value1View = (TextView) convertView
					.findViewById(R.id.tvValue1);
			holder.value2View = (TextView) convertView
					.findViewById(R.id.tvValue2);
			convertView.setTag(holder);

			return convertView;
		}

		/* (non-Javadoc)
		 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public final void bindView(View view, Context context, Cursor c) {
			// The holder was attached in newView, so every recycled row has one.
			ViewHolder holder = (ViewHolder) view.getTag();

			String text, text1, text2;

			// Differentiate transactions that were created on future dates (later
			// than today)
			Date itemDate = CursorUtils.getDate(c, "date");
			// Rows with no date always get the default background.
			if (itemDate != null && itemDate.after(createdDate))
				view.setBackgroundResource(R.drawable.bg_list_item_alternate);
			else
				view.setBackgroundResource(R.drawable.bg_list_item_default);

			// Date for display is shown only for first row or when it differs
			// from previous one
			if (c.getPosition() - 1 < 0) {
				// First row
				holder.dateView.setVisibility(View.VISIBLE);
				holder.dateView.setText(NumberFormatter.formatDate(TransactionActivity.this,
						itemDate, 0, false));
			} else {
				// Peeks at the previous row to decide whether to show a date header. Date.equals
				// compares exact milliseconds, so only identical timestamps share a header. A null
				// date never shows one.
				c.moveToPrevious();
				Date prevItemDate = CursorUtils.getDate(c, "date");

				if (itemDate != null && !itemDate.equals(prevItemDate)) {
					// Date has changed
					holder.dateView.setVisibility(View.VISIBLE);
					holder.dateView.setText(NumberFormatter.formatDate(TransactionActivity.this, itemDate, 0, false));
				} else {
					// Date hasn't changed, set view invisible
					holder.dateView.setVisibility(View.GONE);
				}

				// Move cursor back to current position in order to continue reading
				// row data
				c.moveToNext();
			}

			// Get asset ID that is currently selected in the parent screen
			// in order to decide what data should be output (only applicable in
			// transfer transactions or transactions grouped by asset)
			int assetId = ((SpinnerItem) assetSpinner
					.getSelectedItem()).value;
			// In a portfolio view no single asset is selected, so rows are shown as they are in
			// "All items".
			if (assetId > 100000)
				assetId = NO_ASSET_ID;

			// Populate view with transaction data
			int accountId = c.getInt(c.getColumnIndexOrThrow("account_id"));
			String capacityLabel = c.getString(c.getColumnIndexOrThrow("Name"));
			int type = c.getInt(c.getColumnIndexOrThrow("type"));
			int subType = c.getInt(c.getColumnIndexOrThrow("asset_type"));
			// Check if current cursor row represents a negative (false) or positive
			// (true) transfer
			// relative to selected asset
			boolean isFrom = (accountId > 0 && accountId == assetId);
			boolean isTo = (accountId > 0 && accountId != assetId);
			// Swapping 6 and 7 shows the transfer direction as seen from the selected asset.
			if (isFrom && type == 6)
				type = 7;
			else if (isFrom && type == 7)
				type = 6;

			if (assetId == NO_ASSET_ID || assetId > 100000) {
				holder.assetView.setText(capacityLabel);
				holder.assetView.setVisibility(View.VISIBLE);
			} else
				holder.assetView.setVisibility(View.GONE);

			text = getString(UiUtils.getLabelRes(type, subType));
			holder.typeView.setText(text);

			if (isFrom) {
				capacityLabel = c.getString(c.getColumnIndexOrThrow("Name"));
				// The prefix marks the direction of the transfer relative to the row's own
				// account.
				if (type == 7
						|| type == 5
						|| type == 0)
					capacityLabel = "\u25ba "+ capacityLabel;
				else
					capacityLabel = "\u25c4 " + capacityLabel;				
				holder.accountView.setText(capacityLabel);
				holder.accountView.setVisibility(View.VISIBLE);
			} else if (isTo) {
				// Show the name of the other account involved
				Record account = Program.database
						.getAsset(accountId);
				// If the other account cannot be found, the account view is hidden.
				if (account != null) {
					capacityLabel = account.name;
					if (type == 7
							|| type == 4
							|| type == 1)
						capacityLabel = "\u25ba "+ capacityLabel;
					else
						capacityLabel = "\u25c4 " + capacityLabel;				
					holder.accountView.setText(capacityLabel);
					holder.accountView.setVisibility(View.VISIBLE);
				} else
					holder.accountView.setVisibility(View.GONE);
			} else
				holder.accountView.setVisibility(View.GONE);

			// Update 1st and 2nd right-hand side text and fetch correct associated
			// icon
			int iconId = 0;

			double shares = c.getDouble(c.getColumnIndexOrThrow("quantity"));
			double paxPrice = c.getDouble(c.getColumnIndexOrThrow("price"));
			double paxAmount = c.getDouble(c.getColumnIndexOrThrow("value"));
			boolean isPercent = CursorUtils.getBoolean(c, "is_percent");
			boolean isRepeat = (c.getInt(c.getColumnIndexOrThrow("repeat")) != 0);
			String curCode = null;
			int curId = c.getInt(c.getColumnIndexOrThrow("currency_id"));
			// currency_id 0 means no currency code, so amounts are formatted without one.
			if (curId != 0) {
				curCode = Program.database.getAssetSymbol(curId);
			}
			switch (type) {
			case 2:
			case 3:
			case 4:
			case 5:
				// Shares 10 and amount 250 give "10 | 250". Subtype 8 drops the share count,
				// subtype 3 adds the currency, and a zero amount shows only the shares.
				if (shares != 0 && paxAmount != 0) {
					if (subType == 3)
						text2 = NumberFormatter.formatAmount(paxAmount, 0, curCode);
					else
						text2 = NumberFormatter.formatAmount(paxAmount, 0, null);
					if (subType != 8)
						text2 = NumberFormatter.formatAmount(shares, 1, null)
								+ " | " + text2;
				} else if (shares != 0) {
					text2 = NumberFormatter.formatAmount(shares, 1, null);
				} else {
					if (subType == 3)
						text2 = NumberFormatter.formatAmount(paxAmount, 0, curCode);
					else
						text2 = NumberFormatter.formatAmount(paxAmount, 0, null);
				}
				// The percent sign is appended after formatting, whichever branch built the text.
				if (isPercent)
					text2 = text2 + "%";
				text1 = "";
				break;

			case 6:
			case 7:
				text2 = NumberFormatter.formatAmount(paxAmount, 0, curCode);
				text1 = "";
				break;

			case 8:
				text2 = NumberFormatter.formatAmount(shares, 1, null)
						+ " x " + NumberFormatter.formatAmount(paxAmount, 1, null);
				text1 = "";
				break;

			default:
				// Per-unit line, shares x price. It is left empty for subtype 8.
				text1 = subType != 8 ? NumberFormatter.formatAmount(shares, 1, null) + " x "
						+ NumberFormatter.formatAmount(paxPrice, 0, curCode) : "";
				text2 = NumberFormatter.formatAmount(paxAmount, 0, null);
				break;
			}

			// Set text
			if (!AndroidUtils.isEmpty(text1)) {
				holder.value1View.setText(text1);
				holder.value1View.setVisibility(View.VISIBLE);
			} else
				holder.value1View.setVisibility(View.GONE);
			if (!AndroidUtils.isEmpty(text2)) {
				holder.value2View.setText(text2);
				holder.value2View.setVisibility(View.VISIBLE);
			} else
				holder.value2View.setVisibility(View.GONE);

			// Pick icon according to transaction type
			switch (type) {
			case 0:
				// For types 0 and 1, rows of the selected asset itself get a plain minus or plus
				// icon.
				if (subType == 8)
					iconId = (isFrom ? R.drawable.ic_minus_black_48dp : R.drawable.ic_arrow_expand_right_black_48dp);
				else
					iconId = (isFrom ? R.drawable.ic_minus_black_48dp : R.drawable.ic_basket_fill_black_48dp);
				break;
			case 1:
				if (subType == 8)
					iconId = (isFrom ? R.drawable.ic_plus_black_48dp : R.drawable.ic_arrow_collapse_left_black_48dp);
				else
					iconId = (isFrom ? R.drawable.ic_plus_black_48dp : R.drawable.ic_basket_unfill_black_48dp);
				break;
			case 2:
			case 4:
			case 6:
				iconId = R.drawable.ic_plus_black_48dp;
				break;
			case 3:
			case 5:
			case 7:
				iconId = R.drawable.ic_minus_black_48dp;
				break;
			case 8:
				iconId = R.drawable.ic_arrow_expand_black_48dp;
				break;
			default:
				iconId = 0;
				break;
			}
			holder.iconView.setImageResource(iconId);

			// Do show icon if transaction repeats at pre-defined intervals
			holder.repeatView.setVisibility(isRepeat ? View.VISIBLE : View.GONE);
		}
	}

	public final class SumTask extends AsyncTask<Void, Void, Void> {
	    public double total;
	
	    @Override
	    public final Void doInBackground(Void... params) {
	    	// Get selected asset
	    	int assetId = ((SpinnerItem) assetSpinner
	    			.getSelectedItem()).value;
	    	// Query and calculate sum
	    	Cursor c = queryTransactions();
	    	// The sum uses its own cursor, so it never moves the list's cursor.
	    	Date today = new Date();
	    	
	    	try {
		    	while (c.moveToNext()) {
		    		int type = c.getInt(c.getColumnIndexOrThrow("type"));
		    		Date date = CursorUtils.getDate(c, "date");
	
					// Sum up only transactions up to the present time, skipping type 8
	    			if (type != 8 && date != null && !date.after(today)) {
	    				
	    				// Get account of transaction by looking at Cursor value
	    				int accountId = c.getInt(c
								.getColumnIndexOrThrow("account_id"));
						boolean isFrom = (accountId > 0 && accountId == assetId);
						// Check if current cursor row represents a positive or negative transfer in
						if (isFrom && type == 6)
							type = 7;
						else if (isFrom && type == 7)
							type = 6;
						else if (isFrom && type == 0)
							type = 1;
						else if (isFrom && type == 1)
							type = 0;

	    				// Get current value and update total
	    				double value = c.getDouble(c
								.getColumnIndexOrThrow("value"));

	    				// Types 1, 3, 5 and 7 subtract. Type 2 with value 100 and type 3 with
	    				// value 30 give a total of 70.
	    				if (type == 1
	    						|| type == 7
								|| type == 3 || type == 5) {
	    					value *= -1;
	    				}

	    				total += value;
	    			}
	    		}
	    	}
	    	finally {
				// The cursor is closed in finally, so a failing column lookup cannot leak it.
				c.close();
			}
	    	
	    	return null;
	    }
	    
	    @Override
	    public final void onPreExecute() {
	    }
	    
	    @Override
	    public final void onPostExecute(Void param) {
	    	// Show sum of transaction values up to the present time
	    	ImageView iconView = (ImageView) findViewById(R.id.imgSum);
			TextView labelView = (TextView) findViewById(R.id.tvSum);
	    	// A total of exactly 0 hides the sum rather than showing zero.
	    	if (total != 0) {
				labelView.setText(NumberFormatter.formatNumber(
						total, 0));
				iconView.setVisibility(View.VISIBLE);
				labelView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
				labelView.setVisibility(View.GONE);
			}	    	
	    }
	}
}
