/*
 * Records a manual quote for one asset. The form is filled from the asset's latest stored quote,
 * which a new price passed in the intent can shift. saveAndFinish stores a new dated quote and
 * starts a QuoteUpdateThread for the asset before closing.
 */
package com.talvenor.invest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.model.Record;
import app.model.Timed;
import app.util.AndroidUtils;

import com.talvenor.invest.R;

import format.NumberFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import ui.listeners.DateEditActivity;
import ui.listeners.QuoteUpdateThread;

public class EditQuoteActivity extends DateEditActivity {

	private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMM"), pf = new SimpleDateFormat("MMM/yy");

	public int assetId;
	public TextView currentPriceLabel, prevPriceLabel;
	public EditText priceEditor, prevPriceEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_edit);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		assetId= intent.getIntExtra("assetId", 0);
		Record edited = Program.database.getAsset(assetId);
		// An unknown asset id closes the screen before any field is set up.
		if (edited == null) {
			finish();
			return;
		}
		((TextView)findViewById(R.id.tvAsset)).setText(edited.name);
		dateField = (EditText) findViewById(R.id.edDate);
		dateField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDatePicker();
			}
		});
		ImageButton button = (ImageButton) findViewById(R.id.btnToday);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				date = new Date();
				updateDateText();
			}
		});
		button = (ImageButton) findViewById(R.id.btnCopy);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Copies the current price text into the previous-price field.
				prevPriceEditor.setText(priceEditor.getText());
			}
		});

		currentPriceLabel = (TextView) findViewById(R.id.tvPrice);
		priceEditor = (EditText) findViewById(R.id.edPrice);
		prevPriceLabel = (TextView) findViewById(R.id.tvPrevPrice);
		prevPriceEditor = (EditText) findViewById(R.id.edPrevPrice);

		// type 4 marks an index
		if (edited.type == 4) {
			currentPriceLabel.setText(R.string.current_points);
			prevPriceLabel.setText(R.string.previous_points);
			setTitle("Index Value");
		}
		// The quote date defaults to today, not to the stored quote's date.
		this.date = new Date();

		Timed quote = Program.database.getLatestQuote(assetId);

		if (quote != null) {
			double value = intent.getDoubleExtra("price", 0);
			// A nonzero price extra becomes the current price, and the stored price moves to
			// previous. For a stored 10.5 and an extra of 11, the editors show 11 and 10.5; a
			// missing or zero extra leaves the stored pair as it is.
			if (value != 0) {
				quote.previousPrice = quote.price;
				quote.price = value;
			}
			priceEditor.setText(NumberFormatter.formatPlain(quote.price, 4));
			prevPriceEditor.setText(NumberFormatter.formatPlain(quote.previousPrice, 4));
		}
		updateDateText();

		// Prices refer to batches of edited.priceFactor units, so the notes label says so.
		if (edited.priceFactor > 1) {
			String priceAndUnits = String.format(getString(R.string.prices_for_each_n_units), 
					NumberFormatter.formatAmount(edited.priceFactor, 1, null));
			TextView notesLabel = (TextView) findViewById(R.id.tvNotes);
			notesLabel.setText(notesLabel.getText() + " " + priceAndUnits);
		}

		// The price field is selected and focused, so typing replaces it directly.
		priceEditor.selectAll();
		priceEditor.requestFocus();
	}

	@Override
	public void saveAndFinish() {
		// A date later than now is rejected, and the screen stays open.
		if (date.after(new Date())) {
			Toast.makeText(this, R.string.date_in_the_future_is_not_valid, Toast.LENGTH_LONG).show();
			return;
		}
		double currentPrice = AndroidUtils.toDoubleOrZero(priceEditor.getText().toString());
		double prevPrice = AndroidUtils.toDoubleOrZero(prevPriceEditor.getText().toString());

		Timed value = new Timed();
		value.assetId = assetId;
		value.date = date;
		value.price = currentPrice;
		value.previousPrice = prevPrice;
		// A new Timed is built from the form on every save.
		Program.database.saveQuote(value);

		// The update thread starts only after the quote is saved, and it gets this activity and
		// the asset id.
		Thread quoteUpdateThread = new QuoteUpdateThread(this, assetId);
		quoteUpdateThread.start();

		super.saveAndFinish();
	}
}
