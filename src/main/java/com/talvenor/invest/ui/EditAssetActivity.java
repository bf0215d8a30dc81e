/*
 * Lets the user create, copy or edit one asset record: onCreate wires the form, fills spinners and
 * autocomplete lists from the database, and loads an existing record when an assetId extra is
 * given. Choosing a type in typeSpinner shows or hides the fields that apply to that type. Typing
 * a name can start a background symbol search whose results fill the name dropdown. Saving runs
 * saveAndFinish for validation and confirmations, then collectAndSave to copy the form into the
 * Record, then persistAsset to write it, fix up transactions, link portfolios and finish.
 * priceUrl, priceExpr and confirmedSameSymbol are kept across recreation through the
 * saved-instance bundle.
 */
package com.talvenor.invest.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;
import com.talvenor.invest.ui.widget.AssetWidgetProvider;

import format.NumberFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;

import ui.listeners.AssetDataUpdateThread;
import ui.listeners.AssetDeleteListener;
import ui.listeners.CancelDialogClickListener;
import ui.listeners.CancelDialogOnClickListener;
import ui.listeners.CompositionSaveListener;
import ui.listeners.EditMenuBaseActivity;
import ui.listeners.RemainingPercentFocusListener;

import me.gujun.android.taggroup.TagGroup;

import app.model.FundComposition;
import app.model.Measurements;
import app.model.Plan;
import app.model.Record;
import app.model.Timed;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.DialogUtils;
import app.ui.SpinnerItem;

import app.util.AndroidUtils;
import app.util.InvestUtils;

/**
 * Handles both button clicks and spinner selections itself; typeSpinner and updateModeSpinner are
 * the spinners routed to onItemSelected.
 */
public class EditAssetActivity extends EditMenuBaseActivity
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public Spinner typeSpinner, currencySpinner, updateModeSpinner;
	public Spinner riskSpinner, weightSpinner, sectorSpinner, basePortSpinner;
	public Spinner baseAssetSpinner, subTypeSpinner;
	public EditText symbolInput;
	public CheckBox dailyUpdateCheck, archivedCheck, liquidOnExpCheck;
	public EditText notesInput, faceValueInput, interestInput, infoUrlInput, redemptionInput, priceFactorInput;
	public AutoCompleteTextView nameInput, institutionInput, field1Input, field2Input;
  public TextView faceValueLabel, interestLabel, expirationLabel, redemptionLabel, sectorLabel;
  public TextView riskLabel, baseAssetLabel, subTypeLabel, priceFactorLabel;
  public TagGroup tagGroup;
  public TextView symbolLabel, updateModeLabel, currencyLabel, institutionLabel, field1Label, field2Label;
  public Button compositionButton;
  public ImageButton clearExpirationButton, editPriceExprButton;

  /**
   * Replaced with a new adapter each time a symbol search returns results.
   */
  public ArrayAdapter<String> suggestionAdapter;

	/**
	 * The loaded record when editing or copying, null for a brand new asset until collectAndSave
	 * creates one.
	 */
	public Record asset;
	/**
	 * 1 when an existing record is updated, 0 when a record is inserted, which includes copies.
	 */
	public int editMode;
	/**
	 * Only read from the intent for new assets; stays -1 when the extra is absent, and
	 * persistAsset links a portfolio only when it is positive.
	 */
	public int portfolioId;
	public boolean isCopy = false;
	/**
	 * Set once the user accepts a duplicate symbol or name, so the repeated saveAndFinish call
	 * skips that check.
	 */
	public boolean confirmedSameSymbol;
	/**
	 * Filled from the record, from EditExpressionActivity's result (request code 16) or from saved
	 * state; update mode 2 needs both.
	 */
	public String priceExpr, priceUrl;
	/**
	 * Created on first use by the composition button when none was parsed from the record.
	 */
	public FundComposition composition;


  @Override
  public void onClick( View v ) {
    switch( v.getId() ) {
      case R.id.btnComposition:
        // A new asset has no parsed composition, so an empty one seeds the dialog fields.
        if( composition == null )
          composition = new FundComposition();
				final View layout = LayoutInflater.from(this).inflate(R.layout.fund_composition, null);
				final EditText stocks = (EditText)layout.findViewById(R.id.edStocks),
            bonds = (EditText)layout.findViewById(R.id.edBonds),
            currencies = (EditText)layout.findViewById(R.id.edCurrencies),
            realEstate = (EditText)layout.findViewById(R.id.edRealEstate),
            cash = (EditText)layout.findViewById(R.id.edCash),
            other = (EditText)layout.findViewById(R.id.edOther);
        stocks.setText(""+composition.stocks);
        bonds.setText(""+composition.bonds);
        currencies.setText(""+composition.currencies);
        realEstate.setText(""+composition.realEstate);
        cash.setText(""+composition.cash);
        // Other is shown as a derived value from getOther rather than a stored field, and it is
        // not passed to the save listener below.
        other.setText(""+composition.getOther());
        // One focus listener instance is shared by the first four fields; cash and other get none.
        stocks.setOnFocusChangeListener(new RemainingPercentFocusListener(stocks, bonds, currencies, realEstate, cash, other));
        bonds.setOnFocusChangeListener(stocks.getOnFocusChangeListener());
        currencies.setOnFocusChangeListener(stocks.getOnFocusChangeListener());
        realEstate.setOnFocusChangeListener(stocks.getOnFocusChangeListener());
        AlertDialog dlg = new AlertDialog.Builder( this )
          .setView(layout)
          .setTitle(R.string.fund_composition)
          .setPositiveButton("OK", new CompositionSaveListener(this, stocks, bonds, currencies, realEstate, cash))
          .setNegativeButton(R.string.cancel, new CancelDialogOnClickListener())
          .create();
        dlg.show();
        break;
      case R.id.btnClearExp:
        // Clearing date is what leaves the expiration empty on save, since collectAndSave copies
        // date straight into the record.
        date = null;
        updateDateText();
        break;
      case R.id.btnEditPriceExpr:
        Intent intent = new Intent(this, EditExpressionActivity.class);
        // When no price URL has been chosen yet, the info URL is offered as the starting point for
        // the expression editor.
        intent.putExtra("url", AndroidUtils.isEmpty(priceUrl) ? infoUrlInput.getText().toString() : priceUrl );
        intent.putExtra("expression", priceExpr);
        intent.putExtra("symbol", symbolInput.getText().toString());
        intent.putExtra("name", nameInput.getText().toString());
        intent.putExtra("expiration", date!=null?DateFormat.getDateInstance(DateFormat.SHORT).format(date):null);
        // Request code 16 is matched in onActivityResult to read back the url and expression
        // extras.
        startActivityForResult(intent, 16);
        break;
      case R.id.btnOpenUrl:
        if( infoUrlInput.getText().length()>0 ) {
          try {
            // The {symbol} and {name} placeholders are filled from the current inputs, so a
            // template ending in "quote/{symbol}" with symbol ABC opens "quote/ABC".
            AndroidUtils.openUri(this, infoUrlInput.getText().toString()
              .replace("{symbol}", symbolInput.getText().toString())
              .replace("{name}", nameInput.getText().toString()));
          } catch( Exception e ) {
            // Any failure to open the address, including a malformed one, ends in this toast
            // instead of a crash.
            Toast.makeText(this, R.string.cannot_open_url, Toast.LENGTH_LONG).show();
          }
        }
        break;
      default:
        break;
    }
  }


  /**
   * Queries the quote provider's search endpoint off the UI thread and turns matches into "name -
   * symbol" strings for the name dropdown.
   */
  public final class SymbolSearchTask extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		public final ArrayList<String> doInBackground( String... params ) {
			// params[0] is the typed text and params[1] is the type spinner's item id as a string,
			// parsed to 0 when not a number.
			String query = params[0];
			int level = AndroidUtils.toIntOrZero(params[1]);
			ArrayList<String> suggestions = null;
			try {
				// The provider base URL comes from the quoteProviderUrl preference, falling back
				// to InvestUtils.QUOTE_PROVIDER, and the query is URL-encoded as UTF-8.
				URL url = new URL(String.format("%s/v1/finance/search?q=%s", Program.prefs.getString("quoteProviderUrl", InvestUtils.QUOTE_PROVIDER), URLEncoder.encode(query, "UTF-8")));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Safari/537.36");
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(20000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				// Only the first line of the response is read, so the whole JSON body is expected
				// on one line.
				String json = reader.readLine();
				reader.close();
				urlConnection.disconnect();
				// Anything before the first opening brace is dropped so JSONObject starts at the
				// object itself.
				json = json.substring(json.indexOf("{"));
				JSONObject obj = new JSONObject(json);
				JSONArray result = obj.getJSONArray("quotes");
				suggestions = new ArrayList<String>();
				for( int i=0; i<result.length(); i++ ) {
					obj = result.getJSONObject(i);
					String type = obj.getString("quoteType");
					// Type levels 0 and 1 accept EQUITY results and level 4 accepts INDEX results;
					// every other level yields an empty list.
					if( level==0 && "EQUITY".equals(type) || level==1 && "EQUITY".equals(type) || level==4 && "INDEX".equals(type) ) {
						String strSymbol = obj.getString("symbol");
						// A leading caret is removed, so a result with symbol "^ABC" is offered as
						// "ABC".
						if( strSymbol.startsWith("^") ) strSymbol = strSymbol.substring(1);
						// Whitespace runs in the short name collapse to one space, so "Acme
						// Corp" with symbol ABC becomes "Acme  Corp - ABC" with a single space,
						// later split by onItemClick at the last " - ".
						suggestions.add(obj.getString("shortname").replaceAll("\\s+", " ") + " - " + strSymbol);
					}
				}
			} catch( Exception e ) {
				// Any network or JSON failure returns null, which onPostExecute treats as "leave
				// the dropdown as it is".
				suggestions = null;
			}
			return suggestions;
		}

		@Override
		public final void onPostExecute( ArrayList<String> result ) {
			try {
				if( result!=null ) {
					// A fresh adapter is built from the results and the dropdown is opened right
					// away; an empty list still replaces the previous suggestions.
					String[] arr = result.toArray(new String[result.size()]);
					suggestionAdapter = new ArrayAdapter<String>(EditAssetActivity.this, android.R.layout.simple_dropdown_item_1line, arr);
					suggestionAdapter.setNotifyOnChange(true);
					nameInput.setAdapter(suggestionAdapter);
					nameInput.showDropDown();
				}
			} catch( Exception e ) {
			}
		}
	}

	@Override
	public final void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asset_edit);
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Only these three values are restored here; they are the ones onSaveInstanceState writes.
    if( savedInstanceState!=null ) {
      priceUrl = savedInstanceState.getString("priceUrl");
      priceExpr = savedInstanceState.getString("priceExpr");
      confirmedSameSymbol = savedInstanceState.getBoolean("confirmedSameSymbol");
    }

		typeSpinner = (Spinner)findViewById(R.id.spType);
		typeSpinner.setOnItemSelectedListener(this);
		symbolLabel = (TextView)findViewById(R.id.tvSymbol);
		symbolInput = (EditText)findViewById(R.id.edSymbol);
		nameInput = (AutoCompleteTextView)findViewById(R.id.edName);
		sectorLabel = (TextView)findViewById(R.id.tvSector);
		sectorSpinner = (Spinner)findViewById(R.id.spSector);
		faceValueLabel = (TextView)findViewById(R.id.tvFaceValue);
		faceValueInput = (EditText)findViewById(R.id.edFaceValue);
		interestLabel = (TextView)findViewById(R.id.tvInterest);
		interestInput = (EditText)findViewById(R.id.edInterest);
		expirationLabel = (TextView)findViewById(R.id.tvExpiration);
		dateField = (EditText)findViewById(R.id.edExpiration);
		redemptionLabel = (TextView)findViewById(R.id.tvRedemption);
		redemptionInput = (EditText)findViewById(R.id.edRedemption);
		// Tapping the expiration field opens the date picker rather than the keyboard.
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showDatePicker();
			}
		});
    clearExpirationButton = (ImageButton)findViewById(R.id.btnClearExp);
    clearExpirationButton.setOnClickListener(this);
		updateModeLabel = (TextView)findViewById(R.id.tvUpdateMode);
		updateModeSpinner = (Spinner)findViewById(R.id.spUpdateMode);
		updateModeSpinner.setOnItemSelectedListener(this);
		infoUrlInput = (EditText)findViewById(R.id.edInfoURL);
		institutionLabel = (TextView)findViewById(R.id.tvInstitution);
		institutionInput = (AutoCompleteTextView)findViewById(R.id.edInstitution);
		field1Label = (TextView)findViewById(R.id.tvField1);
		field1Input = (AutoCompleteTextView)findViewById(R.id.edField1);
		// The two custom field labels come from preferences, with fixed defaults when unset.
		field1Label.setText(Program.prefs.getString("tag1Label", "Custom Field 1"));
		field2Label = (TextView)findViewById(R.id.tvField2);
		field2Input = (AutoCompleteTextView)findViewById(R.id.edField2);
		field2Label.setText(Program.prefs.getString("tag2Label", "Custom Field 2"));
    tagGroup = (TagGroup)findViewById(R.id.tagGroup);
		notesInput = (EditText)findViewById(R.id.edNotes);
		currencyLabel = (TextView)findViewById(R.id.tvCurrency);
		currencySpinner = (Spinner)findViewById(R.id.spCurrency);
		currencySpinner.setOnTouchListener( new View.OnTouchListener() {
      @Override
      public boolean onTouch( View v, MotionEvent event ) {
        // A count of 2 means only the two leading entries from loadCurrencies exist, so no
        // currency records have been created yet.
        if( event.getAction()==MotionEvent.ACTION_UP && currencySpinner.getCount()==2 ) {
          DialogUtils.showDialogRes( EditAssetActivity.this, R.string.no_currencies, R.string.no_currencies_have_been_created,
                                  R.string.yes, R.string.no, new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
              // Starts this same activity for a type 5 record; request code 0 makes
              // onActivityResult reload the currency list.
              Intent intent = new Intent(EditAssetActivity.this, EditAssetActivity.class);
              intent.putExtra( "type", 5 );
              intent.putExtra( "portfolioId", portfolioId );
              startActivityForResult( intent, 0 );
            }
          }, null );
        }
        // Returning false lets the spinner still handle the touch and open normally.
        return false;
      }
    } );
		currencySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				// Position 1 is the "(new)" entry added by loadCurrencies, so selecting it starts
				// currency creation.
				if( position==1 ) {  // Create New
					Intent intent = new Intent(EditAssetActivity.this, EditAssetActivity.class);
          intent.putExtra( "type", 5 );
          intent.putExtra( "portfolioId", portfolioId );
					startActivityForResult( intent, 0 );
				}
			}
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
			}
		} );
		riskLabel = (TextView)findViewById(R.id.tvRisk);
		riskSpinner = (Spinner)findViewById(R.id.spRisk);
		weightSpinner = (Spinner)findViewById(R.id.spWeight);
		basePortSpinner = (Spinner)findViewById(R.id.spBasePort);
    editPriceExprButton = (ImageButton)findViewById(R.id.btnEditPriceExpr);
    editPriceExprButton.setOnClickListener(this);
    findViewById(R.id.btnOpenUrl).setOnClickListener(this);
		dailyUpdateCheck = (CheckBox)findViewById(R.id.chkDailyUpdate);
    compositionButton = (Button)findViewById(R.id.btnComposition);
    compositionButton.setOnClickListener(this);
		baseAssetLabel = (TextView)findViewById(R.id.tvBaseAsset);
		baseAssetSpinner = (Spinner)findViewById(R.id.spBaseAsset);
		subTypeLabel = (TextView)findViewById(R.id.tvSubType);
		subTypeSpinner = (Spinner)findViewById(R.id.spSubType);
		priceFactorLabel = (TextView)findViewById(R.id.tvPriceFactor);
		priceFactorInput = (EditText)findViewById(R.id.edPriceFactor);
		liquidOnExpCheck = (CheckBox)findViewById(R.id.chkLiquidOnExp);
		archivedCheck = (CheckBox)findViewById(R.id.chkArchived);
		archivedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				// The archive warning is shown only when the box is newly checked, not when a
				// record that is already archived is loaded.
				if( isChecked && (asset==null || !asset.archived) ) {
					DialogUtils.showCheckboxDialog( EditAssetActivity.this, getString(R.string.archive_item),
						getString(R.string.must_enable_archived_items), "dlgArchiveItem", true, true, null );
				}
			}
		});

		loadCurrencies();

		// CursorAdapter needs an _id column, so a constant 0 is selected; DISTINCT then still
		// collapses duplicates by institution.
		Cursor cursor = Program.database.db.rawQuery("SELECT DISTINCT 0 AS _id, institution "
			+ "FROM Asset WHERE institution IS NOT NULL ORDER BY institution", null );
		startManagingCursor(cursor);
		SimpleCursorAdapter ad = new SimpleCursorAdapter( this, android.R.layout.simple_dropdown_item_1line,
			cursor, new String[] { "institution" }, new int[] { android.R.id.text1 } );
		// Column 1 is the institution text, which becomes what the field receives when a
		// suggestion is picked.
		ad.setStringConversionColumn(1);
		institutionInput.setAdapter(ad);

		// Same pattern as the institution list, built from the distinct values of tag_1.
		cursor = Program.database.db.rawQuery("SELECT DISTINCT 0 AS _id, tag_1 "
			+ "FROM Asset WHERE tag_1 IS NOT NULL ORDER BY tag_1", null );
		startManagingCursor(cursor);
		ad = new SimpleCursorAdapter( this, android.R.layout.simple_dropdown_item_1line,
			cursor, new String[] { "tag_1" }, new int[] { android.R.id.text1 } );
		ad.setStringConversionColumn(1);
		field1Input.setAdapter(ad);

		// Same pattern again for tag_2, feeding the second custom field.
		cursor = Program.database.db.rawQuery("SELECT DISTINCT 0 AS _id, tag_2 "
			+ "FROM Asset WHERE tag_2 IS NOT NULL ORDER BY tag_2", null );
		startManagingCursor(cursor);
		ad = new SimpleCursorAdapter( this, android.R.layout.simple_dropdown_item_1line,
			cursor, new String[] { "tag_2" }, new int[] { android.R.id.text1 } );
		ad.setStringConversionColumn(1);
		field2Input.setAdapter(ad);

		// Only type 0 assets are offered as base assets, after a leading "(none)" entry that
		// collectAndSave maps to id 0.
		cursor = Program.database.queryAssetsByType(0);
		String noneStr = "("+getString(R.string.none)+")";
		AndroidUtils.fillSpinner(this, baseAssetSpinner, cursor, "symbol", new String[] { noneStr } );
		cursor.close();

    // The item values 0, 1 and 2 are the update modes stored on the record; saveAndFinish and
    // onItemSelected compare against them.
    ArrayList<SpinnerItem> items = new ArrayList<>();
    items.add(new SpinnerItem(0, getString(R.string.manual_only)));
    items.add(new SpinnerItem(1, getString(R.string.quote_provider)));
    items.add(new SpinnerItem(2, getString(R.string.page_capture)));
    ArrayAdapter<SpinnerItem> modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
    modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    for( SpinnerItem item : items )
      modeAdapter.add(item);
    updateModeSpinner.setAdapter(modeAdapter);

		// Portfolios follow a "(none)" entry, so position 0 means no base portfolio.
		cursor = Program.database.queryPortfolioList();
		noneStr = "("+getString(R.string.none)+")";
		AndroidUtils.fillSpinner(this, basePortSpinner, cursor, "name", new String[] { noneStr } );
		cursor.close();

		if( getIntent().hasExtra("assetId") ) {
			setTitle(R.string.edit_item);
			// A copy starts from the source record's values but is saved as a new insert because
			// editMode becomes 0.
			isCopy = getIntent().getBooleanExtra("isCopy", false);
			editMode = isCopy ? 0 : 1;
			asset = Program.database.getAsset(getIntent().getIntExtra("assetId", 0));
			// A missing record closes the screen before any field is touched.
			if( asset==null ) {
				finish();
				return;
			}
			symbolInput.setText(asset.symbol);
			nameInput.setText(isCopy ? String.format(getString(R.string.copy_of_s), asset.name) : asset.name);
			infoUrlInput.setText(asset.infoUrl);
			institutionInput.setText(asset.institution);
			field1Input.setText(asset.tag1);
			field2Input.setText(asset.tag2);
			if( !AndroidUtils.isEmpty(asset.tags) ) {
			  String[] tags = asset.tags.split(",");
			  tagGroup.setTags(tags);
      }
			notesInput.setText(asset.notes);
			// Stored type 99 maps to the last spinner position; saveAndFinish maps that position
			// back to 99.
			typeSpinner.setSelection( asset.type==99 ? typeSpinner.getCount()-1 : asset.type );
			// Currency id 0 means the "(local)" entry, which is left as the default selection.
			if( asset.currencyId!=0 )
				AndroidUtils.selectItemById(currencySpinner, asset.currencyId);
			riskSpinner.setSelection(asset.risk);
			sectorSpinner.setSelection(asset.sector);
			weightSpinner.setSelection(asset.weight);
			AndroidUtils.selectItemById(basePortSpinner, asset.basePortId);
			AndroidUtils.selectItemById(updateModeSpinner, asset.updateMode);
			dailyUpdateCheck.setChecked(asset.dailyUpdate);
			date = asset.expiration;
			// Zero rate, redemption and face value leave their inputs blank rather than showing 0.
			if( asset.rate!=0 )
				interestInput.setText(Float.toString(asset.rate));
			if( asset.redemption!=0 )
				redemptionInput.setText(Integer.toString(asset.redemption));
			// subtype holds the option type plus one (see collectAndSave), so one is subtracted to
			// get the spinner position.
			updateSubTypes(asset.type, asset.subtype-1);
			if( asset.faceValue!=0 )
				faceValueInput.setText(Double.toString(asset.faceValue));
			if( asset.type==1 )
				composition = FundComposition.parse(asset.composition);
			if( asset.baseAssetId!=0 )
				AndroidUtils.selectItemById(baseAssetSpinner, asset.baseAssetId);
			// The price factor is always shown, formatted by NumberFormatter with 1 passed as its
			// second argument.
			priceFactorInput.setText(NumberFormatter.formatAmount(asset.priceFactor, 1, null));
			liquidOnExpCheck.setChecked(asset.liquidOnExpiration);
			archivedCheck.setChecked(asset.archived);

			priceExpr = asset.priceExpr;
			priceUrl = asset.priceUrl;
		} else {
			editMode = 0;
			// A new asset can be preselected to a type by the caller, for example type 5 when
			// created from the currency spinner.
			int assetType = getIntent().getIntExtra("type",0);
			typeSpinner.setSelection(assetType);
			portfolioId = getIntent().getIntExtra("portfolioId", -1);
		}

		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// A non-null tag marks a programmatic setText from onItemClick, which must not
				// start another search.
				if( nameInput.getTag()!=null )
					return;
				int assetType = typeSpinner.getSelectedItemPosition();
				// Searching starts only after three characters and only for type positions 0 and
				// 4.
				if( s.length()>2 && (assetType==0 || assetType==4) ) {
					new SymbolSearchTask().execute(s.toString(), typeSpinner.getSelectedItemId()+"");
				}
			}
		});

		nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String str = (String) parent.getItemAtPosition(position);
				// Splitting on the last " - " keeps any " - " inside the name itself, so "Alpha -
				// Beta - AB" gives name "Alpha - Beta" and symbol "AB".
				String name = str.substring(0, str.lastIndexOf(" - "));
				String symbol = str.substring(str.lastIndexOf(" - ")+3);
				if( symbol.startsWith("^") ) symbol = symbol.substring(symbol.indexOf("^"));
				symbolInput.setText(symbol);
				// The tag is set around setText so afterTextChanged returns early, then cleared so
				// later typing searches again.
				nameInput.setTag("disabled");
				nameInput.setText(name);
				nameInput.setTag(null);
			}
		});

		symbolInput.requestFocus();
		// Writes the current date, or its absence, into the expiration field once the form is
		// filled.
		updateDateText();
	}

	/**
	 * Copies every form value into asset, creating the Record for new assets, then either asks
	 * whether to add a transaction or goes straight to persistAsset.
	 */
	public final void collectAndSave( String symbol, String name, int assetType, int updateMode, boolean changedAssetKind ) {

		int currencyId = 0;
		// Positions 0 and 1 are "(local)" and "(new)", so only later positions carry a currency
		// id; otherwise 0 is stored.
		if( currencySpinner.getSelectedItemPosition()>1 )
			currencyId = ((SpinnerItem)currencySpinner.getSelectedItem()).value;
		int baseAssetId = 0;
		if( baseAssetSpinner.getSelectedItemPosition()>0 )
			baseAssetId = ((SpinnerItem)baseAssetSpinner.getSelectedItem()).value;
		// The option type is stored as spinner position plus one so that 0 can mean "not an
		// option"; position 2 is saved as 3.
		int optionType = assetType==6 ? subTypeSpinner.getSelectedItemPosition()+1 : 0;

		String url = AndroidUtils.ensureHttp(infoUrlInput.getText().toString());

		if( asset==null )
			asset = new Record();
		asset.symbol = symbol;
		asset.name = name;
		asset.type = assetType;
		asset.infoUrl = url;
		// Empty institution and custom fields are stored as null rather than empty strings,
		// matching the IS NOT NULL filters used for suggestions.
		asset.institution = institutionInput.getText().length()>0?institutionInput.getText().toString():null;
		asset.tag1 = field1Input.getText().length()>0?field1Input.getText().toString():null;
		asset.tag2 = field2Input.getText().length()>0?field2Input.getText().toString():null;
		// Tags are trimmed and joined with commas, so tags "a " and " b" are stored as "a,b"; no
		// tags stores null, and onCreate splits on the same comma.
		if( tagGroup.getTags()!=null && tagGroup.getTags().length>0 ) {
		  StringBuilder sb = new StringBuilder();
      for( String tag : tagGroup.getTags() ) {
        if( sb.length()>0 ) sb.append(",");
        sb.append(tag.trim());
      }
      asset.tags = sb.toString();
    } else
      asset.tags = null;
		asset.notes = notesInput.getText().toString();
		asset.currencyId = currencyId;
		asset.updateMode = updateMode;
		asset.priceUrl = priceUrl;
		asset.priceExpr = priceExpr;
		asset.dailyUpdate = dailyUpdateCheck.isChecked();
		asset.risk = riskSpinner.getSelectedItemPosition();
		asset.sector = sectorSpinner.getSelectedItemPosition();
		asset.weight = weightSpinner.getSelectedItemPosition();
		int basePort = 0;
		if( basePortSpinner.getSelectedItemPosition()>0 )
			basePort = ((SpinnerItem)basePortSpinner.getSelectedItem()).value;
		asset.basePortId = basePort;
		asset.expiration = date;
		asset.redemption = AndroidUtils.toIntOrZero(redemptionInput.getText().toString());
		asset.faceValue = AndroidUtils.toDoubleOrZero(faceValueInput.getText().toString());
		asset.rate = AndroidUtils.toFloatOrZero(interestInput.getText().toString());
		asset.baseAssetId = baseAssetId;
		asset.subtype = optionType;
		float priceFactor = 0;
		// A blank or unparsable factor falls back to 0 instead of stopping the save.
		try{
		  priceFactor = Float.parseFloat(priceFactorInput.getText().toString());
		}catch( Exception e ){}
		asset.priceFactor = priceFactor;
		asset.liquidOnExpiration = liquidOnExpCheck.isChecked();
		asset.archived = archivedCheck.isChecked();
		// Composition is written only for type 1 with a composition present; otherwise the record
		// keeps whatever composition it already had.
		if( asset.type==1 && composition!=null )
			asset.composition = composition.toString();

		// New and copied records ask about a first transaction unless the askNewAssetTrans
		// preference (default true) is off or the type is 4.
		if( editMode==0 && Program.prefs.getBoolean("askNewAssetTrans", true)
				&& (asset.type==4 ? false : true) ) {
			DialogUtils.showMessageDialog( EditAssetActivity.this, getString(R.string.add_transaction_q),
				getString(R.string.enter_a_transaction_now), getString(R.string.yes), getString(R.string.no), null,
				new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Both answers save the record; the answer only decides whether the
						// transaction editor opens afterwards.
						persistAsset(asset, true, changedAssetKind);
					}
                }, new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						persistAsset(asset, false, changedAssetKind);
					}
                } );
        } else
			persistAsset(asset, false, changedAssetKind);
	}

	/**
	 * Writes the record and then returns to the caller; for a type change it rewrites or deletes
	 * transactions that no longer fit the new type.
	 */
	public final void persistAsset( Record asset, boolean enterNewTransaction, boolean changedAssetKind ) {
		if( editMode==1 ) {
			Program.database.updateAsset(asset);
			if( changedAssetKind ) {
				int assetId = asset.id;
				// The type is read back after the update, so the converted transactions follow the
				// stored type, which is 99 for the last spinner position.
				int assetType = Program.database.getAsset(assetId).type;
				Cursor c = Program.database.queryTransactions(0, assetId, null, false, null, null, null);
				while( c.moveToNext() ) {
					int id = c.getInt(c.getColumnIndexOrThrow("_id"));
					int oldType = c.getInt(c.getColumnIndexOrThrow("type"));
					int newType = oldType;
					double value = c.getDouble(c.getColumnIndexOrThrow("value"));
					double newPrice = 0.00;
					double newQuantity = 0.00;
					// Convert the transaction types that do not fit the new asset type
					if( assetType==4 )
						newType = -1;
					else {
						if( oldType==0 && assetType==3 ) {
							newType = 6;
						} else {
              if( oldType==1 && assetType==3 ) {
                newType = 7;
              } else {
								if( oldType==6 && assetType!=3 ) {
									newType = 0;
									newPrice = value;
									newQuantity = 1.00;
								} else {
                  if( oldType==7 && assetType!=3 ) {
                    newType = 1;
                    newPrice = value;
                    newQuantity = 1.00;
                  } else {
										if( oldType==8 && assetType!=0 )
											newType = -1;
									}
								}
							}
						}
					}
					// -1 is the marker for "no valid transaction type", so those rows are deleted.
					if( newType==-1 )
						Program.database.deleteTransaction(id);
					else {
						if( newType!=oldType ) {
              // The transaction is rebuilt from the current cursor row, so this must run before
              // moveToNext advances it.
              Plan trx = Program.database.readTransaction( c );
              trx.type = newType;
              trx.price = newPrice;
              trx.quantity = newQuantity;
              Program.database.updateTransaction(trx);
							// A converted transaction may be the asset's only price source, so a
							// quote is seeded from its date and value when the asset has none,
							// except for type 3.
							if( assetType!=3 && Program.database.getLatestQuote(assetId)==null ) {
                Timed quote = new Timed();
                quote.assetId = assetId;
                quote.date = trx.date;
                quote.price = quote.previousPrice = trx.value;
								Program.database.saveQuote(quote);
							}
						}
					}
				}
				c.close();
			}
		} else {
			Program.database.insertAsset(asset);
			// A copy joins every portfolio the source asset belongs to, read from AssetPort rows
			// with the source id.
			if( getIntent().getBooleanExtra("isCopy", false) ) {
				int assetId = getIntent().getIntExtra("assetId", 0);
				Cursor c = Program.database.db.query("AssetPort", new String[] { "portfolio_id", "asset_id" }, assetId>0?"asset_id = " + assetId:null, null, null, null, null);
				while( c.moveToNext() ) {
					int portId = c.getInt(c.getColumnIndexOrThrow("portfolio_id"));
					Program.database.linkAssetToPortfolio(asset.id, portId);
				}
				c.close();
			} else if( portfolioId>0 )
				Program.database.linkAssetToPortfolio(asset.id, portfolioId);
		}

		// Archiving removes the asset's alerts and events and any transactions dated after today;
		// past transactions remain.
		if( asset.archived ) {
			Program.database.db.delete( "Alert", "asset_id = " + asset.id, null );
			Program.database.db.delete( "Events", "asset_id = " + asset.id, null );
			Program.database.db.delete( "Transactions", "asset_id = " + asset.id +
					" AND Date(date) > date('now')", null );
		}

		Intent intent = new Intent();
		if( editMode==0 ) {
			if( enterNewTransaction ) {
				Intent trxIntent = new Intent(EditAssetActivity.this, EditTransactionActivity.class);
				trxIntent.putExtra("assetId", asset.id);
				// A positive face value prefills the transaction editor with that price and a
				// quantity of 1.
				if( asset.faceValue > 0.0 ) {
					trxIntent.putExtra("price", asset.faceValue);
					trxIntent.putExtra("quantity", 1.00);
				}
				// The transaction editor is started before finish, so it opens after this screen
				// closes.
				startActivityForResult(trxIntent, 2);
			}
			// Only new records return their id, which onActivityResult of a caller can read, as
			// this class does for request code 0.
			intent.putExtra("assetId", asset.id);
		}
		// The background data update and widget refresh run for every save, new or edited.
		new AssetDataUpdateThread(EditAssetActivity.this, asset.id).start();
		AssetWidgetProvider.requestUpdate(getApplicationContext());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The currency spinner always starts with "(local)" then "(new)" before the type 5 records,
	 * which is why other code tests positions 0, 1 and a count of 2.
	 */
	public final void loadCurrencies() {
		Cursor c = Program.database.queryAssetsByType(5);
		String noneStr = "(" + getString(R.string.local) + ")";
		String newStr = "(" + getString(R.string.new_) + ")";
		AndroidUtils.fillSpinner(this, currencySpinner, c, "Name", new String[] { noneStr, newStr } );
		c.close();
	}

	/**
	 * Only level 6 has subtypes; for any other level the sub-type spinner is left untouched.
	 */
	public final void updateSubTypes( int level, int value ) {
		if( level==6 ) {
			subTypeLabel.setText(R.string.option_type);
			ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.optionTypeOptions));
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			subTypeSpinner.setAdapter(ad);
			// The position is applied only when it is below the count, so a stored option type
			// beyond the list keeps the default selection.
			if( subTypeSpinner.getCount()>value ) {
				subTypeSpinner.setSelection(value);
			}
		}
	}

	@Override
	public final void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
		// The last type position stands for stored type 99 and shares visibility rules with some
		// numbered types.
		int lastPos = typeSpinner.getCount()-1;
		if( parent==typeSpinner ) {
			// Type 3 hides the symbol field entirely; every other type shows it with a label and
			// search behaviour chosen below.
			if( id!=3 ) {
				symbolLabel.setVisibility(View.VISIBLE);
				symbolInput.setVisibility(View.VISIBLE);
				// Type 5 labels the symbol as a currency code and offers the currencies array as
				// name suggestions from two characters.
				if( id==5 ) {
					symbolLabel.setText(R.string.currency_code);
					nameInput.setHint(R.string.type_or_select);
					String currencies[] = getResources().getStringArray(R.array.currencies);
					ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, currencies);
					ad.setNotifyOnChange(true);
					nameInput.setAdapter(ad);
					nameInput.setThreshold(2);
				} else if( id==0 || id==4 ) {
					symbolLabel.setText(R.string.symbol_abbrev);
					nameInput.setHint(R.string.type_to_search);
					// Types 0 and 4 rely on SymbolSearchTask for suggestions, so the threshold is
					// two characters.
					nameInput.setThreshold( 2 );
				} else {
					symbolLabel.setText(R.string.symbol_abbrev);
					nameInput.setHint("");
					// A threshold of 1000 effectively stops the name dropdown from appearing for
					// the remaining types.
					nameInput.setThreshold( 1000 );
				}
			} else {
				symbolLabel.setVisibility(View.GONE);
				symbolInput.setVisibility(View.GONE);
				nameInput.setHint("");
			}
			// Each label's visibility is computed once and copied to its input, so the pair always
			// shows or hides together.
			currencyLabel.setVisibility(id==4 || id==5 ? View.GONE : View.VISIBLE);
			currencySpinner.setVisibility(currencyLabel.getVisibility());
			priceFactorLabel.setVisibility(id==0 || id==2
					|| id==6 || id==1 || id==lastPos ? View.VISIBLE : View.GONE);
			priceFactorInput.setVisibility(priceFactorLabel.getVisibility());
			institutionLabel.setVisibility(id==4 ? View.GONE : View.VISIBLE);
			institutionInput.setVisibility(institutionLabel.getVisibility());
			sectorLabel.setVisibility( (id==5 || id==3
					|| id==4) ? View.GONE : View.VISIBLE);
			sectorSpinner.setVisibility(sectorLabel.getVisibility());
			riskLabel.setVisibility( id==4 ? View.GONE : View.VISIBLE );
			riskSpinner.setVisibility(riskLabel.getVisibility());
			updateModeLabel.setVisibility( id==3 || id==8 ? View.GONE : View.VISIBLE );
			updateModeSpinner.setVisibility(updateModeLabel.getVisibility());
			redemptionLabel.setVisibility( id==2 || id==1 ? View.VISIBLE : View.GONE );
			redemptionInput.setVisibility(redemptionLabel.getVisibility());
			expirationLabel.setVisibility( id==2 || id==6
					|| id==1 || id==lastPos || id==8 ? View.VISIBLE : View.GONE );
			dateField.setVisibility(expirationLabel.getVisibility());
			clearExpirationButton.setVisibility(expirationLabel.getVisibility());
			((View) clearExpirationButton.getParent()).setVisibility(expirationLabel.getVisibility());
			// Liquid-on-expiration shows only when the expiration row is visible, and never for
			// type 6.
			liquidOnExpCheck.setVisibility( expirationLabel.getVisibility()==View.VISIBLE && id != 6 ? View.VISIBLE : View.GONE );
			faceValueLabel.setVisibility(id==2 || id==6 ? View.VISIBLE : View.GONE );
			// Type 6 reuses the face value field as the strike price.
			faceValueLabel.setText( id==6 ? R.string.strike_price : R.string.face_par_value);
			faceValueInput.setVisibility(faceValueLabel.getVisibility());
			interestLabel.setVisibility(id==2 ? View.VISIBLE : View.GONE );
			interestInput.setVisibility(interestLabel.getVisibility());
			baseAssetLabel.setVisibility( id==6 ? View.VISIBLE : View.GONE );
			baseAssetSpinner.setVisibility(baseAssetLabel.getVisibility());
			subTypeLabel.setVisibility( id==6 ? View.VISIBLE : View.GONE );
			subTypeSpinner.setVisibility(subTypeLabel.getVisibility());
			// Called for every type, but only type 6 fills the sub-type list.
			updateSubTypes((int) id, subTypeSpinner.getSelectedItemPosition());
			compositionButton.setVisibility( id==1 ? View.VISIBLE : View.GONE);
			findViewById(R.id.pnlWeight1).setVisibility( id==4 ? View.GONE : View.VISIBLE );
			findViewById(R.id.pnlWeight2).setVisibility( id==4 ? View.GONE : View.VISIBLE );

			// Defaults are set only for brand new assets so that editing or copying never
			// overwrites stored values.
			if( editMode==0 && !isCopy ) {
				// Types 0, 4 and 5, or a symbol ending in ".SA", default to update mode 1;
				// everything else defaults to 0.
				if( id == 0 || id == 4
						|| id == 5
						|| symbolInput.getText().toString().endsWith(".SA") )
					AndroidUtils.selectItemById( updateModeSpinner, 1 );
				else
					AndroidUtils.selectItemById( updateModeSpinner, 0 );

				// Risk positions default to 4 for type 0, 5 for type 6, 2 for type 2, 1 for type 3
				// and 3 for all other types.
				if( id==0 ) riskSpinner.setSelection(4);
				else if( id==6 ) riskSpinner.setSelection(5);
				else if( id==2 ) riskSpinner.setSelection(2);
				else if( id==3 ) riskSpinner.setSelection(1);
				else riskSpinner.setSelection(3);
			}
		} else if( parent==updateModeSpinner ) {
			int updateMode = ((SpinnerItem)updateModeSpinner.getSelectedItem()).value;
			long assetType = typeSpinner.getSelectedItemId();
			// The daily update box and the price expression button appear only for update mode 2
			// and never for types 3 and 8.
			dailyUpdateCheck.setVisibility( assetType!=3 && assetType!=8 && updateMode==2 ? View.VISIBLE : View.GONE );
			editPriceExprButton.setVisibility(dailyUpdateCheck.getVisibility());
			((View) editPriceExprButton.getParent()).setVisibility(dailyUpdateCheck.getVisibility());
		}
	}


  @Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public final void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, as are results for request code 2 from the transaction
		// editor.
		if( resultCode==RESULT_OK ) {
			if( requestCode==0 ) {
				// The list is rebuilt so a just-created currency appears, then selected by the id
				// the child returned.
				loadCurrencies();
				if( data!=null ) {
					int currencyId = data.getIntExtra("assetId", 0);
					if( currencyId!=0 )
						AndroidUtils.selectItemById( currencySpinner, currencyId );
				}
			} else {
				if( requestCode==16 && data!=null ) {
					priceUrl = data.getStringExtra("url");
					priceExpr = data.getStringExtra("expression");
				}
			}
		}
	}

	@Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch( item.getItemId() ) {
      case R.id.menRemove:
        // Remove is visible only when asset is set and not a copy (see onPrepareOptionsMenu), so
        // asset.id refers to a loaded record.
        new android.app.AlertDialog.Builder( this )
          .setTitle(R.string.confirm_removal)
          .setMessage(R.string.remove_item)
          .setPositiveButton(R.string.yes, new AssetDeleteListener(this, asset.id))
          .setNegativeButton(R.string.cancel, new CancelDialogClickListener())
          .show();
        break;
      default:
      	return super.onOptionsItemSelected(item);
    }
    return true;
  }

	@Override
	public final void saveAndFinish() {
		// The last spinner position is stored as type 99; all others are stored as their position.
		int assetType = typeSpinner.getSelectedItemPosition()==typeSpinner.getCount()-1 ? 99 : typeSpinner.getSelectedItemPosition();
		String symbol = symbolInput.getText().toString().toUpperCase();
		int updateMode = ((SpinnerItem)updateModeSpinner.getSelectedItem()).value;

		// Types 0, 4, 5, 1 and 6 using update mode 1 cannot save without a symbol, or a currency
		// code for type 5.
		if( (assetType==0 || assetType==4
				|| assetType==5 || assetType == 1
				|| assetType == 6)
				&& updateMode==1 && symbol.length()==0 ) {
			Toast.makeText(this, String.format(getString(R.string.please_inform_the),
						getString(assetType==5?R.string.currency_code:R.string.symbol)).toLowerCase() + ".",
					Toast.LENGTH_LONG).show();
			return;
		}

		String name = nameInput.getText().toString();
		if( name.length()==0 ) {
			// An empty name falls back to the symbol as typed, minus its last dot suffix, so
			// "abc.sa" gives "abc"; an empty result stops the save.
			name = symbolInput.getText().toString();
			if( name.contains(".") ) name = name.substring(0, name.lastIndexOf('.'));
			if( name.length()==0 ) {
				Toast.makeText(this, R.string.please_enter_a_name_for_this_asset, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// The duplicate check runs only for inserts, looking up the symbol first and then the
		// name; -1 means no match.
		if( editMode==0 && !confirmedSameSymbol ) {
			int assetId = Program.database.findAssetId(symbol);
			if( assetId==-1 ) assetId = Program.database.findAssetId(name);
			if( assetId>-1 && (editMode==0 || asset.id!=assetId) ) {
				DialogUtils.showDialogRes( this, R.string.duplicate_symbol,
				                           R.string.duplicate_symbol_desc, R.string.yes, R.string.no, new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// Accepting sets the flag and repeats the whole save, so the earlier
						// checks run again and this one is skipped.
						confirmedSameSymbol = true;
						saveAndFinish();
					}
				}, null);
				return;
			}
		}

		// Update mode 2 cannot save until both a price URL and an expression have come back from
		// the expression editor.
		if( updateMode==2 && (priceUrl==null || priceExpr==null) ) {
			Toast.makeText(this, R.string.url_and_expression_are_required, Toast.LENGTH_LONG).show();
			return;
		}

		if( asset!=null && archivedCheck.isChecked() ) {
			Measurements stats = Program.database.getSummary(asset.id);
			// Archiving is refused when the summary's value exceeds 0.1.
			if( stats!=null && stats.value > 0.1 ) {
				Toast.makeText(this, R.string.cannot_archive, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Changing the type of an existing record requires confirmation; declining leaves the form
		// open and nothing is saved.
		if( asset!=null && assetType!= asset.type ) {
			final String assetName = name;
			DialogUtils.showMessageDialog( this, getString(R.string.caution),
					getString(R.string.asset_type_changed), getString(R.string.yes), getString(R.string.no), null,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							collectAndSave( symbol, assetName, assetType, updateMode, true );
						}

					}, null);
		} else
			collectAndSave( symbol, name, assetType, updateMode, false );
	}

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {
    // Copy is always hidden here.
    menu.findItem(R.id.menCopy).setVisible(false);
    // A copy's asset is the original, which its Remove would delete.
    menu.findItem(R.id.menRemove).setVisible(asset!=null && !isCopy);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only these values are written; onCreate reads the same keys back when the activity is
    // recreated.
    outState.putString("priceUrl", priceUrl);
    outState.putString("priceExpr", priceExpr);
    outState.putBoolean("confirmedSameSymbol", confirmedSameSymbol);
  }
}
