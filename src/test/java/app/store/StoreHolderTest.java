/*
 * Checks that StoreHolder.getStore builds a Store bound to the given context and returns that same
 * instance on a second call.
 */
package app.store;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHolderTest {

    @Test
    public void createsStoreOnce() {
        Context context = RuntimeEnvironment.getApplication();
        Store store = StoreHolder.getStore(context);
        assertSame(context, store.context);
        // assertSame compares references, so an equal but newly built Store would fail.
        assertSame(store, StoreHolder.getStore(context));
    }
}
