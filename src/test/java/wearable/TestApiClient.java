/*
 * A GoogleApiClient that claims to be connected with every API, reports success for each
 * connection query and hands out the main looper. Connect, disconnect, dump and all listener
 * registration calls do nothing.
 */
package wearable;

import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/** The client a host would hand in: always connected, on the main looper. */
final class TestApiClient extends GoogleApiClient {
    /**
     * Results posted to this looper are the ones WearableOperationTest collects by idling the main
     * looper.
     */
    @Override public Looper getLooper() { return Looper.getMainLooper(); }
    /**
     * Answers true for any api argument, so every API counts as connected.
     */
    @Override public boolean hasConnectedApi(Api<?> api) { return true; }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    @Override public void connect() { }
    @Override public ConnectionResult blockingConnect() { return ConnectionResult.RESULT_SUCCESS; }
    /**
     * The timeout is ignored; both blocking connects return RESULT_SUCCESS at once.
     */
    @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return ConnectionResult.RESULT_SUCCESS; }
    @Override public void disconnect() { }
    @Override public void reconnect() { }
    /**
     * Returns null rather than a PendingResult.
     */
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { return null; }
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public boolean isConnected() { return true; }
    @Override public boolean isConnecting() { return false; }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
    /**
     * Registrations are dropped, so this answers false even right after a register call.
     */
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
}
