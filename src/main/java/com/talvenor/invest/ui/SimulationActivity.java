/*
 * Goal calculator that takes years, start value, inflation, expected return, deposits and final
 * value, and solves for the one quantity left blank. Each calculate button clears its own field
 * and calls recalculate. recalculate reads every field, notes which ones were filled, loads the
 * values into a TvmModel, runs the matching solver, writes the answer back and passes the model's
 * schedule to renderChart. renderChart fills an HTML template from the assets, saves it to
 * app-private storage and shows it in the WebView. The spinner lists portfolios and assets, and
 * the save menu stores goal data on a portfolio. model is only created at the end of onCreate, so
 * recalculate cannot run before then.
 */
package com.talvenor.invest.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvenor.invest.R;

import base.ToolbarActivity;

import app.model.Profile;
import app.ui.ActivityNavigator;
import app.ui.ImageSpinnerAdapter;
import app.ui.SpinnerItem;
import app.util.AndroidUtils;

import format.NumberFormatter;
import format.UiUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;

import tvm.DecimalValue;
import tvm.InterestRate;
import tvm.InvalidValueException;
import tvm.ModeSolver;
import tvm.Payment;
import tvm.PeriodCount;
import tvm.Schedule;
import tvm.TvmModel;

import ui.listeners.SimulationSelectionListener;

public class SimulationActivity extends ToolbarActivity {
	
	public Spinner assetSpinner;
	public EditText yearsField;
	public EditText startValueField;
	public EditText returnRateField;
	public EditText inflationField;
	public EditText depositsField;
	public EditText finalValueField;
	public WebView chartWebView;
	
	/**
	 * Shared by every recalculate call; it is reset at the start of each call, so no values carry
	 * over from the previous calculation.
	 */
	public TvmModel model;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.simulation);

		setupToolbar(findViewById(R.id.toolbar));

		actionBar().setDisplayHomeAsUpEnabled(true);

		assetSpinner = findViewById(R.id.spAsset);

		yearsField = findViewById(R.id.edYears);
		yearsField.setText("5");
		
		startValueField = findViewById(R.id.edStartValue);
		
		returnRateField = findViewById(R.id.edReturnRate);
		
		inflationField = findViewById(R.id.edInflation);
		
		// The stored inflation rate is normalised by parsing it as a float. For example, "2"
		// becomes "2.0", and any unparsable value falls back to "0.0". It is then shown with up to
		// 4 decimals.
		String rateStr = Program.prefs.getString("inflationRate", "0");
		try {
			rateStr=Float.parseFloat(rateStr)+"";
        } catch (Exception e) {
        	rateStr = "0.0";
        }
		inflationField.setText(NumberFormatter.formatPlain(Float.parseFloat(rateStr), 4));
				
		depositsField = findViewById(R.id.edDeposits);

		finalValueField = findViewById(R.id.edFinalValue);
		
		ImageButton btnCalcStart = findViewById(R.id.btnCalcStart);
		// Clearing the field first marks it as the unknown. For example, with final value, return
		// rate and years filled, an empty start value makes recalculate call
		// calculatePresentValue.
		btnCalcStart.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				startValueField.setText("");
				recalculate();
			}  
		});
		
		ImageButton btnCalcFinal = findViewById(R.id.btnCalcFinal);
		btnCalcFinal.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				finalValueField.setText("");
				recalculate();
			}  
		});
		
		ImageButton btnCalcDeposits = findViewById(R.id.btnCalcDeposits);
		btnCalcDeposits.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				depositsField.setText("");
				recalculate();
			}  
		});
		
		ImageButton btnCalcRate = findViewById(R.id.btnCalcRate);
		btnCalcRate.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				returnRateField.setText("");
				recalculate();
			}  
		});
		
		ImageButton btnCalcYears = findViewById(R.id.btnCalcYears);
		btnCalcYears.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				yearsField.setText("");
				recalculate();
			}  
		});

		chartWebView = findViewById(R.id.webview);
		
		WebSettings settings = chartWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);		
		
		ArrayList<SpinnerItem> data = new ArrayList<SpinnerItem>();
		Cursor cursor = Program.database.queryPortfolioList();
		
		// The first entry has value 0, which counts as "no portfolio" in the save check.
		String otherLabel = "("+getString(R.string.none)+")";
		data.add(new SpinnerItem(0, otherLabel));	
		
		while (cursor.moveToNext()) {
			String label = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			// Portfolio ids are offset by 100000 so they can be told apart from asset ids in the
			// same list, for example portfolio 7 becomes 100007.
			int value = cursor.getInt(cursor.getColumnIndexOrThrow("_id")) + 100000;
			SpinnerItem item = new SpinnerItem(R.drawable.ic_folder_black_36dp, value, label);
			data.add(item);
		}
		cursor.close();

		cursor = Program.database.queryAssetsByName(true);

	    while(cursor.moveToNext()) {
	    	int icon =	UiUtils.getIconRes(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			String label = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
			// Asset ids are stored unchanged, so they fall below the 100000 threshold that the
			// save action treats as "not a portfolio".
			int value = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			SpinnerItem item = new SpinnerItem(icon, value, label);
			data.add(item);
	    }
	    cursor.close();
	    
	    assetSpinner = findViewById(R.id.spAsset);
	    
	    ImageSpinnerAdapter spinnerArrayAdapter = new ImageSpinnerAdapter(this, data);
	    	    	    
	    assetSpinner.setAdapter(spinnerArrayAdapter);
	    assetSpinner.setOnItemSelectedListener(new SimulationSelectionListener(this));
	    
	    this.model = new TvmModel();
	}

	@Override
	public final void onDestroy() {
		chartWebView.destroy();
		chartWebView = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in Action Bar clicked; go home
            ActivityNavigator.startActivityAndFinish(this, MainActivity.class);
            return true;
        case R.id.menSave:
        	
        	// save case
        	SpinnerItem selectedItem = (SpinnerItem)assetSpinner.getSelectedItem();
            int itemId = selectedItem.value;
            // Values below the offset mean "(none)" or an asset. Only portfolios can hold goal
            // data, so the user is told to pick one.
            if (itemId < 100000) {
            	Toast.makeText(this, R.string.select_portfolio_to_save_goal_data, Toast.LENGTH_LONG).show();
            	
            } else {
            	
            	Date goalDate = null;
            	// An empty years field leaves the goal date null. Otherwise the date is today plus
            	// that many years, for example 5 gives a date five years from now.
            	if (!AndroidUtils.isEmpty(yearsField.getText().toString())) {
	            	int years = AndroidUtils.toIntOrZero(yearsField.getText().toString());
	            	Calendar now = Calendar.getInstance();
	            	now.add(Calendar.YEAR, years);
					goalDate = now.getTime();
            	}    	
            	
            	float returnRate = 0;
            	if (!AndroidUtils.isEmpty(returnRateField.getText().toString())) {
	            	returnRate =   AndroidUtils.toFloatOrZero(returnRateField.getText().toString());
            	}
            	
            	double deposits = 0;
            	if (!AndroidUtils.isEmpty(depositsField.getText().toString())) {
					deposits =  AndroidUtils.toDoubleOrZero(depositsField.getText().toString());
            	}

            	double finalValue = 0;
            	if (!AndroidUtils.isEmpty(finalValueField.getText().toString())) {
					finalValue =  AndroidUtils.toDoubleOrZero(finalValueField.getText().toString());
            	}
            	
            	// Removing the offset gives back the portfolio's database id, for example 100007
            	// becomes 7.
            	Profile profile = Program.database.getPortfolio(itemId - 100000);
            	profile.targetDate = goalDate;
            	profile.targetRate = returnRate;  
            	profile.targetValue = finalValue;
            	profile.deposits = deposits;
            	
            	Program.database.updatePortfolio(profile);

            	Toast.makeText(this, R.string.goal_data_saved, Toast.LENGTH_SHORT).show();

            }
            return true;
            
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
	    // Adds the simulation menu, whose save item is handled in onOptionsItemSelected.
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.simulation_menu, menu);
	    return true;
	}

	
	public final void recalculate() {
		
    	// Each has-flag records whether the field was non-empty. The flags decide which quantity
    	// is solved, independent of the parsed value, so a field holding "0" still counts as
    	// given.
    	int years=0;
       	boolean hasYears=false;
    	if (!AndroidUtils.isEmpty(yearsField.getText().toString())) {
        	years =   AndroidUtils.toIntOrZero(yearsField.getText().toString());
        	hasYears=true;
    	}
    	
		double startValue=0;
     	boolean hasStartValue=false;
    	if (!AndroidUtils.isEmpty(startValueField.getText().toString())) {
        	startValue =  AndroidUtils.toDoubleOrZero(startValueField.getText().toString());
        	hasStartValue=true;
    	}
    	
    	float inflationRate=0;
    	if (!AndroidUtils.isEmpty(inflationField.getText().toString())) {
    		inflationRate =  AndroidUtils.toFloatOrZero(inflationField.getText().toString());    	
    	}
    	
    	float returnRate=0;
    	boolean hasReturnRate=false;
    	if (!AndroidUtils.isEmpty(returnRateField.getText().toString())) {
    		returnRate =  AndroidUtils.toFloatOrZero(returnRateField.getText().toString());
    		hasReturnRate=true;
    	}
    	
    	double deposits = 0;
    	boolean hasDeposits=false;
    	if (!AndroidUtils.isEmpty(depositsField.getText().toString())) {
        	deposits =  AndroidUtils.toDoubleOrZero(depositsField.getText().toString());			
    		hasDeposits=true;
    	}
    	
    	double finalValue = 0;
    	boolean hasFinalValue=false;
    	if (!AndroidUtils.isEmpty(finalValueField.getText().toString())) {
        	finalValue =  AndroidUtils.toDoubleOrZero(finalValueField.getText().toString());			
    		hasFinalValue=true;
    	}

    	// Convert years to months
		int months = years * 12;
		
		// Compute net return rate
		returnRate -= inflationRate;
		
		// Stops when the return minus inflation is negative, for example 3 - 5 = -2. An empty
		// return with any positive inflation also stops here, because the empty return is read as
		// 0.
		if (returnRate<0) {
			Toast.makeText(this, R.string.return_rate_must_be_greater, Toast.LENGTH_LONG).show();
			return;
		}
	
		// Set up TVM core
    	model.reset();

		// Each value is set with a property change notification; invalid values are reported by the model
		BigDecimal newPresentValue = new BigDecimal(startValue);
		ModeSolver presentValue = model.presentValue;
		try {
			BigDecimal oldValue = presentValue.getValue();
			presentValue.setValue(newPresentValue);
			model.changes.firePropertyChange("presentValue", oldValue, presentValue.getValue());
		} catch (InvalidValueException e) {
			model.showError(e.getMessage());
		}

		// The final value is negated so it has the opposite sign to the start value. That is why
		// solved values below are passed through Math.abs before display.
		BigDecimal newFutureValue = new BigDecimal(finalValue * -1);
		ModeSolver futureValue = model.futureValue;
		try {
			BigDecimal oldValue = futureValue.getValue();
			futureValue.setValue(newFutureValue);
			model.changes.firePropertyChange("futureValue", oldValue, futureValue.getValue());
		} catch (InvalidValueException e) {
			model.showError(e.getMessage());
		}

		BigDecimal newPayment = new BigDecimal(deposits);
		Payment payment = model.payment;
		try {
			BigDecimal oldValue = payment.payment;
			payment.setPayment(newPayment);
			model.changes.firePropertyChange("payment", oldValue, payment.payment);
		} catch (InvalidValueException e) {
			model.showError(e.getMessage());
		}

		// Periods are months, for example 5 years gives 60 periods. When years is empty this is 0
		// until calculatePeriods replaces it.
		BigDecimal newPeriods = new BigDecimal(months);
		PeriodCount periods = model.periodCount;
		try {
			BigDecimal oldValue = periods.periods;
			periods.setPeriods(newPeriods);
			model.changes.firePropertyChange("numberOfPeriods", oldValue, periods.periods);
		} catch (InvalidValueException e) {
			model.showError(e.getMessage());
		}

		BigDecimal newRate = new BigDecimal(returnRate);
		InterestRate rate = model.interestRate;
		try {
			// With enterAsPercent set, the old and new rates are reported in percent units, for
			// example 0.05 is reported as 5.
			BigDecimal oldValue = rate.enterAsPercent ? rate.rate.movePointRight(2) : rate.rate;
			rate.setRate(newRate);
			model.changes.firePropertyChange("interestRate", oldValue, rate.enterAsPercent ? rate.rate.movePointRight(2) : rate.rate);
		} catch (InvalidValueException e) {
			model.showError(e.getMessage());
		}
		
		try {

			// Years are solved first when years is empty and start value, final value and return
			// are given, whatever the deposits field holds.
			if (hasStartValue && hasFinalValue && hasReturnRate && !hasYears) {
				model.calculatePeriods();
				// Integer division truncates, for example 70 months gives 5 years.
				years = model.periodCount.periods.intValue() / 12;
		    	yearsField.setText(Integer.toString(years));
		    		
			} else {
				
				// The remaining branches each need exactly one of start value, final value or
				// deposits empty, with return and years present.
				if (!hasStartValue && hasFinalValue && hasReturnRate && hasYears) {
					model.calculatePresentValue();
					BigDecimal value = model.presentValue.getValue();
					startValue = Math.abs(value.doubleValue());
			    	startValueField.setText(NumberFormatter.formatPlain( startValue, 2));
		    		
		    	} else if (hasStartValue && !hasFinalValue && hasReturnRate && hasYears) {
					model.calculateFutureValue();
					BigDecimal value = model.futureValue.getValue();
					finalValue = Math.abs(value.doubleValue());
			    	finalValueField.setText(NumberFormatter.formatPlain( finalValue, 2));
		    		
		    	} else if (hasStartValue && hasFinalValue && hasReturnRate && hasYears && !hasDeposits) {
					// Deposits are solved only when all four other inputs are present and the
					// deposits field is empty.
					model.calculatePayment();
					BigDecimal pmt = model.payment.payment;				
					deposits = Math.abs(pmt.doubleValue());
			    	depositsField.setText(NumberFormatter.formatPlain( deposits, 2));
			    
		    	} else {
					// Any other combination, such as two empty fields or an empty return rate,
					// ends here without a chart.
					Toast.makeText(this, R.string.insufficient_data_provided, Toast.LENGTH_LONG).show();
					return;

		    	}
		    
		    }
		    	
			// Show any messages generated during calculations
	    	if (!AndroidUtils.isEmpty(model.message.message)) {
	    		// The model's message text is shown after solving, as a notice that does not stop
	    		// the chart.
	    		Toast.makeText(this, model.message.message, Toast.LENGTH_LONG).show();
	    	}        					

	    	// The chart is drawn only after a successful solve. Any exception from the solvers or
	    	// the schedule is shown as a toast instead.
	    	renderChart(model.buildSchedule());
				    	    	
		} catch(Exception x) {
			
    		Toast.makeText(this, x.getMessage(), Toast.LENGTH_LONG).show();
		
		}
	}
	
	public final void renderChart(Schedule schedule) {
		
		try {
		
			// The template's placeholders are filled in below, and the result is written to a
			// private file with the same name.
			InputStream is = getAssets().open("simulation.html");
			String chart = AndroidUtils.readStream(is);
			StringBuilder report = new StringBuilder(chart);

	    	StringBuilder data = new StringBuilder();
	    	StringBuilder labels = new StringBuilder();
	    	

        	// Caps the number of labelled points. With more periods than this, only every nth
        	// period is plotted.
        	int chartPoints = 18;
        	
        	boolean reduceSize = AndroidUtils.isLandscape(this);

        	// The calendar starts at the current time and moves one month per row, so row i is
        	// labelled i months from now.
        	Calendar cal = Calendar.getInstance();
        	
        	int numberOfPeriods = schedule.count;
        	// nth is the ceiling of periods divided by 18. For example, 60 periods gives nth = 4
        	// and plots months 4, 8 … 60, which is 15 points. 100 periods gives nth = 6, plotting
        	// 6 … 96 plus the final month 100. With 18 or fewer periods, every period is plotted.
        	int nth = numberOfPeriods > chartPoints ? (int) Math.ceil(numberOfPeriods / ((float) chartPoints)) : 1;
        	int point = 0;
        	
            for( int i=1; i<=schedule.count; i++) {
            	if (i > schedule.count) {
            		throw new NoSuchElementException("");
            	}
            	if (i < 1 || i > schedule.count) {
            		throw new IndexOutOfBoundsException(new StringBuffer("").append(i).toString());
            	}
            	
            	// Add data points to Y axis
        		BigDecimal[] row = schedule.table[i];
        		BigDecimal principal = row[0];
        		BigDecimal interest = row[1];
        		// Only the balance column is plotted. Principal and interest are read but not used
        		// in the chart.
        		BigDecimal balance = row[2];        		
            	DecimalValue value = new DecimalValue(balance);
            	
            	// Add labels to X axis
            	cal.add(Calendar.MONTH, 1);
            	
                point++;
                // point >= numberOfPeriods makes sure the last period is always plotted, even when
                // it is not a multiple of nth.
                if (point >= numberOfPeriods || point % nth == 0) {
    				if (labels.length() > 0) {
    					labels.append( "," );
    				}
    				labels.append( "\'" );
    				labels.append( NumberFormatter.formatDate(this, cal.getTime(), 5, false) );
    				labels.append( "\'" );
    				
    				if (data.length() > 0) {
						data.append( "," );
					}
					// intValue truncates the balance to whole units in the chart data.
					data.append( value.value.intValue() );
	            	
                }            	
            	
            }
            
    		// Labels and values each replace only their first placeholder, while width and height
    		// replace every occurrence.
    		AndroidUtils.replaceFirst(report, "<%LABELS%>", labels.toString());
    		AndroidUtils.replaceFirst(report, "<%VALUES%>", data.toString());
	
	    	// Set pixel size of the final chart
    		
	    	int chartWidth = reduceSize ? 220 : 280;
	    	// Landscape uses a smaller 220 square chart, otherwise 280.
	    	int chartHeight = reduceSize ? 220 : 280;
    		
    		AndroidUtils.replaceAll(report, "<%CHART_WIDTH%>", chartWidth + "" );
    		AndroidUtils.replaceAll(report, "<%CHART_HEIGHT%>", chartHeight + "" );

			// Write the file to disk and display in browser
			FileOutputStream fos = getApplication().openFileOutput( "simulation.html", Context.MODE_PRIVATE );
			// getBytes uses the platform default charset. Writing to a file lets the template be
			// loaded by URL with file access enabled.
			fos.write( report.toString().getBytes() );
			fos.close();
			
			String url =  getApplication().getFileStreamPath("simulation.html").getPath();
			chartWebView.loadUrl("file:///" + url);
			
			// Hides the soft keyboard after a calculation so the new chart is visible.
			View view = getCurrentFocus();
		    if (view != null) {  
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
		    } 
		    
		}
		
		catch (Exception x) {
			// Failures reading the asset or writing the file show the exception message, and the
			// previous chart stays displayed.
			Toast.makeText(this, x.getMessage(), Toast.LENGTH_LONG).show();
	    }

	}

}
