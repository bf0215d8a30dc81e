/*
 * Base for edit screens that hold one date. showDatePicker opens a calendar picker seeded from
 * date, the picked day is stored back into date and shown by updateDateText, and the toolbar's
 * save item ends the screen through saveAndFinish, which subclasses may override.
 */
package ui.listeners;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.talvenor.invest.R;
import androidx.appcompat.app.AppCompatActivity;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.util.Calendar;
import java.util.Date;

import format.NumberFormatter;

public abstract class DateEditActivity extends AppCompatActivity {
	public Date date;
	public EditText dateField;
	
	public final void showDatePicker() {
		Calendar now = Calendar.getInstance();
		// With no date yet, the picker opens on today.
		if (date != null) {
			now.setTime(date);
		}

		CalendarDatePickerDialogFragment calendarDatePickerDialog = new CalendarDatePickerDialogFragment();
		calendarDatePickerDialog.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
			@Override
			public final void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// set changes only the year, month and day, so the time of day at the moment of
				// picking is kept in date.
				calendar.set(year, monthOfYear, dayOfMonth);
				date = calendar.getTime();

				updateDateText();
			}
		});
		
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH);
		int day = now.get(Calendar.DAY_OF_MONTH);
		
		calendarDatePickerDialog.setPreselectedDate(year, month, day);
		
		calendarDatePickerDialog.show(getSupportFragmentManager(), null);
	}
	
	public final void updateDateText() {
		if (dateField != null) {
			dateField.setText(date == null ? "" : NumberFormatter.formatDate(this, date, 0, false));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This calls the inherited back handling directly, so a subclass's own onBackPressed
			// does not run for the home button.
			super.onBackPressed();
			return true;
		case R.id.menSave:
			saveAndFinish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The default save returns RESULT_OK and closes the screen. An override that does not call
	 * this keeps the screen open unless it finishes itself.
	 */
	public void saveAndFinish() {
		setResult(RESULT_OK);
		finish();
	}
}
