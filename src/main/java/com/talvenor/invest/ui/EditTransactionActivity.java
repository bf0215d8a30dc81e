/*
 * Provides the screen for creating, copying and editing one investment transaction (a Plan) tied
 * to an asset record. onCreate wires the views and fills the asset and account spinners from
 * Program.database. It then either loads an existing transaction or prefills a new one from intent
 * extras and the static last-used values, posting the field filling 300 ms after the type list is
 * built. Picking an asset rebuilds the type list, and picking a type shows, hides and relabels the
 * quantity, price, amount and account fields and may prefill them. saveAndFinish derives a missing
 * figure, validates, copies the fields into the Plan, and may ask about a fee;
 * confirmArchiveThenSave may offer archiving; saveTransaction stores the Plan, starts refresh
 * threads and records the last-used values.
 */
package com.talvenor.invest.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvenor.invest.R;
import com.pragmatouch.calculator.CalcActivity;

import ui.listeners.EditMenuBaseActivity;
import ui.listeners.TransactionSaveThread;
import format.NumberFormatter;
import format.UiUtils;
import app.model.Measurements;
import app.model.Plan;
import app.model.Record;
import app.model.Timed;
import app.util.AndroidUtils;
import app.ui.DialogUtils;
import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the selection listener of the type spinner and as the focus listener shared by the
 * quantity, price and amount fields.
 */
public class EditTransactionActivity extends EditMenuBaseActivity implements
        AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    /**
     * Null for a new entry until saveAndFinish creates it; loaded from the database when a
     * transactionId extra is present. A non-null value makes the copy and remove menu items
     * visible.
     */
    public Plan transaction;
    /**
     * Assigned by the asset spinner listener on each selection and from the intent in new mode.
     * populateTypeSpinner, onItemSelected and the save path all look the asset up by this id.
     */
    public int assetId;
    /**
     * 2 for a new entry or a copy, 3 for editing a stored one. It picks update or insert in
     * saveTransaction, and only mode 2 gets type prefills, the fee prompt and the archive offer.
     */
    public int mode;

    public Spinner assetSpinner;
    public Spinner typeSpinner;

    public TextView quantityLabel;
    public EditText quantityEdit;

    public TextView priceLabel;
    public EditText priceEdit;

    public TextView valueLabel;
    public EditText valueEdit;
    /**
     * Opens CalcActivity with the current amount text; the result comes back through
     * onActivityResult into valueEdit.
     */
    public ImageButton calcButton;

    public TextView accountLabel;
    public Spinner accountSpinner;
    /**
     * Position 0 means not recurring; the selected position is saved as the Plan's repeat value,
     * and a stored repeat is restored as a position.
     */
    public Spinner frequencySpinner;
    public EditText intervalEdit;
    public EditText notesEdit;

    /**
     * Visible only for a recurring entry of type 0, 1, 4 or 5; checking it on a non-recurring
     * entry fails validation in saveAndFinish.
     */
    public CheckBox dynamicValueCheck;

    /**
     * These statics are shared by every instance and written at the end of saveTransaction; in new
     * mode they are the defaults when an intent extra is missing. They last only as long as the
     * class stays loaded.
     */
    public static int lastAssetId;
    public static int lastType;
    public static long lastDate;
    public static int lastAccountId;
    public int previousAccountId; // account held before this edit

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int CALCULATOR_REQUEST = 12;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // need to init fields that are always present
        dateField = (EditText) findViewById(R.id.edDate);
        // Tapping the date field opens the picker instead of taking typed text.
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        ImageButton b = (ImageButton) findViewById(R.id.btnToday);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets today's date and refreshes the date text shown in dateField.
                date = new Date();
                updateDateText();
            }
        });

        assetSpinner = (Spinner) findViewById(R.id.spAsset);
        // Each asset selection stores the asset id and rebuilds the type list, which keeps the
        // current type when the new list still has it.
        assetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Reads the id from the selected SpinnerItem rather than from the position
                // argument, so it always matches the adapter item.
                assetId = ((SpinnerItem) assetSpinner.getSelectedItem()).value;
                populateTypeSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        typeSpinner = (Spinner) findViewById(R.id.spType);
        typeSpinner.setOnItemSelectedListener(this);

        quantityLabel = (TextView) findViewById(R.id.tvQuantity);
        quantityEdit = (EditText) findViewById(R.id.edQuantity);
        // Price and amount get the same listener; any focus change re-marks which field will be
        // calculated on save.
        quantityEdit.setOnFocusChangeListener(this);

        priceLabel = (TextView) findViewById(R.id.tvPrice);
        priceEdit = (EditText) findViewById(R.id.edPrice);
        priceEdit.setOnFocusChangeListener(this);

        valueLabel = (TextView) findViewById(R.id.tvValue);
        valueEdit = (EditText) findViewById(R.id.edValue);
        valueEdit.setOnFocusChangeListener(this);
        dynamicValueCheck = (CheckBox) findViewById(R.id.chkDynamicValue);

        calcButton = (ImageButton) findViewById(R.id.btnCalc);
        calcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the current amount text, possibly empty, to the calculator as the "value"
                // extra.
                String value = valueEdit.getEditableText().toString();
                Intent intent = new Intent(EditTransactionActivity.this, CalcActivity.class);
                intent.putExtra("value", value);
                startActivityForResult(intent, CALCULATOR_REQUEST);
            }
        });

        accountLabel = (TextView) findViewById(R.id.tvAccount);
        accountSpinner = (Spinner) findViewById(R.id.spAccount);
        // register onItemSelectedListener
        frequencySpinner = (Spinner) findViewById(R.id.spFrequency);
        // Position 0 hides the interval and the dynamic-value box; any other position shows the
        // interval and shows the box only for types 0, 1, 4 and 5, the same rule onItemSelected
        // applies.
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                if (position == 0) { // not recurring
                    intervalEdit.setVisibility(View.GONE);
                    dynamicValueCheck.setVisibility(View.GONE);
                } else {
                    if (AndroidUtils.isEmpty(intervalEdit
                            .getText().toString())) {
                        // An empty interval becomes "1" when a recurring frequency is chosen, so a
                        // fresh recurring entry starts at every 1 period.
                        intervalEdit.setText("1");
                    }
                    intervalEdit.setVisibility(View.VISIBLE);
                    // Reads the current type item; the check of types 0, 1, 4 and 5 must stay in
                    // step with the one in onItemSelected.
                    final int type = ((SpinnerItem) typeSpinner.getSelectedItem()).value;
                    boolean showDynamicValue = type == 0 || type == 1 || type == 5 || type == 4;
                    int visibility = showDynamicValue ? View.VISIBLE : View.GONE;
                    dynamicValueCheck.setVisibility(visibility);
                }
                // The interval label copies the field's visibility, so both appear and vanish
                // together.
                findViewById(R.id.tvInterval).setVisibility(intervalEdit.getVisibility());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        intervalEdit = (EditText) findViewById(R.id.edInterval);
        notesEdit = (EditText) findViewById(R.id.edNotes);

        // populate
        ArrayList<SpinnerItem> items = new ArrayList<>();
        // Each asset row gives the icon, from its type column, plus the id and the name; the
        // cursor is closed once the list is built.
        Cursor c = Program.database.queryAssetsByName(true);
        while (c.moveToNext()) {
            final int type = c.getInt(c.getColumnIndexOrThrow("type"));
            int imageId = UiUtils.getIconRes(type);
            String title = c.getString(c.getColumnIndexOrThrow("Name"));
            int id = c.getInt(c.getColumnIndexOrThrow("_id"));
            items.add(new SpinnerItem(imageId, id, title));
        }
        c.close();

        ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(this, items);

        assetSpinner.setAdapter(adapter);

        // Only assets of type 3 are offered as accounts, with an extra none entry passed to
        // fillSpinner.
        c = Program.database.queryAssetsByType(3);
        AndroidUtils.fillSpinner(this, accountSpinner, c, "Name",
                new String[]{getString(R.string.none_f)});

        if (getIntent().hasExtra("transactionId")) {
            // A copy loads the stored transaction but is saved as a new one, since mode 2 leads to
            // an insert.
            final boolean isCopy = getIntent().getBooleanExtra("isCopy", false);
            // 2 = new transaction, 3 = editing an existing one
            mode = isCopy ? 2 : 3;
            if (mode == 3) {
                setTitle(getString(R.string.edit_transaction));
            }
            // The id default of 0 is not reached here, because hasExtra was checked just above.
            transaction = Program.database
                    .getTransaction(getIntent()
                            .getIntExtra("transactionId", 0));

            // An assetId of 0 or less selects the item with id 0.
            if (transaction.assetId > 0) {
                AndroidUtils.selectItemById(assetSpinner,
                        transaction.assetId);
            } else
                AndroidUtils.selectItemById(assetSpinner, 0);

            // Builds the type list before the delayed Runnable, which then selects the stored type
            // from it.
            populateTypeSpinner();

            // Fields are filled 300 ms later so they are set after spinner selection callbacks
            // queued during setup have had a chance to run; those callbacks clear hidden fields
            // and may overwrite price, quantity and amount.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    AndroidUtils.selectItemById(typeSpinner,
                            transaction.type);

                    // A copy is dated today, while an edit keeps the stored date.
                    if (isCopy)
                        date = new Date(); // today
                    else
                        date = transaction.date;

                    updateDateText();

                    // Zero figures stay empty, so the calculated hint and the save-time derivation
                    // can treat them as missing.
                    if (transaction.quantity != 0.0) {
                        quantityEdit.setText(NumberFormatter.formatPlain(
                                transaction.quantity, 4));
                    }
                    // Reverse of the split mapping in saveAndFinish. value holds the "from"
                    // figure and quantity the "to" figure, so this overwrites the quantity set just
                    // above.
                    if (transaction.type == 8) { // share split
                        quantityEdit.setText(NumberFormatter.formatPlain(transaction.value, 4));
                        priceEdit.setText(NumberFormatter.formatPlain(transaction.quantity, 4));
                    } else {
                        if (transaction.price != 0.0) {
                            priceEdit.setText(NumberFormatter.formatPlain(
                                    transaction.price, 4));
                        }
                        if (transaction.value != 0.0) {
                            valueEdit.setText(NumberFormatter.formatPlain(
                                    transaction.value, 4));
                        }
                    }
                    dynamicValueCheck.setChecked(transaction.isPercent);

                    // The stored repeat value is used directly as the spinner position, the
                    // reverse of how saveAndFinish stores it.
                    frequencySpinner.setSelection(transaction.repeat);
                    // An interval of 0 or less leaves the field alone, so the frequency listener's
                    // default of "1" can apply.
                    if (transaction.interval > 0) {
                        intervalEdit.setText(String
                                .valueOf(transaction.interval));
                    }
                    notesEdit.setText(transaction.notes);

                    AndroidUtils.selectItemById(accountSpinner,
                            transaction.accountId);

                    // The asset can't be changed once a stored transaction is loaded, either for
                    // an edit or for a copy.
                    assetSpinner.setEnabled(false);
                }

            }, 300);
            TextView sourceLabel = (TextView) findViewById(R.id.tvSource);
            String origin = null;
            // Only source values 1 to 3 show a source line. Any other value leaves the label
            // hidden.
            switch (transaction.source) {
                case 1:
                    origin = getString(R.string.file);
                    break;
                case 2:
                    origin = getString(R.string.cei);
                    break;
                case 3:
                    origin = getString(R.string.auto);
                    break;
            }
            if (origin != null) {
                sourceLabel.setText(getString(R.string.source) + ": " + origin);
                sourceLabel.setVisibility(View.VISIBLE);
            }
        } else {
            // New entry: the asset comes from the "assetId" extra, else from the last saved
            // transaction.
            mode = 2;
            assetId = getIntent().getIntExtra("assetId", lastAssetId);
            AndroidUtils.selectItemById(assetSpinner, assetId);

            populateTypeSpinner();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Type, date and account follow the same rule: an intent extra if present,
                    // else the matching static last value.
                    final int type = getIntent().getIntExtra("type",
                            lastType);
                    AndroidUtils.selectItemById(typeSpinner, type);

                    final long dateL = getIntent().getLongExtra("date", lastDate);
                    // A date of 0 or less, such as lastDate before any save, becomes today.
                    date = dateL > 0 ? new Date(dateL) : new Date();
                    updateDateText();

                    final int accountId = getIntent().getIntExtra("account", lastAccountId);
                    // An account id of 0 leaves the account spinner at its current selection.
                    if (accountId != 0) {
                        AndroidUtils.selectItemById(accountSpinner, accountId);
                    }

                    // Quantity, price and amount are prefilled only when their extras are nonzero.
                    // saveTransaction's fee path uses this by passing "value".
                    double qty = getIntent().getDoubleExtra("quantity", 0);
                    if (qty != 0) {
                        quantityEdit.setText(NumberFormatter.formatPlain(qty, 4));
                    }

                    double price = getIntent().getDoubleExtra("price", 0);
                    if (price != 0) {
                        priceEdit.setText(NumberFormatter.formatPlain(price, 4));
                    }

                    double value = getIntent().getDoubleExtra("value", 0);
                    if (value != 0) {
                        valueEdit.setText(NumberFormatter.formatPlain(value, 4));
                    }
                }

            }, 300);

        }
    }

    /**
     * Rebuilds the type choices from the asset's own type (level). For example, level 0 gives
     * types 0, 1, 4, 5, 2, 3, 8; level 3 gives 6, 7, 4, 5, 2, 3; level 5 gives 0, 1, 5, 2, 3. A
     * level not in the switch gets only 5, 2, 3. An unknown asset id returns early and leaves the
     * list as it was.
     */
    public final void populateTypeSpinner() {
        final Record asset = Program.database.getAsset(assetId);
        if (asset == null)
            return;

        // Remembers the current type, or 0 when the list is empty, so it can be selected again
        // after the adapter is replaced.
        int prevType = typeSpinner.getSelectedItem() != null ? ((SpinnerItem) typeSpinner.getSelectedItem()).value : 0;

        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final int level = asset.type;
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 99:
                adapter.add(new SpinnerItem(0, getString(UiUtils.getLabelRes(0, level))));
                adapter.add(new SpinnerItem(1, getString(UiUtils.getLabelRes(1, level))));
                adapter.add(new SpinnerItem(4, getString(UiUtils.getLabelRes(4, level))));
                break;
            case 3:
                adapter.add(new SpinnerItem(6, getString(UiUtils.getLabelRes(6, level))));
                adapter.add(new SpinnerItem(7, getString(UiUtils.getLabelRes(7, level))));
                adapter.add(new SpinnerItem(4, getString(UiUtils.getLabelRes(4, level))));
                break;
            case 5:
                adapter.add(new SpinnerItem(0, getString(UiUtils.getLabelRes(0, level))));
                adapter.add(new SpinnerItem(1, getString(UiUtils.getLabelRes(1, level))));
                break;
        }
        // Types 5, 2 and 3 are added for every level after the level-specific entries.
        adapter.add(new SpinnerItem(5, getString(UiUtils.getLabelRes(5, level))));
        adapter.add(new SpinnerItem(2, getString(UiUtils.getLabelRes(2, level))));
        adapter.add(new SpinnerItem(3, getString(UiUtils.getLabelRes(3, level))));
        // Type 8 is offered only for levels 0 and 1.
        if (level == 0 || level == 1)
            adapter.add(new SpinnerItem(8, getString(UiUtils.getLabelRes(8, level))));
        typeSpinner.setAdapter(adapter);
        AndroidUtils.selectItemById(typeSpinner, prevType);
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // With no type selected there is nothing to compare against, so the hints are left as they
        // are.
        if (typeSpinner.getSelectedItem() == null)
            return;
        int type = ((SpinnerItem) typeSpinner.getSelectedItem()).value;

        // autocalculate
        double price = AndroidUtils.toDoubleOrZero(priceEdit.getText().toString());
        double qty = AndroidUtils.toDoubleOrZero(quantityEdit.getText().toString());
        double value = AndroidUtils.toDoubleOrZero(valueEdit.getText().toString());

        // All hints are cleared first, so a field stops showing calculated once its condition no
        // longer holds.
        priceEdit.setHint("");
        quantityEdit.setHint("");
        valueEdit.setHint("");

        // Type 4 never derives price or quantity, matching saveAndFinish.
        if (price == 0.0 && qty != 0.0
                && value != 0.0 && priceEdit.getVisibility() == View.VISIBLE && type != 4) {
            priceEdit.setHint(R.string.calculated);
        } else if (qty == 0.0 && price != 0.0 && value != 0.0
                && quantityEdit.getVisibility() == View.VISIBLE && type != 4) {
            quantityEdit.setHint(R.string.calculated);
        } else if (value == 0.0 && price != 0.0 && qty != 0.0
                && valueEdit.getVisibility() == View.VISIBLE) {
            valueEdit.setHint(R.string.calculated);
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                     long arg3) {
        int type = ((SpinnerItem) typeSpinner.getSelectedItem()).value;
        Record asset = Program.database.getAsset(assetId);
        if (asset == null)
            return;
        final int level = asset.type;

        // Quantity is hidden for levels 3 and 8. Otherwise it shows for types 0, 1, 2, 3 and 8,
        // for type 4 only at levels 0 and 1, and for type 5 only at level 1.
        quantityLabel
                .setVisibility((level != 3 && level != 8 && (type == 0 || type == 1
                        || type == 2 || type == 3
                        || (type == 4 && (level == 0 || level == 1)) || (type == 5 && level == 1) || type == 8))
                        ? View.VISIBLE
                        : View.GONE);
        quantityEdit.setVisibility(quantityLabel.getVisibility());
        // A hidden field is emptied because saveAndFinish parses all three fields whatever their
        // visibility, and an emptied field reads as zero there.
        if (quantityEdit.getVisibility() == View.GONE) {
            quantityEdit.setText("");
        }

        // Price shows only for types 0, 1 and 8, and never at level 8.
        priceLabel
                .setVisibility((level != 8 &&
                        (type == 0 || type == 1 || type == 8))
                        ? View.VISIBLE
                        : View.GONE);
        priceEdit.setVisibility(priceLabel.getVisibility());
        if (priceEdit.getVisibility() == View.GONE) {
            priceEdit.setText("");
        }

        // Amount shows for types 0 to 7, so it is hidden for the split type 8.
        valueLabel
                .setVisibility((type == 0 || type == 1 || type == 2
                        || type == 3 || type == 4 || type == 5
                        || type == 6 || type == 7)
                        ? View.VISIBLE
                        : View.GONE);
        valueEdit.setVisibility(valueLabel.getVisibility());
        if (valueEdit.getVisibility() == View.GONE) {
            valueEdit.setText("");
        }

        // The calculator button and its parent container follow the amount field, since the
        // calculator only writes the amount.
        calcButton.setVisibility(valueLabel.getVisibility());
        ((View) calcButton.getParent()).setVisibility(valueLabel.getVisibility());

        boolean showDynamicValue = frequencySpinner.getSelectedItemPosition() > 0
                && (type == 0 || type == 1 || type == 5 || type == 4);
        int visibility = showDynamicValue ? View.VISIBLE : View.GONE;
        dynamicValueCheck.setVisibility(visibility);
        // For types 0 and 1 the box is labelled as use last price, otherwise as a percentage;
        // validation picks its message by the same split.
        dynamicValueCheck.setText(getString((type == 0 || type == 1) ? R.string.use_last_price : R.string.is_percentage));

        // The account shows for types 0, 1, 6 and 7, and for types 4 and 5 unless the asset has
        // level 3.
        accountLabel.setVisibility((type == 0 || type == 1 ||
                ((type == 5 || type == 4) && level != 3) || type == 6 ||
                type == 7) ? View.VISIBLE : View.GONE);
        accountSpinner.setVisibility(accountLabel.getVisibility());

        // A split reuses the quantity and price fields as from and to. When quantity is empty it
        // prefills 1 and 2, which saveAndFinish stores as value 1 and quantity 2.
        if (type == 8) {
            quantityLabel.setText(R.string.from);
            priceLabel.setText(R.string.to);
            if (quantityEdit.getText().length() == 0) {
                quantityEdit.setText("1");
                priceEdit.setText("2");
            }
        } else {
            quantityLabel.setText(R.string.qty_shares);
            priceLabel.setText(R.string.price);
            valueLabel.setText(R.string.amount);

            // Falls back to "USD" when no localCurrency preference is stored.
            final String localCurrency = Program.prefs.getString("localCurrency", "USD");

            // With a reference asset, labels name its symbol as currency. A price factor above 1 also
            // shows the unit count in the price label.
            if (asset.currencyId != 0) {
                Record ref = Program.database.getAsset(asset.currencyId);
                if (ref != null) {
                    // At level 3 only the amount is named in the reference symbol. Other levels
                    // name the price in the reference symbol, plus the unit count when priceFactor
                    // is above 1, and the amount in the local currency.
                    if (level == 3) {
                        valueLabel.setText(String.format(getString(R.string.amount_s), ref.symbol));
                    } else {
                        if (asset.priceFactor > 1)
                            priceLabel.setText(String.format(getString(R.string.price_s_n), ref.symbol, NumberFormatter.formatNumber(asset.priceFactor, 1)));
                        else
                            priceLabel.setText(String.format(getString(R.string.price_s), ref.symbol));
                        valueLabel.setText(String.format(getString(R.string.amount_s), localCurrency));
                    }
                }
            } else if (asset.priceFactor > 1)
                priceLabel.setText(String.format(getString(R.string.price_n), NumberFormatter
                        .formatNumber(asset.priceFactor, 1)));
        }

        // Types 0, 5 and 6 label the account as the source; all others label it as the
        // destination.
        accountLabel.setText(type == 0 || type == 5 || type == 6 ? R.string.from_account : R.string.to_account);

        // Prefilling runs only for new entries and copies, so editing a stored transaction never
        // overwrites its figures when the type changes.
        if (mode == 2) {

            // Types 0 and 1 take the latest quote as the price when one exists.
            if (type == 0 || type == 1) {
                Timed quote = Program.database.getLatestQuote(assetId);
                if (quote != null) {
                    double price = quote.price;
                    // last known price
                    priceEdit.setText(NumberFormatter.formatPlain(price,
                            4));
                }
            }

            // Type 1 prefills the whole position quantity from the summary, the same quantity that
            // confirmArchiveThenSave compares when offering to archive.
            if (type == 1) { // recommended value
                final Measurements summary = Program.database
                        .getSummary(assetId);
                if (summary != null) {
                    quantityEdit.setText(NumberFormatter.formatPlain(
                            summary.quantity, 4));
                }
            }

            // Type 7 prefills the position value as the amount.
            if (type == 7) { // recommended value
                Measurements summary = Program.database
                        .getSummary(assetId);
                if (summary != null) {
                    valueEdit.setText(NumberFormatter.formatPlain(
                            summary.value, 4));
                }
            }

            // The current selection is read before deciding, so a valid account chosen by the user
            // is kept.
            final int selectedAccountId = ((SpinnerItem) accountSpinner.getSelectedItem()).value;
            final int accountIdToUse;
            // id is compared with the account id: an asset cannot be its own account. If no
            // account is chosen yet, the defaultAccount preference is used.
            if (selectedAccountId == asset.id) {
                // the asset cannot be its own account
                accountIdToUse = -1; // pre-select none
            } else if (selectedAccountId > 0) {
                accountIdToUse = selectedAccountId;
            } else {
                accountIdToUse = Program.prefs.getInt("defaultAccount", 0);
            }
            AndroidUtils.selectItemById(accountSpinner, accountIdToUse);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Copy and remove need a loaded transaction, so both stay hidden for a new entry; a copy
        // has one loaded, so both show there.
        menu.findItem(R.id.menCopy).setVisible(transaction != null);
        menu.findItem(R.id.menRemove).setVisible(transaction != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menCopy:
                // Copy reopens this screen with isCopy set and closes the current one.
                // FLAG_ACTIVITY_FORWARD_RESULT passes any pending result target on to the new
                // screen.
                Intent intent = new Intent(this, EditTransactionActivity.class);
                intent.putExtra("transactionId", transaction.id);
                intent.putExtra("isCopy", true);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
                return true;
            case R.id.menRemove:
                // Removal first asks for confirmation; the yes button gets a
                // SaveTransactionListener bound to this activity.
                DialogUtils.showDialogRes(this, R.string.remove_transaction,
                        R.string.confirm_removal, R.string.yes, R.string.cancel,
                        new SaveTransactionListener(this), null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void saveAndFinish() {
        // Without a selected type nothing is saved and the screen stays open.
        if (typeSpinner.getSelectedItem() == null)
            return;
        int type = ((SpinnerItem) typeSpinner.getSelectedItem()).value;
        Record asset = Program.database.getAsset(assetId);

        // perform autocalculate
        double price = AndroidUtils.toDoubleOrZero(priceEdit.getText().toString());
        double qty = AndroidUtils.toDoubleOrZero(quantityEdit.getText().toString());
        double value = AndroidUtils.toDoubleOrZero(valueEdit.getText().toString());

        // Derivation runs only when at least one figure is zero, and only the first matching
        // branch applies. With two figures missing, nothing is derived.
        if (price == 0.0 || qty == 0.0 || value == 0.0) {
            // A priceFactor of 0 would divide by zero in the value formula, so it is treated as 1.
            float scale = asset.priceFactor;
            if (scale == 0.0F) {
                scale = 1.0F;
            }
            // Rate is the last quote of the asset's reference (asset.currencyId). It stays 1 when there
            // is no reference or no quote, so values are taken as already in local units.
            double rate = 1.0;
            if (asset.currencyId > 0) {
                Timed quote = Program.database.getLatestQuote(asset.currencyId);
                if (quote != null)
                    rate = quote.price;
            }

            // Type 4 never derives price or quantity. Example: amount 1000, rate 5, quantity 10
            // and scale 1 give price 1000 / 5 / 10 * 1 = 20.
            if (price == 0.0 && qty != 0.0 && value != 0.0
                    && priceEdit.getVisibility() == View.VISIBLE && type != 4) {
                double newPrice = value / rate / qty * scale;
                priceEdit.setText(NumberFormatter.formatPlain(newPrice,
                        4));
            } else if (qty == 0.0 && price != 0.0 && value != 0.0
                    && quantityEdit.getVisibility() == View.VISIBLE && type != 4) {
                // Same figures in reverse: amount 1000, price 20, rate 5 and scale 1 give quantity
                // 1000 / 20 / 5 * 1 = 10.
                double newQty = value / price / rate * scale;
                quantityEdit.setText(NumberFormatter.formatPlain(newQty,
                        4));
            } else if (value == 0.0 && price != 0.0 && qty != 0.0
                    && valueEdit.getVisibility() == View.VISIBLE) {
                // Price 20, rate 5, scale 1 and quantity 10 give amount 20 * 5 / 1 * 10 = 1000.
                // The result is written back to the field and read again below.
                double newValue = price * rate / scale * qty;
                valueEdit.setText(NumberFormatter.formatPlain(newValue,
                        4));
            }
        }

        // validate

        int valid = 0;
        // The fields are read again after derivation. In what follows, cost is the price, budget
        // the quantity and margin the amount.
        asset = Program.database.getAsset(assetId);
        final int level = asset.type;
        double cost = AndroidUtils.toDoubleOrZero(priceEdit.getText().toString());
        double budget = AndroidUtils.toDoubleOrZero(quantityEdit.getText().toString());
        double margin = AndroidUtils.toDoubleOrZero(valueEdit.getText().toString());
        double quantity = 0.0;

        // For level 8 the quantity is forced to 1 and the price to the amount. For example, amount
        // 500 saved as type 0 stores quantity 1, price 500 and value 500.
        if (level == 8) {
            budget = 1.0;
            cost = margin;
        }

        switch (type) {
            case 0:
            case 1:
                // The message asks for at least two fields. When two are given, derivation has
                // filled the third by now, so all three nonzero amounts to the same rule.
                if (margin == 0.0 || cost == 0.0 || budget == 0.0) {
                    valid = R.string.at_least_two_of_fields_must_be_informed;
                }
                quantity = budget;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Types 2 to 5 need a quantity or an amount, and the price is dropped to 0.
                if (budget == 0.0 && margin == 0.0) {
                    valid = R.string.inform_the_quantity_of_shares;
                }
                cost = 0.0;
                quantity = budget;
                break;
            case 6:
            case 7:
                // Types 6 and 7 need only the amount; quantity stays 0 and the price is dropped.
                if (margin == 0.0) {
                    valid = R.string.inform_the_amount;
                }
                cost = 0.0;
                break;
            // Share split: the "from" figure (quantity field) goes to value and the "to" figure
            // (price field) to quantity. Splitting 1 into 2 stores value 1, quantity 2, price 0. The
            // loading code at the top reverses this mapping.
            case 8:
                if (budget == 0.0 && cost == 0.0) {
                    valid = R.string.inform_split_proportion;
                }
                margin = budget;
                quantity = cost;
                cost = 0.0;
                break;
            // Any other type stores the quantity and keeps the parsed price and amount unchanged.
            default:
                quantity = budget;
                break;
        }

        // dynamic values are only allowed on recurring transactions
        if (valid == 0 && dynamicValueCheck.isChecked()
                && frequencySpinner.getSelectedItemPosition() == 0) {
            valid = type != 0 && type != 1 ? R.string.percentages_only_recurring_transactions
                    : R.string.use_last_price_only_recurring_transactions;
        }

        if (valid != 0) {
            Toast toast = Toast.makeText(this, valid, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // A hidden account spinner saves no account (0), whatever item it still shows.
        final int accountId = accountSpinner.getVisibility() == View.VISIBLE ? ((SpinnerItem) accountSpinner.getSelectedItem()).value : 0;

        // A missing currency on the asset or on the account counts as the local currency, and
        // symbols are compared ignoring case.
        if (accountId > 0) {
            Record assetCurrency = Program.database.getAsset(asset.currencyId);
            Record account = Program.database.getAsset(accountId);
            Record accountCurrency = Program.database.getAsset(account.currencyId);
            String localCurrency = Program.prefs.getString("localCurrency", "USD");
            String currencyText = localCurrency;
            String assetCurrencyText = localCurrency;
            if (assetCurrency != null)
                assetCurrencyText = assetCurrency.symbol;
            if (accountCurrency != null)
                currencyText = accountCurrency.symbol;
            // A level 3 asset needs an account other than itself and with the same currency. Any
            // other asset needs an account in the local currency.
            if (asset.type == 3) {
                if (accountId == asset.id) {
                    valid = R.string.cash_accounts_cannot_be_same;
                } else if (!currencyText.equalsIgnoreCase(assetCurrencyText)) {
                    valid = R.string.cash_accounts_must_have_same_currency;
                }
            } else if (!currencyText.equalsIgnoreCase(localCurrency)) {
                // This failure builds its own message with the local currency and returns at once,
                // without the shared check below.
                Toast toast = Toast.makeText(
                        this,
                        String.format(
                                getString(R.string.cash_account_in_local_currency),
                                localCurrency),
                        Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        }

        if (valid != 0) {
            Toast toast = Toast.makeText(this, valid, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // new transaction
        if (transaction == null) {
            // Only a new Plan takes the screen's assetId; a loaded one keeps its stored asset.
            transaction = new Plan();
            transaction.assetId = assetId;
        }

        transaction.date = date;
        transaction.type = type;
        transaction.quantity = quantity;
        transaction.price = cost;
        transaction.value = margin;
        transaction.isPercent = dynamicValueCheck.isChecked();
        // Captured before accountId is overwritten so saveTransaction can also refresh an account the
        // transaction was moved away from.
        previousAccountId = transaction.accountId;
        // The -1 that onItemSelected uses to pre-select none is stored as 0, meaning no account.
        transaction.accountId = accountId == -1 ? 0 : accountId;
        transaction.repeat = frequencySpinner.getSelectedItemPosition();
        // The frequency listener writes "1" into an empty interval field, and a field cleared
        // afterwards counts as 1 too.
        String interval = intervalEdit.getText().toString();
        // A recurring entry keeps its interval, for example position 2 with "3" gives 3, and empty
        // text gives 1. Position 0 always stores 0.
        transaction.interval = frequencySpinner.getSelectedItemPosition() > 0 ? (AndroidUtils
                .isEmpty(interval) ? 1 : Integer.parseInt(interval)) : 0;
        transaction.notes = notesEdit.getText().toString();

        // The fee question appears only for new entries or copies of type 0 or 1 when the autoFee
        // preference is on. Both answers end in confirmArchiveThenSave, differing only in the fee
        // flag.
        if (mode == 2
                && (type == 0 || type == 1)
                && Program.prefs.getBoolean("autoFee", false)) {
            DialogUtils.showDialogRes(
                    this,
                    R.string.add_fee_q,
                    R.string.were_you_charged_a_fee,
                    R.string.yes,
                    R.string.no,
                    // yes adds a fee, no just saves
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmArchiveThenSave(transaction, true);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmArchiveThenSave(transaction, false);
                        }
                    });
        } else // proceed to save logic
        {
            confirmArchiveThenSave(transaction, false);
        }
    }

    /**
     * For a new entry or copy of type 1 whose quantity reaches the asset's summary quantity, it
     * asks whether to archive the asset before saving. For example, holding 100 and entering 100
     * gets the question, while entering 60 saves at once. Only an asset not yet archived gets the
     * offer.
     */
    public final void confirmArchiveThenSave(final Plan transaction, final boolean addFee) {
        int type = transaction.type;

        if (mode == 2 && type == 1) { // full sell
            Record asset = Program.database.getAsset(assetId);
            Measurements summary = Program.database
                    .getSummary(assetId);
            // The archive offer appears only when the asset is not yet flagged (archived is the
            // flag set on archiving below) and the quantity is at least the current position.
            if (!asset.archived && type == 1
                    && summary != null
                    && transaction.quantity >= summary.quantity) {
                DialogUtils.showDialogRes(this, R.string.archive_asset_,
                        R.string.archive_asset_desc, R.string.yes, R.string.no,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                saveTransaction(transaction, addFee, true);
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                saveTransaction(transaction, addFee, false);
                            }
                        });
                // Returning here leaves saving to the dialog's buttons, so the transaction is
                // stored exactly once.
                return;
            }
        }

        saveTransaction(transaction, addFee, false);
    }

    /**
     * Stores the Plan, then starts a TransactionSaveThread for the asset, for its account if any,
     * and for the previous account when the transaction moved away from it. For example, moving
     * from account 7 to 9 starts threads for the asset, for 9 and for 7.
     */
    public final void saveTransaction(Plan transaction, boolean addFee, boolean setArchived) {
        // Mode 3 updates the stored row; modes 2 and copies insert a new one.
        if (mode == 3) {
            Program.database.updateTransaction(transaction);
        } else {
            Program.database.insertTransaction(transaction);
        }

        int assetId = transaction.assetId;
        new TransactionSaveThread(this, assetId).start();

        final int accountId = transaction.accountId;
        if (accountId > 0) // also the associated account
            new TransactionSaveThread(this, accountId).start();

        if (previousAccountId > 0 && transaction.accountId != previousAccountId)
            new TransactionSaveThread(this, previousAccountId).start();

        // The fee preference is either a percentage of the amount or a fixed figure; "2.5" gives a
        // fee of 2.5.
        if (addFee) // if user confirmed flag
        {
            String defaultFee = Program.prefs.getString("defaultFee",
                    "0");
            // possible values -> 10.0 or 5% or 5
            double cost = 0.0;
            // A percentage fee is taken from the transaction amount: "5%" on a value of 2000
            // gives 100. Any other text is a fixed amount.
            if (defaultFee.contains("%")) {
                String rawVal = defaultFee.replace("%", "").trim();
                double val = AndroidUtils.toDoubleOrZero(rawVal);
                final double margin = transaction.value;
                cost = val * margin / 100;
            } else {
                cost = AndroidUtils.toDoubleOrZero(defaultFee);
            }

            // open a new window, to create fee for this transaction
            Intent intent = new Intent(this, EditTransactionActivity.class);
            // The fee screen opens as a new entry of type 5 for the same asset, date and account.
            // The amount is passed only when the fee is positive, so a 0 fee leaves that field
            // empty.
            intent.putExtra("assetId", this.assetId);
            intent.putExtra("type", 5);
            intent.putExtra("date", date.getTime());
            if (cost > 0)
                intent.putExtra("value", cost);
            if (accountId > 0)
                intent.putExtra("account", accountId);
            startActivity(intent);
        }

        // Archiving flags the asset after the transaction is stored, then confirms it with a short
        // toast.
        if (setArchived) {
            Record asset = Program.database.getAsset(transaction.assetId);
            asset.archived = true;
            Program.database.updateAsset(asset);
            Toast toast = Toast.makeText(this, R.string.item_has_been_archived,
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        // These statics prefill the next new transaction.
        lastAssetId = transaction.assetId;
        lastType = transaction.type;
        lastDate = transaction.date.getTime();
        lastAccountId = transaction.accountId;
        // The base class's saveAndFinish runs last, after storing, the refresh threads and any fee
        // screen have been started.
        super.saveAndFinish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALCULATOR_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            final String result = data.getStringExtra("result");
            if (result != null) {
                valueEdit.setText(result);
            }
        }
    }
}
