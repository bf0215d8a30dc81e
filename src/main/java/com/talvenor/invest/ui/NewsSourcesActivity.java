/*
 * Lets the user keep a list of news feed URLs, stored in the preferences as one comma-joined
 * string under "rssFeeds". feedUrls mirrors that string: every add or remove edits the list,
 * writes it back through saveFeeds and rebuilds the list and its adapter through reloadFeeds, so
 * on-screen row positions match feedUrls indices. FeedTestTask checks a URL off the main thread by
 * requesting it and treating an HTTP 200 reply as reachable. The Select button offers the built-in
 * feeds from the rssFeeds string array in a single-choice dialog handled by
 * NewsSourceSelectListener.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;

import base.ToolbarActivity;

import app.ui.ActivityNavigator;

import app.util.AndroidUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import ui.listeners.NewsSourceSelectListener;

public class NewsSourcesActivity extends ToolbarActivity implements View.OnClickListener {

    public ListView listView;
    public EditText edUrl;
    public Button btnAdd;
    public Button btnTest;
    public String[] feeds;
    public final ArrayList<String> feedUrls = new ArrayList<>();

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_sources);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((Button) findViewById(R.id.btnSelect)).setOnClickListener(this);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(this);
        feeds = getResources().getStringArray(R.array.rssFeeds);
        edUrl = (EditText) findViewById(R.id.edURL);
        listView = (ListView) findViewById(android.R.id.list);
        // Long-pressing a row opens the context menu whose Remove and Test items are handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Fills feedUrls and the list from the stored string before any click can index into
        // feedUrls.
        reloadFeeds();
    }
    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.news_source_context, menu);
        menu.setHeaderTitle("News Feed");
        
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case android.R.id.home:
	    		ActivityNavigator.startActivityAndFinish(this, PreferencesActivity.class);
	    		return true;
	    		
	    	default:
	    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menRemove:
                // acmi.position is the tapped row, usable as a feedUrls index because reloadFeeds
                // builds both from the same split array; saving then reloading keeps the
                // preferences and the rows in step.
                feedUrls.remove(acmi.position);
                saveFeeds();
                reloadFeeds();
                return true;

            case R.id.menTest:
                // Tests the stored URL of the tapped row, not the text in the input field.
                new FeedTestTask().execute(feedUrls.get(acmi.position));
                return true;
        }
        return false;
    }
    
    @Override
    public void onClick(View v) {
        // The field goes through ensureHttp on every click, Select included, and the text is read
        // back afterwards so url holds the normalised form.
        edUrl.setText(AndroidUtils.ensureHttp(edUrl.getText().toString()));
        String url = edUrl.getText().toString();
        // Only Add and Test need a URL; Select works with an empty field.
        if ((v.getId() == R.id.btnAdd || v.getId() == R.id.btnTest)
                && url.length() == 0) {
            Toast.makeText(this, R.string.enter_valid_rss_feed_url,
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        if (v.getId() == R.id.btnAdd) {
            feedUrls.add(url);
            saveFeeds();
            reloadFeeds();
            edUrl.setText("");
        } else if (v.getId() == R.id.btnTest) {
            new FeedTestTask().execute(url);
        } else if (v.getId() == R.id.btnSelect) {
            
            String[] rssFeeds = getResources().getStringArray(R.array.rssFeeds);
            
            // entries are "name|url"; show only the names
            for (int i = 0; i < rssFeeds.length; i++) {
                String siteName = rssFeeds[i];
                // Every array entry must contain "|"; for one without it indexOf yields -1 and
                // substring throws.
                rssFeeds[i] = siteName.substring(0, siteName.indexOf("|"));
            }
            
            // A checked index of -1 means no item starts selected.
            AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.choose_feed)
                .setSingleChoiceItems(rssFeeds, -1, new NewsSourceSelectListener(this))
                .create();
            dialog.show();
            
        }
    }

    /**
     * Runs one HTTP reachability check; the Test button stays disabled and a progress dialog shows
     * from onPreExecute until onPostExecute.
     */
    public final class FeedTestTask extends AsyncTask<String, Void, Boolean> {

        public ProgressDialog dlg;
        
        @Override
        public final void onPreExecute() {
            btnTest.setEnabled(false);
            dlg = ProgressDialog.show(NewsSourcesActivity.this, null, "Testing feed. Please wait... ", true);
        }
        
        @Override
        public final Boolean doInBackground(String... params) {
            
            String url = params[0];
            
            boolean isValid = false;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                // Only a 200 response counts as valid; any other code, or any exception such as a
                // malformed URL or a network failure, yields false. Example: a 404 reply returns
                // false.
                isValid = con.getResponseCode() == HttpURLConnection.HTTP_OK;
                con.disconnect();
            } catch (Exception e1) {
                isValid = false;
            }
            
            return isValid;
        }
        
        @Override
        public final void onPostExecute(Boolean result) {
            
            try {
	            if (dlg != null) {
	                dlg.dismiss();
	                dlg = null;
	            }
	            
	            btnTest.setEnabled(true);
	            
	            if (result) {
	                Toast.makeText(NewsSourcesActivity.this, R.string.feed_test_ok, Toast.LENGTH_LONG)
	                    .show();
	            } else {
	                Toast
	                    .makeText(NewsSourcesActivity.this, R.string.feed_could_not_be_accessed,
	                        Toast.LENGTH_LONG).show();
	            }
	            
            } catch (Exception e) { }
            
        }
        
    }

    /**
     * Rebuilds feedUrls from the "rssFeeds" string. Example: "a,b," splits into ["a","b"] because
     * String.split drops trailing empty strings, so the trailing comma written by saveFeeds adds
     * no empty row. An entry containing "|" is cut to the text before it in feedUrls, while the
     * adapter still shows the uncut entry.
     */
    public final void reloadFeeds() {

        feedUrls.clear();
        String feedString = Program.prefs.getString("rssFeeds", null);
        if (!AndroidUtils.isEmpty(feedString)) {

            String[] feedsArray = feedString.split(",");
            for (String feedUrl : feedsArray) {

                if (feedUrl.contains("|")) {
                    feedUrl = feedUrl.substring(0, feedUrl.indexOf("|"));
                }

                feedUrls.add(feedUrl);

            }

            listView.setAdapter(new ArrayAdapter<>(this, R.layout.news_feed_list_item,
                    R.id.tvText, feedsArray));

        } else {
            // With no stored feeds the adapter is removed, so the list's empty view shows.
            listView.setAdapter(null);
        }

    }
    
    /**
     * Writes each URL followed by a comma, e.g. ["a","b"] becomes "a,b,", and an empty list
     * becomes the empty string.
     */
    public final void saveFeeds() {
        StringBuilder sb = new StringBuilder();
        for (String feedUrl : feedUrls) {
            sb.append(feedUrl);
            sb.append(",");
        }

        SharedPreferences.Editor edit = Program.prefs.edit();
        edit.putString("rssFeeds", sb.toString());
        edit.apply();
    }
    
}
