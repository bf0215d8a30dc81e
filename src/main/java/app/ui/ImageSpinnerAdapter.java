/*
 * Feeds a spinner from a list of SpinnerItem objects, drawing each as an icon plus title. The
 * closed spinner and its drop-down list use different layouts, but both go through buildItemView,
 * which reuses a recycled row when one is given. The list is held by reference, not copied.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvenor.invest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter showing an icon and a name for each item.
 */
public final class ImageSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * The items of the spinner.
     */
    public final List<SpinnerItem> items;

    /**
     * Activity.
     */
    public final Activity activity;

    /**
     * Ctor.
     *
     */
    public ImageSpinnerAdapter(Activity activity, ArrayList<SpinnerItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, R.layout.img_spinner_drop, convertView);
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so ids stay stable only while the list order does not change.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, R.layout.img_spinner_sel, convertView);
    }

    /**
     * Build and return a single cell in the list view.
     *
     */
    public final View buildItemView(int position, int layoutId, View convertView) {
        final View view;

        // A recycled row is reused as is and only its text and icon are rebound; a new one is
        // inflated without a parent.
        if (convertView == null) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(layoutId, null);
        } else {
            view = convertView;
        }

        final SpinnerItem item = items.get(position);

        final TextView textView = view.findViewById(R.id.name);
        textView.setText(item.title);

        final ImageView imageView = view.findViewById(R.id.icon);
        // iconResId stays 0 for items made with the SpinnerItem constructor that takes no icon.
        imageView.setImageResource(item.iconResId);

        return view;
    }
}
