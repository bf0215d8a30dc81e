package app.model;

import com.talvenor.invest.R;

/**
 * One row of the Alert table. param: 0 price, 1 value, 2 gain, 3 daily change, 4 return.
 * condition: 1 =, 2 <>, 3 <, 4 >, 5 <=, 6 >=. action: 0 remove, 1 disable, 2 invert the
 * condition, 3 adjust the value by adjust ("10%" or an amount).
 */
public final class Alert {
    public int id;
    public int assetId;
    public int portfolioId;
    public int param;
    public int condition;
    public double value;
    public int action;
    public String adjust;
    public boolean enabled;
    public String notes;

    public static int paramRes(int param) {
        switch (param) {
        case 0: return R.string.price;
        case 1: return R.string.value;
        case 2: return R.string.gain;
        case 3: return R.string.change;
        default: return R.string.total_return;
        }
    }

    public static String conditionText(int condition) {
        switch (condition) {
        case 1: return "=";
        case 2: return "<>";
        case 3: return "<";
        case 4: return ">";
        case 5: return "<=";
        default: return ">=";
        }
    }
}
