/*
 * Fills the simulation activity's input fields from the chosen spinner entry and then reruns its
 * calculation. A selected value above 100000 names a portfolio, which supplies its target rate,
 * deposits, summed total and target figures. Any other value names an asset, whose stored summary
 * supplies the yield and value. Position 0 leaves everything untouched.
 */
package ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.util.InvestUtils;

import app.db.InvestDatabase;
import app.model.Measurements;
import app.model.Profile;
import app.model.Range;
import app.model.Record;
import app.ui.SpinnerItem;

import com.talvenor.invest.ui.Program;
import com.talvenor.invest.ui.SimulationActivity;

import format.NumberFormatter;

import java.util.Date;

/*
 * Update the simulation parameter fields based on the selected asset or portfolio
 */
public final class SimulationSelectionListener implements AdapterView.OnItemSelectedListener {

	public final SimulationActivity activity;

	public SimulationSelectionListener(final SimulationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parentView, final View selectedItem, final int position,
			final long id) {

		if (position > 0) {
			// The value comes from the activity's asset spinner, not from parentView, so this
			// listener relies on being attached to that spinner.
			final int assetId = ((SpinnerItem) activity.assetSpinner.getSelectedItem()).value;
			// Values above 100000 denote portfolios
			if (assetId > 100000) {
				// For example, 100007 selects portfolio 7.
				final Profile portfolio = Program.database.getPortfolio(assetId - 100000);
				final Range total = InvestDatabase.sumTotals(portfolio.id, null, null);

				activity.returnRateField.setText(NumberFormatter.formatPlain(portfolio.targetRate, 4));
				activity.depositsField.setText(NumberFormatter.formatPlain(portfolio.deposits, 4));
				activity.startValueField.setText(NumberFormatter.formatPlain(total.value, 4));
				// A target of zero or less keeps whatever final value the field already holds.
				if (portfolio.targetValue > 0) {
					activity.finalValueField.setText(NumberFormatter.formatPlain(portfolio.targetValue, 4));
				}

				if (portfolio.targetDate != null) {
					// Whole years come from integer division: 800 days gives 2, while 300 days
					// gives 0 and leaves the field as it was.
					final int timeDiff = InvestUtils.daysBetween(new Date(), portfolio.targetDate) / 365;
					if (timeDiff > 0) {
						activity.yearsField.setText(Integer.toString(Math.round(timeDiff)));
					}
				}
			} else {
				final Record asset = Program.database.getAsset(assetId);
				final Measurements summary = Program.database.getSummary(assetId);
				// Without a summary no field is set, yet recalculate below still runs.
				if (summary != null) {
					final boolean isAnnualized = Program.prefs.getBoolean("annualizeRecent", true);
					final float yield = InvestUtils.computeYield(summary, isAnnualized);

					activity.returnRateField.setText(NumberFormatter.formatPlain(yield, 4));
					activity.startValueField.setText(NumberFormatter.formatPlain(summary.value, 4));

					if (asset.expiration != null) {
						final int timeDiff = InvestUtils.daysBetween(new Date(), asset.expiration) / 365;
						if (timeDiff > 0) {
							activity.yearsField.setText(Integer.toString(Math.round(timeDiff)));
						}
					}
				}
			}

			activity.recalculate();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parentView) {
	}
}
