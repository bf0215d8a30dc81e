/*
 * Stand-in for the outside calculator app that the project starts for a result: a small keypad
 * calculator written for this project. It takes the expression in the extra "value" and returns
 * the computed number as the String extra "result" (RESULT_OK), or RESULT_CANCELED on back.
 */
package com.pragmatouch.calculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.math.BigDecimal;

public class CalcActivity extends Activity implements View.OnClickListener {

	private static final String[] KEYS = { "7", "8", "9", "/", "4", "5", "6", "*", "1", "2", "3", "-",
			"0", ".", "(", ")", "+", "C", "=", "OK" };

	public EditText display;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		display = new EditText(this);
		String value = getIntent().getStringExtra("value");
		display.setText(value == null ? "" : value);
		layout.addView(display);
		LinearLayout row = null;
		for (int i = 0; i < KEYS.length; i++) {
			if (i % 4 == 0) {
				row = new LinearLayout(this);
				layout.addView(row);
			}
			Button key = new Button(this);
			key.setText(KEYS[i]);
			key.setOnClickListener(this);
			row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		String key = ((Button) v).getText().toString();
		if (key.equals("C")) {
			display.setText("");
		} else if (key.equals("=") || key.equals("OK")) {
			String result;
			try {
				result = format(evaluate(display.getText().toString()));
			} catch (RuntimeException e) {
				Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
				return;
			}
			display.setText(result);
			if (key.equals("OK")) {
				setResult(RESULT_OK, new Intent().putExtra("result", result));
				finish();
			}
		} else {
			display.getText().insert(Math.max(display.getSelectionStart(), 0), key);
		}
	}

	private static String format(double value) {
		return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
	}

	/** Evaluates + - * / with parentheses and unary minus; an empty text gives 0. */
	public static double evaluate(String text) {
		Parser parser = new Parser(text.replace(" ", ""));
		if (parser.text.isEmpty())
			return 0;
		double value = parser.sum();
		if (parser.pos != parser.text.length())
			throw new IllegalArgumentException("Unexpected " + parser.text.charAt(parser.pos));
		return value;
	}

	private static final class Parser {
		final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		boolean eat(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		double sum() {
			double value = product();
			while (true) {
				if (eat('+')) value += product();
				else if (eat('-')) value -= product();
				else return value;
			}
		}

		double product() {
			double value = factor();
			while (true) {
				if (eat('*')) value *= factor();
				else if (eat('/')) value /= factor();
				else return value;
			}
		}

		double factor() {
			if (eat('-')) return -factor();
			if (eat('+')) return factor();
			if (eat('(')) {
				double value = sum();
				if (!eat(')'))
					throw new IllegalArgumentException("Missing )");
				return value;
			}
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			return Double.parseDouble(text.substring(start, pos));
		}
	}
}
