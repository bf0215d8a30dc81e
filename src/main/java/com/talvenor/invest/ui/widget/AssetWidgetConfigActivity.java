/*
 * Configuration screen for a newly placed asset widget. It lists a total entry with value 0 plus
 * every portfolio. On save it stores the chosen id as setting "assetWidgetPort_<widgetId>", draws
 * the widget once through AssetWidgetProvider.updateWidget, and returns RESULT_OK with the widget
 * id. The result is set to cancelled at the start, so leaving without saving reports
 * RESULT_CANCELED.
 */
package com.talvenor.invest.ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.Program;

import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;

import app.db.InvestDatabase;

import java.util.ArrayList;
import java.util.List;

import ui.listeners.DateEditActivity;

public class AssetWidgetConfigActivity extends DateEditActivity {
    
    /**
     * Taken from the launching intent; INVALID_APPWIDGET_ID if the extra is missing, and 0 if
     * there are no extras at all.
     */
    public int widgetId;
    public Spinner spinner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asset_widget_config);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set before anything else, so any exit other than saveAndFinish returns RESULT_CANCELED;
        // the widget host treats that as the widget not being added.
        setResult(RESULT_CANCELED);    
        
        spinner = findViewById(R.id.spAsset);

        InvestDatabase db = Program.database;
        
        ArrayList<SpinnerItem> items = new ArrayList<>();
        Cursor cursor = db.queryPortfolioList();

        String name = getString(R.string.total_portfolio);
        // Value 0 is the total entry; AssetWidgetProvider.updateWidget shows all assets for 0.
        items.add(new SpinnerItem(R.drawable.ic_folder_black_36dp, 0, name));
        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int portfolioId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));

            items.add(new SpinnerItem(R.drawable.ic_folder_black_36dp, portfolioId, name));
        }
        cursor.close();
        
        spinner = findViewById(R.id.spAsset);        
        ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(this, items);
        spinner.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }        
    }

    @Override
    public void saveAndFinish() {
        // The selected item's value is the portfolio id, or 0 for the first entry.
        int portfolioId = ((SpinnerItem) spinner.getSelectedItem()).value;
        InvestDatabase db = Program.database;
        // Stored as a string; AssetWidgetProvider.onUpdate parses it back with Integer.parseInt.
        db.putSetting("assetWidgetPort_" + widgetId, "" + portfolioId);

        // It is the responsibility of the configuration activity to update
        // the app widget
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The chosen id is passed directly rather than read back from the setting just written.
        AssetWidgetProvider.updateWidget(context, appWidgetManager, widgetId, portfolioId);

        // Make sure we pass back the original AppWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
