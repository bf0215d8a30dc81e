package ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talvenor.invest.ui.AssetDetailsActivity;
import com.talvenor.invest.ui.Program;

import app.util.InvestUtils;

import app.model.Measurements;
import app.model.Plan;
import app.model.Record;
import app.model.Timed;
import app.util.AndroidUtils;

import java.util.Date;

/**
 * Records the market value entered in the adjust dialog. With the first method of rgMethod the
 * price is set so that the position is worth the value; otherwise (and always while rgMethod is
 * hidden) an adjustment transaction (type 2 up, type 3 down) records the difference to
 * currentValue, as a quantity at the current price where the position has one.
 */
public final class AdjustOkListener implements DialogInterface.OnClickListener {
	public final AssetDetailsActivity activity;
	public final EditText editText;
	public final double currentValue;
	public final RadioGroup rgMethod;
	public final int assetId;

	public AdjustOkListener(AssetDetailsActivity activity, EditText editText, double currentValue, RadioGroup rgMethod, int assetId) {
		this.activity = activity;
		this.editText = editText;
		this.currentValue = currentValue;
		this.rgMethod = rgMethod;
		this.assetId = assetId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		double value = AndroidUtils.toDoubleOrZero(editText.getText().toString());
		Measurements position = Program.database.getSummary(assetId);
		double quantity = position == null ? 0 : position.quantity;
		boolean byPrice = rgMethod.getVisibility() == View.VISIBLE
				&& rgMethod.indexOfChild(rgMethod.findViewById(rgMethod.getCheckedRadioButtonId())) == 0;

		if (byPrice && quantity != 0) {
			Record asset = Program.database.getAsset(assetId);
			float scale = asset.priceFactor == 0 ? 1 : asset.priceFactor;
			Timed last = Program.database.getLatestQuote(assetId);
			Timed quote = new Timed();
			quote.assetId = assetId;
			quote.date = new Date();
			quote.price = value * scale / quantity;
			quote.previousPrice = last == null ? quote.price : last.price;
			Program.database.saveQuote(quote);
		} else if (value != currentValue) {
			Plan adjustment = new Plan();
			adjustment.assetId = assetId;
			adjustment.date = new Date();
			adjustment.type = value > currentValue ? 2 : 3;
			adjustment.value = Math.abs(value - currentValue);
			if (quantity != 0 && currentValue != 0) {
				adjustment.price = currentValue / quantity;
				adjustment.quantity = adjustment.value / adjustment.price;
			}
			Program.database.insertTransaction(adjustment);
		}

		InvestUtils.recalculate(assetId);
		activity.sendBroadcast(new Intent("com.talvenor.invest.event.DATA_MODIFIED"));
		int page = activity.viewPager.getCurrentItem();
		activity.viewPager.setAdapter(activity.pagerAdapter);
		activity.viewPager.setCurrentItem(page);
	}
}
