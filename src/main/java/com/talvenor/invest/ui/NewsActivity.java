/*
 * Shows stored news items as a single HTML page in a WebView and lets the user refresh them by
 * pulling down or through the menu. LoadHtmlTask runs buildHtml in the background, which puts one
 * table per news row into the <%CONTENT%> placeholder of the news.html asset, and then loads the
 * page or shows a toast when there is no page. UpdateNewsTask calls InvestUtils.updateNews with
 * the asset list, broadcasts a widget update, and on success starts LoadHtmlTask again. The
 * updating flag blocks overlapping updates and survives recreation. ArticleLinkClient handles
 * every link in the page itself.
 */
package com.talvenor.invest.ui;

import app.util.InvestUtils;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.widget.NewsWidgetProvider;

import app.base.CursorUtils;
import app.db.InvestDatabase;
import app.model.Memo;
import app.ui.ActivityNavigator;
import app.util.AndroidUtils;
import format.NumberFormatter;

import java.io.InputStream;
import java.util.Date;

import ui.listeners.WebReportActivity;

public class NewsActivity extends WebReportActivity {
	
	/**
	 * Passed unchanged to queryNews as its flags argument.
	 */
	private static final int DEFAULT_FLAGS = 0;
	/**
	 * Set in UpdateNewsTask.onPreExecute and cleared in onPostExecute. Both the swipe and menu
	 * handlers check it so only one update runs at a time.
	 */
	public boolean updating;
	public SwipeRefreshLayout refreshLayout;
	public WebView newsView;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The inherited layout may or may not contain a portfolio spinner, so the lookup is
		// null-checked before the spinner is hidden.
		if(this.findViewById(R.id.spPortfolio) != null) {
			this.findViewById(R.id.spPortfolio).setVisibility(View.GONE);
		}
		
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		
        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
        		// A swipe during a running update starts no second task.
        		if(!NewsActivity.this.updating) {
        			new UpdateNewsTask().execute();
        		}
            }
        });
        refreshLayout.setEnabled(true);
        
		
		if(savedInstanceState != null) {
			// If the activity is recreated mid-update, the flag comes back true, and the spinner
			// is switched on again one second later by the posted runnable below.
			this.updating = savedInstanceState.getBoolean("isUpdating");
			if(this.updating) {
				// engage update progress bar
				Runnable refresh = new Runnable() {
	                @Override
	                public void run() {
	                	refreshLayout.setRefreshing(true);
	                }
				};
				new Handler().postDelayed(refresh, 1000);
			}
		}
		this.newsView = (WebView)this.findViewById(R.id.webview);
        // All link clicks in the page go to ArticleLinkClient instead of loading inside the
        // WebView.
        this.newsView.setWebViewClient(new ArticleLinkClient());

        // The page is rebuilt from the database on every create, whether or not an update is
        // running.
        new LoadHtmlTask().execute();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	this.getMenuInflater().inflate(R.menu.news_menu, menu);
        return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
        	ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
            return true;
        case R.id.menUpdate:
	        if (!updating) {
	        	new UpdateNewsTask().execute();
	        }
	        return true;
        case R.id.menSources:
        	Intent intent = new Intent(this, NewsSourcesActivity.class);
            this.startActivity(intent);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isUpdating", this.updating);
	}
	
	public class UpdateNewsTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		public void onPreExecute() {
			// This runs on the UI thread before doInBackground, so the flag is already set by the
			// time any further swipe or menu tap checks it.
			NewsActivity.this.updating = true;
		}
		
		@Override
		public Boolean doInBackground(Void... params) {
			Boolean result = true;
			try {
				// Any exception from the update or the broadcast makes the result false, and
				// onPostExecute then shows the error toast.
				InvestUtils.updateNews(NewsActivity.this, Program.database.queryAssetsByName(false));
				// refresh the news widget
				Context context = NewsActivity.this.getApplicationContext();
				Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
				// The component is set so the APPWIDGET_UPDATE broadcast goes only to
				// NewsWidgetProvider.
				intent.setComponent(new ComponentName(context, NewsWidgetProvider.class));
				context.sendBroadcast(intent);
			} catch(Exception ex) {
				Log.e("InvestControl", "Error updating news: " + ex.getMessage());
				result = false;
			}
			return result;
		}

		@Override
		public void onPostExecute(Boolean success) {
			try {
				Toast msg = null;
				if(success) {
					// After a successful update the page is rebuilt so that new items appear.
					new LoadHtmlTask().execute();
					msg = Toast.makeText(NewsActivity.this, R.string.news_updated_succesfully, Toast.LENGTH_SHORT);
				} else {
					msg = Toast.makeText(NewsActivity.this, R.string.an_error_occurred_during_update, Toast.LENGTH_LONG);
				}
				msg.show();
			} catch(Exception ignore) {}
			// The flag and the spinner are reset on both success and failure, even if the toast
			// failed.
			NewsActivity.this.updating = false;
			
			NewsActivity.this.refreshLayout.setRefreshing(false);
		}
	}
	
	public class LoadHtmlTask extends AsyncTask<Void, Void, String> {

		public ProgressDialog progressDialog;

		@Override
		public void onPreExecute() {
			// Indeterminate dialog shown while buildHtml runs. onPostExecute dismisses it.
			this.progressDialog = ProgressDialog.show(NewsActivity.this, null, NewsActivity.this.getString(R.string.compiling_news), true);
		}

		@Override
		public String doInBackground(Void... params) {
			String html = null;
			try {
				// A null result, whether from an exception or from zero news rows, leads to the
				// no-news toast instead of a page.
				html = NewsActivity.buildHtml(NewsActivity.this);
			} catch(Exception ex) {
			}
			
			return html;
		}

		@Override
		public void onPostExecute(String html) {
			try {
				if(this.progressDialog != null) {
					this.progressDialog.dismiss();
					this.progressDialog = null;
				}
			} catch(Exception ignore) {
				// If the dialog cannot be dismissed, the HTML is not shown either.
				return;
			}
			
			try {
				if(html == null) {
					Toast msg = Toast.makeText(NewsActivity.this, R.string.no_news_items_available, Toast.LENGTH_LONG);
					msg.show();
				} else {
					newsView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			} catch(Exception ignore) {}
		}
	}
	
	/**
	 * Reads the news.html template, appends one item table per news row, then a footer with the
	 * current date, and puts the result in place of the first <%CONTENT%>. It returns null when
	 * there are no rows or when any step throws.
	 */
	public static String buildHtml(NewsActivity activity) {
    	
		Cursor cursor = null;
		StringBuilder html2 = new StringBuilder();
        try {
        	// read in the layout file; it should contain a special
        	// placeholder named "<%CONTENT%>" where the news items go
        	InputStream stream = activity.getAssets().open("news.html");
        	StringBuilder layoutHTML = new StringBuilder(AndroidUtils.readStream(stream));
			stream.close();
			
			// query the news items
			cursor = Program.database.queryNews(DEFAULT_FLAGS);
			// With zero rows it returns null before building anything; the finally block still
			// closes the cursor.
			if(cursor.getCount() == 0) {
				return null;
			}
			
		    while (cursor.moveToNext()) {
		    	int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		    	String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		    	String body = cursor.getString(cursor.getColumnIndexOrThrow("condition"));
		    	Date date = CursorUtils.getDate(cursor, "date");
		    	String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		    	boolean saved = CursorUtils.getBoolean(cursor, "saved");
		    	String author = cursor.getString(cursor.getColumnIndexOrThrow("source"));
		    	
		    	// remove delivered by ...
		    	if(body.contains("<p><sub><i>-- Delivered by")) {
		    		// Cuts the body at the marker, for example "text<p><sub><i>-- Delivered by X"
		    		// becomes "text".
		    		body = body.substring(0, body.indexOf("<p><sub><i>-- Delivered by"));
		    	}
		    	
		    	html2.append("<table class=\"");
		    	// Saved items get the extra saved class on their box.
		    	html2.append(saved ? "item_box saved" : "item_box");
		    	html2.append("\">");
	    		html2.append("<tr>");
	    		html2.append("<td class=\"section\" colspan=\"2\">");
	    		// Title, author and URL are HTML-encoded, while the body is appended as markup.
	    		html2.append(title == null ? "" : TextUtils.htmlEncode(title));
	    		html2.append("</td>");
	    		html2.append("</tr>");
	    		html2.append("<tr>");
	    		html2.append("<td class=\"item\" colspan=\"2\">");
	    		html2.append(body);
	    		html2.append("</td>");
	    		html2.append("</tr>");
	    		html2.append("<tr>");
	    		html2.append("<td class=\"date\">");
	    		html2.append(NumberFormatter.formatDate(activity, date, 4, true));
	    		if(!AndroidUtils.isEmpty(author)) {
	    			html2.append(" - ");
	    			html2.append(TextUtils.htmlEncode(author));	    			
	    		}
	    		html2.append("</td>");
	    		html2.append("<td class=\"link_row\">");
	    		// The eye link carries the article URL itself, so ArticleLinkClient's last branch
	    		// opens it in an external viewer.
	    		html2.append("<a href=\"");
	    		html2.append(url == null ? "" : TextUtils.htmlEncode(url));
	    		html2.append("\">");
        		html2.append("<img src=\"file:///android_asset/img/ic_eye_black_36dp.png\" width=\"24\" height=\"24\" />");
        		html2.append("</a>");
        		html2.append("&nbsp;&nbsp;&nbsp;");
				// The share and save links carry the row ID after a scheme-like prefix, for
				// example share:42 and save:42.
				html2.append("<a href=\"share:");
    			html2.append(id);
				html2.append("\">");
				html2.append("<img src=\"file:///android_asset/img/ic_share_variant_black_36dp.png\" width=\"24\" height=\"24\" />");
				html2.append("</a>");
				html2.append("&nbsp;&nbsp;&nbsp;");
    			html2.append("<a href=\"save:");
    			html2.append(id);
    			html2.append("\">");
    			html2.append("<img src=\"file:///android_asset/img/");
    			// The bookmark icon reflects the current saved state, so the same link shows
    			// whether a tap will save or unsave.
    			html2.append(saved ? "ic_bookmark_off_black_36dp.png" : "ic_bookmark_black_36dp.png");
    			html2.append("\" width=\"24\" height=\"24\" />");
    			html2.append("</a>");
	    		html2.append("</td></tr>");
		    	html2.append("</table><br/>");
		    }
		    cursor.close();
		    
			// COMPILE TOGETHER WITH HTML BOILERPLATE
			AndroidUtils.replaceFirst(layoutHTML, "<%CONTENT%>", html2.append("<p class=\"footer\">").append(NumberFormatter.formatDate(activity, new Date(), 3, true)).append("</p>").toString());
			
			return layoutHTML.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
 		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	/**
	 * Returns true for every URL, so the WebView never navigates by itself. Each link is acted on
	 * here instead.
	 */
	public class ArticleLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("share:")) {
				// Adding 6 skips the six characters of "share:". For example, "share:42" gives 42,
				// and a non-number gives 0 through toIntOrZero.
				int newsId = AndroidUtils.toIntOrZero(url.substring(url.indexOf("share:") + 6));
				Memo item = Program.database.getNews(newsId);
				if(item != null) {
					// The shared text is the title and URL joined by " - ", offered through a
					// chooser.
					String body = item.title + " - " + item.url;
					
					final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					sendIntent.setType("text/plain");
					view.getContext().startActivity(Intent.createChooser(sendIntent, "Share"));
				}
			} else if(url.startsWith("save:")) {
				int newsId = AndroidUtils.toIntOrZero(url.substring(url.indexOf("save:") + 5));
				Memo item = Program.database.getNews(newsId);
				if(item != null) {
					// toggle save
					item.saved = !item.saved;
					InvestDatabase database = Program.database;
					ContentValues values = InvestDatabase.newsValues(item);
					database.db.update("News", values, "_id = " + item.id, null);
					
					// The page is rebuilt here on the calling thread, not through LoadHtmlTask, so
					// there is no progress dialog for this reload.
					String html = buildHtml(NewsActivity.this);
					newsView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			} else {
				try {
				    // Every other URL is handed to an ACTION_VIEW intent. If starting it throws,
				    // only a log line is written.
				    Intent i = new Intent(Intent.ACTION_VIEW);  
				    i.setData(Uri.parse(url));  
				    NewsActivity.this.startActivity(i);
				} catch(Exception ex) {
					Log.e("InvestControl", "Error launching url " + url);
				}
			}
			return true;
		}
	}
}
