/*
 * Shows the stored portfolios in a list backed by a database cursor. reloadCursor closes and
 * unmanages the adapter's current cursor before querying a new one, and refreshList either swaps
 * in that new cursor or requeries the existing one. The floating button opens EditPortActivity
 * with request code 4; a RESULT_OK for code 4 or 5 triggers a requery, so the list reflects edits
 * on return.
 */
package com.talvenor.invest.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvenor.invest.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import app.ui.ActivityNavigator;

import ui.listeners.NavigationDrawerActivity;
import ui.listeners.PortfolioItemClickListener;
import ui.listeners.PortfolioScrollListener;

public class PortfolioActivity extends NavigationDrawerActivity
	implements AdapterView.OnItemSelectedListener {
	
	public static final int UNSET_CODE;
	
	public ListView listView;
	public FloatingActionButton fabAdd;
	
	static {
		UNSET_CODE = 0;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        inflateStubLayout(R.layout.portfolios, false);
		
		fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
		fabAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                startActivityForResult(new Intent(PortfolioActivity.this, EditPortActivity.class), 4);
            }

        });

		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new PortfolioItemClickListener(this));
		listView.setOnScrollListener(new PortfolioScrollListener(fabAdd));

		// The adapter is still null here, so reloadCursor skips the close step and only runs the
		// query.
		Cursor cursor = reloadCursor();
		listView.setAdapter(new PortfolioAdapter(this, cursor));

	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
    	}
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Any selection swaps in a freshly queried cursor.
		refreshList(true);
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) { }
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and cancelled results leave the list as it is.
		if ((requestCode == 4 || requestCode == 5) && resultCode == RESULT_OK) {
			refreshList(false);
		}
	}
	
	/**
	 * true replaces the cursor with a new query; false requeries the cursor the adapter already
	 * holds, keeping the same object.
	 */
	public final void refreshList(boolean newCursor) {
		if (newCursor) {
			Cursor cursor = reloadCursor();
			((CursorAdapter) listView.getAdapter()).changeCursor(cursor);
	    } else {
	            ((CursorAdapter) listView.getAdapter()).getCursor().requery();
	    }
	}
	
	public final Cursor reloadCursor() {
		// On the first call the adapter is unset; afterwards the old cursor is released from
		// activity management before it is closed, so the activity no longer deactivates or
		// requeries a closed cursor.
		if (listView.getAdapter() != null) {
			Cursor c = ((CursorAdapter) listView.getAdapter()).getCursor();
			stopManagingCursor(c);
			c.close();
		}
		Cursor cursor = Program.database.queryPortfolioList();
		// The activity then manages the new cursor across its stop, restart and destroy steps.
		startManagingCursor(cursor);
		return cursor;
	}
	
	public final class PortfolioAdapter extends CursorAdapter {

		public PortfolioAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.port_list_item, null, false);
            ViewHolder h = new ViewHolder();
            h.nameView = (TextView) v.findViewById(R.id.tvPortfolio);
            v.setTag(h);
			return v;
		}
		
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
            // Rows alternate backgrounds by cursor position: positions 0, 2, 4 get
            // bg_list_item_alternate and 1, 3 get bg_list_item_default.
            view.setBackgroundResource(cursor.getPosition() % 2 == 0 ? R.drawable.bg_list_item_alternate : R.drawable.bg_list_item_default);
			// The holder set in newView spares a findViewById per bind; the cursor must have a
			// "name" column or getColumnIndexOrThrow throws.
			ViewHolder h = (ViewHolder) view.getTag();
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			h.nameView.setText(name);
		}
		
		public final class ViewHolder {
			public TextView nameView;
		}
		
	}
	
}
