/*
 * Shows the stored alerts in a list backed by a database cursor. Each row names its target (a
 * portfolio marked "(P)", an asset, or the total portfolio), shows the condition and an icon for
 * certain actions, and has a switch that writes the enabled flag straight back and requeries. New
 * or edited alerts are handled by EditAlertActivity, and a successful result triggers a requery.
 * editAlert opens the editor, or a confirmation dialog when the alert's asset is archived.
 */
package com.talvenor.invest.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.talvenor.invest.R;
import app.model.Alert;
import app.model.Record;
import app.ui.ActivityNavigator;
import app.ui.DialogUtils;
import format.NumberFormatter;
import ui.listeners.AlertConfirmCallback;
import ui.listeners.AlertItemClickListener;
import ui.listeners.PortfolioScrollListener;
import ui.listeners.NavigationDrawerActivity;
import com.getbase.floatingactionbutton.FloatingActionButton;

import app.base.CursorUtils;

import java.text.SimpleDateFormat;

public class AlertActivity extends NavigationDrawerActivity implements AdapterView.OnItemSelectedListener
{
	public ListView listView;
	public FloatingActionButton addButton;
	
	/**
	 * Both request codes end in a requery in onActivityResult; they only tell creation and editing
	 * apart.
	 */
	static final int REQUEST_CREATE_ALERT	=  9;
	static final int REQUEST_EDIT_ALERT		= 10;
	
	public static final int NONE				= 0;
	
	/**
	 * Binds alert rows and also listens to every row's switch, finding the alert through the id
	 * stored in the switch's tag.
	 */
	public final class AlertCursorAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener 
	{
		public final class AlertViewHolder 
		{
			public ImageView alertIcon;
			public TextView assetName;
			public TextView conditionText;
			public ImageView typeIcon;
			public Switch toggle;
		}
		
		public AlertCursorAdapter(Context context, Cursor c) 
		{
			super(context, c);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			LayoutInflater li = LayoutInflater.from(context);
			View v = li.inflate(R.layout.alert_list_item, null, false);
			
			AlertViewHolder holder = new AlertViewHolder();
			holder.alertIcon = (ImageView)v.findViewById(R.id.imgAlert);
			holder.assetName = (TextView)v.findViewById(R.id.tvAsset);
			holder.conditionText = (TextView)v.findViewById(R.id.tvCondition);
			holder.typeIcon = (ImageView)v.findViewById(R.id.imgType);
			holder.toggle = (Switch)v.findViewById(R.id.onOff);
			// One listener serves all rows, so the row's identity must come from the tag set in
			// bindView, not from this view.
			holder.toggle.setOnCheckedChangeListener(this);
			
			v.setTag(holder);

			return (v);
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) 
		{
			AlertViewHolder holder = (AlertViewHolder)view.getTag();
			SimpleDateFormat dateFormat = CursorUtils.dateFormat;
			
			int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			
			int assetId = cursor.getInt(cursor.getColumnIndexOrThrow("asset_id"));
			int portfolioId = cursor.getInt(cursor.getColumnIndexOrThrow("portfolio_id"));
			String name = null;
			// A portfolio takes precedence over an asset. Note that the portfolio name comes from
			// column "name" and the asset name from column "Name". When both ids are 0, the alert
			// is for the total portfolio.
			if (portfolioId != 0)
				name = cursor.getString(cursor.getColumnIndexOrThrow("name")) + " (P)";
			else if (assetId != 0)
				name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			else
				name = context.getString(R.string.total_portfolio);
			
			// Consecutive alerts on the same target are grouped by hiding the name on all but the
			// first. Example: rows (asset 5, portfolio 0) and (asset 5, portfolio 0) show the name
			// only on the first row. The cursor is stepped back and then forward again so the
			// later column reads come from the current row.
			if (cursor.getPosition()-1 >= 0) 
			{
				cursor.moveToPrevious();
				
				int prevAssetId = cursor.getInt(cursor.getColumnIndexOrThrow("asset_id"));
				int prevPortfolioId = cursor.getInt(cursor.getColumnIndexOrThrow("portfolio_id"));
				if (prevAssetId == assetId && prevPortfolioId == portfolioId) 
					holder.assetName.setVisibility(View.GONE);
				else 
				{
					holder.assetName.setVisibility(View.VISIBLE);
					holder.assetName.setText(name);
				}
				cursor.moveToNext();
			} 
			else 
			{
				holder.assetName.setVisibility(View.VISIBLE);
				holder.assetName.setText(name);
			}
			
			int param = cursor.getInt(cursor.getColumnIndexOrThrow("param"));
			int sres = Alert.paramRes(param);
			String sparam = AlertActivity.this.getString(sres);
			
			int cond = cursor.getInt(cursor.getColumnIndexOrThrow("condition"));
			String scond = null;
			// Condition codes map to operator text; any other code leaves scond null.
			switch(cond)
			{
				case 4: scond = ">"; break;
				case 6: scond = ">="; break;
				case 3: scond = "<"; break;
				case 5: scond = "<="; break;
				case 1: scond = "="; break;
				case 2: scond = "<>"; break;
			}

			double value = cursor.getDouble(cursor.getColumnIndexOrThrow("value"));
			int iAction = cursor.getInt(cursor.getColumnIndexOrThrow("action"));
			boolean enabled = CursorUtils.getBoolean(cursor, "enabled");
			// A disabled alert gets the outline icon.
			int iconRes = (enabled == false) ? R.drawable.ic_alert_outline_black_48dp : R.drawable.ic_alert_black_48dp;
			holder.alertIcon.setImageResource(iconRes);
			// The text is set on every row; the visibility chosen above decides whether it shows.
			holder.assetName.setText(name);
			
			String sValue = sparam + " " + scond + " " + NumberFormatter.formatNumber(value, 0);
			holder.conditionText.setText(sValue);
			
			// Actions 2 and 3 have icons. Any other action hides the icon explicitly, because
			// recycled rows may still show the previous one.
			if (iAction == 2)
			{
				holder.typeIcon.setImageResource(R.drawable.ic_contrast_box_black_24dp);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else if (iAction == 3)
			{
				holder.typeIcon.setImageResource(R.drawable.ic_plus_one_black_24dp);
				holder.typeIcon.setVisibility(View.VISIBLE);
			}
			else
				holder.typeIcon.setVisibility(View.GONE);
			
			// The tag must be set before setChecked, since changing the checked state can fire
			// onCheckedChanged, which reads this tag.
			holder.toggle.setTag(id);
			holder.toggle.setChecked(enabled);
		}

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) 
		{
			// Loads the alert by the id in the tag, saves the new enabled state, then requeries
			// the existing cursor.
			Alert pAlert = Program.database.getAlert((Integer)view.getTag());
			pAlert.enabled = isChecked;
			
			Program.database.updateAlert(pAlert);
			
			AlertActivity.this.refreshList(false);
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		inflateStubLayout(R.layout.alerts, false);
		
		addButton = (FloatingActionButton)findViewById(R.id.fabAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				Intent add = new Intent(AlertActivity.this, EditAlertActivity.class);
				AlertActivity.this.startActivityForResult(add, REQUEST_CREATE_ALERT);
			}
		});
		
		listView = (ListView)findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AlertItemClickListener(this));
		listView.setOnScrollListener(new PortfolioScrollListener(addButton));
		
		// The adapter is not yet set at this point, so loadCursor only opens a new cursor and
		// closes nothing.
		Cursor alerts = loadCursor();
		listView.setAdapter(new AlertCursorAdapter(this, alerts));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK refreshes; both request codes fall through to the same requery.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{
			case REQUEST_EDIT_ALERT:
			case REQUEST_CREATE_ALERT:
				refreshList(false);
			}
		}
	}
	
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.alert_menu, menu);
        
        return (true);
    }
    
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
    		int position, long id) 
    {
    	// Rebuilds the list from a freshly queried cursor rather than requerying the old one.
    	refreshList(true);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) 
    {
    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// The up button returns to MainActivity and finishes this activity.
			ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
			return (true);
		default:
			return (super.onOptionsItemSelected(item));
		}
	}

    /**
     * Any cursor held by the adapter is unmanaged and closed first, so the activity no longer
     * tracks a closed cursor. A new managed cursor of alerts is then returned.
     */
    public final Cursor loadCursor() 
    {
    	if (listView.getAdapter() != null) 
    	{
    		CursorAdapter ca = (CursorAdapter)listView.getAdapter();
    		Cursor alerts = ca.getCursor();
    		stopManagingCursor(alerts);
    		alerts.close();
    	}
    	
    	Cursor alerts = Program.database.queryAlerts(0, false);
    	startManagingCursor(alerts);
    	return (alerts);
    }
    
    /**
     * With reRead, a new cursor is loaded and swapped into the adapter; without it, the current
     * cursor is requeried in place.
     */
    public final void refreshList(boolean reRead) 
    {
    	if (reRead) 
    	{
    		Cursor alerts = loadCursor();
    		CursorAdapter ca = (CursorAdapter)listView.getAdapter();
    		ca.changeCursor(alerts);
    	}
    	else
    	{
    		CursorAdapter aca = (CursorAdapter)listView.getAdapter();
    		Cursor alerts = aca.getCursor();
    		alerts.requery();
    	}
    }
    
    /**
     * An alert whose asset lookup returns null, or whose asset is not archived, opens the editor
     * with its alertId. An alert on an archived asset shows a yes/no dialog instead, and
     * AlertConfirmCallback receives the asset and alert id.
     */
    public static void editAlert(AlertActivity activity, int id)
    {
    	Alert pAlert = Program.database.getAlert(id);
    	
    	Record pAsset =  Program.database.getAsset(pAlert.assetId);
    	if (pAsset == null || pAsset.archived == false)
    	{	
			Intent editA = new Intent(activity, EditAlertActivity.class);
			editA.putExtra("alertId", id);
			activity.startActivityForResult(editA, REQUEST_EDIT_ALERT);
    	}
    	else
    	{
        	DialogUtils.showDialogRes(activity, 0, R.string.cannot_edit_archived, R.string.yes, R.string.no, new AlertConfirmCallback(activity, pAsset, id), null);
    	}    
    }
}
