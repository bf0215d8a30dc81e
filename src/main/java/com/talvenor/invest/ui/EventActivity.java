/*
 * Shows the stored events as a searchable list and keeps it in step with the database. onCreate
 * builds the list and gets its first cursor from loadCursor, and the inner EventAdapter turns each
 * cursor row into a date block, title, asset name, icons and an optional done checkbox. The list
 * is reloaded through reloadEvents in four cases: an edit screen returns RESULT_OK for request
 * code 14 or 15, a search intent sets searchQuery, back clears searchQuery, or one second after a
 * to-do checkbox is toggled. searchQuery is the shared filter: loadCursor passes it to the query,
 * and it is saved and restored across recreation.
 */
package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.talvenor.invest.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import app.model.Notice;
import app.model.Record;
import app.ui.ActivityNavigator;
import app.ui.DialogUtils;
import app.base.CursorUtils;

import java.util.Calendar;
import java.util.Date;

import ui.listeners.EventDeleteClickListener;
import ui.listeners.EventItemClickListener;
import ui.listeners.EventScrollListener;
import ui.listeners.NavigationDrawerActivity;

public class EventActivity extends NavigationDrawerActivity {
	
	/**
	 * loadCursor reads the adapter's cursor from this view to close it, and reloadEvents swaps or
	 * requeries that cursor, so both need onCreate to have set this field first.
	 */
	public ListView eventList;
    public FloatingActionButton addButton;
	/**
	 * Null means no filter. onBackPressed also uses it to choose between leaving search mode and
	 * leaving the activity.
	 */
	public String searchQuery;
	/**
	 * Set once when the activity is created, so every row's day distance in bindView is measured
	 * against that moment.
	 */
	public final Date now = new Date();

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        this.inflateStubLayout(R.layout.events, false);
		
		// Restored before loadCursor runs below, so a recreated activity queries with the same
		// filter it had before.
		if(savedInstanceState != null) {
			this.searchQuery = savedInstanceState.getString("searchQuery");
		}

        this.addButton = (FloatingActionButton)this.findViewById(R.id.fabAdd);
        this.addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 14 marks a new event. onActivityResult reloads for it and for 15,
				// which editEvent uses.
				EventActivity.this.startActivityForResult(new Intent(EventActivity.this,  EditEventActivity.class), 14);
			}
		});

        this.eventList = (ListView)this.findViewById(android.R.id.list);
        this.eventList.setEmptyView(this.findViewById(android.R.id.empty));
        this.eventList.setOnItemClickListener(new EventItemClickListener(this));
        this.eventList.setOnScrollListener(new EventScrollListener(this));
        
        // The adapter is not set yet at this point, so loadCursor skips closing an old cursor and
        // only queries.
        Cursor cursor = loadCursor();
        EventAdapter adapter = new EventAdapter(this, cursor);
        this.eventList.setAdapter(adapter);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	this.getMenuInflater().inflate(R.menu.event_menu, menu);
    	
    	SearchView searchView = (SearchView)menu.findItem(R.id.menSearch).getActionView();
    	// The action view can be absent, so the search setup is skipped rather than failing.
    	if (null != searchView) {
	    	SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
	        // The searchable info of this same component makes submitted queries arrive here as
	        // ACTION_SEARCH, which onNewIntent handles.
	        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getComponentName());
	        searchView.setSearchableInfo(searchableInfo);
	        searchView.setSubmitButtonEnabled(true);
    	}
    	
        return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 14 || requestCode == 15) {
			if(resultCode == Activity.RESULT_OK) {
				// false requeries the current cursor, because the filter has not changed and only
				// the rows may differ.
				this.reloadEvents(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// While a search is active, the first back press restores the full list instead of
		// leaving.
		if(this.searchQuery != null) {
			this.searchQuery = null;
			this.reloadEvents(true);
		} else {
			super.onBackPressed();
			finish();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this search rather than the
		// launch intent.
		this.setIntent(intent);
		
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			this.searchQuery = intent.getStringExtra(SearchManager.QUERY);
			((TextView)this.eventList.getEmptyView()).setText(R.string.no_events_found);
			// true is needed here because the filter changed, and only a new cursor from
			// loadCursor picks up the new searchQuery.
			this.reloadEvents(true);
			
			Toast.makeText(this, R.string.press_back_to_return, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("searchQuery", this.searchQuery);
	}
	
	/**
	 * Each row view carries a ViewHolder in its tag, created in newView and reused by bindView.
	 * The adapter is also the listener for every row's checkbox.
	 */
	public class EventAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
		
		public EventAdapter(Context context, Cursor c) {
			super(context, c);
		}
	
		@Override
		public void bindView(View v, Context context, Cursor c) {
			ViewHolder holder = (ViewHolder)v.getTag();
			// Even positions (0, 2, 4...) get the alternate background and odd positions get the
			// default one.
			if (c.getPosition() % 2 == 0) {
				holder.rowLayout.setBackgroundResource(R.drawable.bg_list_item_alternate);
			} else {
				holder.rowLayout.setBackgroundResource(R.drawable.bg_list_item_default);
			}
			int eventID = c.getInt(c.getColumnIndexOrThrow("_id"));
			int assetID = c.getInt(c.getColumnIndexOrThrow("asset_id"));
			String title = c.getString(c.getColumnIndexOrThrow("title"));
			Date date = CursorUtils.getDate(c, "date");
			boolean remind = CursorUtils.getBoolean(c, "remind");
			// repeat is read as a raw int, so any nonzero value counts as true.
			boolean repeat = c.getInt(c.getColumnIndexOrThrow("repeat")) != 0;
			boolean todo = CursorUtils.getBoolean(c, "todo");
			boolean done = CursorUtils.getBoolean(c, "done");
			// Rows with no date show only their title, with the checkbox hidden.
			if(date == null) {
				holder.titleView.setText(title);
				holder.doneCheckBox.setVisibility(View.GONE);
				return;
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The result is compared with zero below to pick the colour of the year block.
			int days = InvestUtils.daysBetween(date, EventActivity.this.now);
			
			if(todo) {
				holder.doneCheckBox.setVisibility(View.VISIBLE);
				// The event ID goes into the tag because onCheckedChanged has no other way to know
				// which event the checkbox belongs to.
				holder.doneCheckBox.setTag(eventID);
				// The listener is detached while setChecked runs. Otherwise, restoring the stored
				// state on a reused view would fire onCheckedChanged and write to the database.
				holder.doneCheckBox.setOnCheckedChangeListener(null);
				holder.doneCheckBox.setChecked(done);
				holder.doneCheckBox.setOnCheckedChangeListener(this);
			} else {
				holder.doneCheckBox.setVisibility(View.GONE);
			}
			
			int flags = holder.titleView.getPaintFlags();
			// The title is struck through only for to-do events already marked done. Every other
			// case clears the flag, because a reused view may still have it set.
			if(todo && done) {
				flags |= Paint.STRIKE_THRU_TEXT_FLAG;
			} else {
				flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
			}
			holder.titleView.setPaintFlags(flags);
			
			holder.dayView.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			holder.monthView.setText(DateFormat.format("MMM", date));
			holder.yearView.setText(String.valueOf(cal.get(Calendar.YEAR)));
			holder.weekView.setText(DateFormat.format("EEE", date));
			holder.titleView.setText(title);
			
			// does it _require_ attention?
			if(days == 0 || (days > 0 && todo && !done)) {
				// red if yes
				holder.yearLayout.setBackgroundColor(Color.RED);
				
			} else if(days < 0) {
				// Worked cases: days 0 gives red; days 3 on an unfinished to-do gives red; days 3
				// on a finished to-do or a non-to-do gives grey; days -2 gives this green.
				holder.yearLayout.setBackgroundColor(Color.parseColor("#388E3C"));
			} else {
				holder.yearLayout.setBackgroundColor(Color.GRAY);
			}
			
			// The joined Name column is read only when an asset is linked. An assetID of 0 hides
			// the asset label.
			if(assetID != 0) {
				String assetName = c.getString(c.getColumnIndexOrThrow("Name"));
				holder.assetView.setVisibility(View.VISIBLE);
				holder.assetView.setText(assetName);
			} else {
				holder.assetView.setVisibility(View.GONE);
			}
			
			holder.remindIcon.setVisibility(remind ? View.VISIBLE : View.GONE);
			holder.repeatIcon.setVisibility(repeat ? View.VISIBLE : View.GONE);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
	        View view = inflater.inflate(R.layout.event_list_item, null, false);
	        ViewHolder holder = new ViewHolder();
	        holder.assetView = (TextView)view.findViewById(R.id.tvAsset);
	        holder.titleView = (TextView)view.findViewById(R.id.tvTitle);
	        holder.remindIcon = (ImageView)view.findViewById(R.id.imgRemind);
	        holder.repeatIcon = (ImageView)view.findViewById(R.id.imgRepeat);
	        holder.dayView = (TextView)view.findViewById(R.id.tvDay);
	        holder.monthView = (TextView)view.findViewById(R.id.tvMonth);
	        holder.yearView = (TextView)view.findViewById(R.id.tvYear);
	        holder.weekView = (TextView)view.findViewById(R.id.tvWeek);
	        holder.doneCheckBox = (CheckBox)view.findViewById(R.id.chkDone);
	        // The listener is attached here too, but bindView detaches and reattaches it around
	        // setChecked for each bind.
	        holder.doneCheckBox.setOnCheckedChangeListener(this);
	        holder.rowLayout = (LinearLayout)view.findViewById(R.id.pnlLayout);
	        holder.yearLayout = (LinearLayout)view.findViewById(R.id.pnlYear);
	        view.setTag(holder);
	        return view;
		}
	    
		public final class ViewHolder {
			public LinearLayout rowLayout;
			public TextView titleView;
			public TextView assetView;
			public ImageView remindIcon;
			public ImageView repeatIcon;
			public CheckBox doneCheckBox;
			public LinearLayout yearLayout;
			public TextView dayView;
			public TextView monthView;
			public TextView yearView;
			public TextView weekView;
		}
		
		/**
		 * Milliseconds to wait before requerying the list after a checkbox changes.
		 */
		private static final int delay = 1000;
		
		@Override
		public void onCheckedChanged(CompoundButton chk, boolean checked) {
			// get event ID from control tag
			int eventID = Integer.parseInt(chk.getTag().toString());
			
			// load event, toggle done, save
			Notice event = Program.database.getEvent(eventID);
			// The event is loaded by the ID from the checkbox tag, its done flag is set to the new
			// state, and it is saved at once.
			event.done = checked;
			Program.database.updateEvent(event);
			
			// change strike-through text
			ViewGroup parent = (ViewGroup)chk.getParent();
			// The title is found through the checkbox's parent, so the strike-through changes
			// right away without waiting for a rebind.
			TextView tvTitle = (TextView)parent.findViewById(R.id.tvTitle);
			int flags = tvTitle.getPaintFlags();
			if(checked) flags |= Paint.STRIKE_THRU_TEXT_FLAG;
			else flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
			tvTitle.setPaintFlags(flags);
			
			// reload events after a short delay
			final Runnable reload = new Runnable() {
				@Override
				public void run() {
					EventActivity.this.reloadEvents(false);
				}
			};
			// The requery is posted one second later on the current thread's looper, so the list
			// refreshes from the database after the immediate strike-through change.
			new Handler().postDelayed(reload, delay);
		}
	}
	
	/**
	 * Closes and stops managing the adapter's current cursor, if there is an adapter, then runs a
	 * new query with searchQuery and has the activity manage the result.
	 */
	public Cursor loadCursor() {
		if(this.eventList.getAdapter() != null) {
			Cursor oldCursor = ((CursorAdapter)this.eventList.getAdapter()).getCursor();
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		Cursor eventCursor = Program.database.queryEvents(0, false, false, false, false, false, this.searchQuery);
		startManagingCursor(eventCursor);
		
		return eventCursor;
	}
	
	/**
	 * true builds a fresh cursor through loadCursor and hands it to the adapter; false requeries
	 * the existing cursor in place.
	 */
	public void reloadEvents(boolean newCursor) {
		if(newCursor) {
			Cursor eventCursor = this.loadCursor();
			((CursorAdapter)this.eventList.getAdapter()).changeCursor(eventCursor);
		} else {
			((CursorAdapter)this.eventList.getAdapter()).getCursor().requery();
		}
	}
	
	/**
	 * Loads the event and its asset. If the asset is archived, it shows a yes/no dialog whose yes
	 * button goes to EventDeleteClickListener; otherwise it opens the editor with the eventId
	 * extra and request code 15.
	 */
	public static void editEvent(EventActivity host, int eventID) {
		Notice event = Program.database.getEvent(eventID);
		Record asset = Program.database.getAsset(event.assetId);
		// getAsset can return null, for example for an event with no asset, and then the editor
		// opens normally.
		if(asset != null && asset.archived) {
			DialogUtils.showDialogRes(host, 0, R.string.cannot_edit_archived, 
					R.string.yes, R.string.no, new EventDeleteClickListener(host, asset, eventID), null);
		} else {
			Intent editIntent = new Intent(host, EditEventActivity.class);
			editIntent.putExtra("eventId", eventID);
			host.startActivityForResult(editIntent, 15);
		}
	}
	
}
