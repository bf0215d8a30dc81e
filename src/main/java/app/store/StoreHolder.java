/*
 * Lazily builds one shared Store while holding a lock on INSTANCE, passing the application context
 * when there is one and ctx otherwise; later calls return that same Store.
 */
package app.store;

import android.content.Context;

public final class StoreHolder {
    public static final StoreHolder INSTANCE = new StoreHolder();

    public Store store = null;

    public static Store getStore(Context ctx) {
        synchronized (INSTANCE) {
            if (INSTANCE.store == null) {
                Context app = (ctx.getApplicationContext() != null)
                        ? ctx.getApplicationContext() : ctx;
                INSTANCE.store = new Store(app);
            }
            return INSTANCE.store;
        }
    }
}
