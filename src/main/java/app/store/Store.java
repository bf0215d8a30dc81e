package app.store;

import android.content.Context;

/**
 * The app-wide store that StoreHolder hands out, bound to the application context.
 */
public final class Store {
    public final Context context;

    public Store(Context context) {
        this.context = context;
    }
}
