/*
 * Runs wearable API operations through a zzhg client against an in-memory zzep service, with
 * TestApiClient as the GoogleApiClient; each test seeds the service through its nodes and
 * openChannels fields. Every operation goes through run, which executes it on the client, attaches
 * a callback, drains the main looper and returns the first result. The tests cover connected
 * nodes, adding, querying and removing a local capability, closing a channel only once, and
 * channel events passed through ForwardingChannelListener.
 */
package wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.internal.zzaw;
import com.google.android.gms.wearable.internal.zzay;
import com.google.android.gms.wearable.internal.zzep;
import com.google.android.gms.wearable.internal.zzhg;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearableOperationTest {

    /**
     * The "phone" given here is the node id reported for the local capability in
     * addsAndRemovesLocalCapability.
     */
    private final zzep service = new zzep("phone");
    private final zzhg client = new zzhg(service);
    private final TestApiClient apiClient = new TestApiClient();

    /**
     * The callback is attached after run, and the looper is drained before reading, so a result
     * posted to the main looper is still collected; if none arrives, results.get(0) throws. An
     * unchecked cast takes R from the caller's declared type.
     */
    private <R extends Result> R run(ApiMethodImpl operation) throws Exception {
        List<Result> results = new ArrayList<>();
        operation.run(client);
        operation.setResultCallback(results::add);
        shadowOf(Looper.getMainLooper()).idle();
        return (R) results.get(0);
    }

    @Test
    public void listsConnectedNodes() throws Exception {
        // Each node is given as a lambda that supplies its id, which comes back from getId.
        service.nodes.add(() -> "watch-1");
        NodeApi.GetConnectedNodesResult result = run(new GetNodesOperation(apiClient));
        assertTrue(result.getStatus().isSuccess());
        assertEquals("watch-1", result.getNodes().get(0).getId());
    }

    @Test
    public void addsAndRemovesLocalCapability() throws Exception {
        // Adding "quotes" locally makes it appear, held by the node "phone", in both queries
        // below.
        assertTrue(run(new StringOperation(apiClient, "quotes")).getStatus().isSuccess());
        CapabilityApi.GetAllCapabilitiesResult all = run(new IntOperation(apiClient, CapabilityApi.FILTER_ALL));
        assertEquals(Collections.singleton("phone"), all.getAllCapabilities().get("quotes").getNodeIds());
        CapabilityApi.GetCapabilityResult one = run(new StringIntOperation(apiClient, "quotes", CapabilityApi.FILTER_REACHABLE));
        assertEquals("quotes", one.getCapability().getName());

        assertTrue(run(new RemoveLocalCapabilityOperation(apiClient, "quotes")).getStatus().isSuccess());
        // A capability that is not there cannot be removed.
        assertFalse(run(new RemoveLocalCapabilityOperation(apiClient, "quotes")).getStatus().isSuccess());
    }

    @Test
    public void closesOpenChannelOnce() throws Exception {
        service.openChannels.add("ch-1");
        Status closed = run(new ChannelOperation(new zzay("ch-1"), apiClient));
        assertTrue(closed.isSuccess());
        // The first close removed "ch-1" from the open channels, so closing it again reports
        // failure; the cast fixes R as Status.
        assertFalse(((Status) run(new ChannelOperation(new zzay("ch-1"), apiClient))).isSuccess());
    }

    @Test
    public void deliversChannelEventsToListener() {
        List<String> events = new ArrayList<>();
        ChannelApi.ChannelListener listener = new ChannelApi.ChannelListener() {
            @Override public void onChannelOpened(Channel channel) { events.add("opened " + ((zzay) channel).c); }
            @Override public void onChannelClosed(Channel channel, int reason, int error) { events.add("closed " + reason); }
            @Override public void onInputClosed(Channel channel, int reason, int error) { }
            @Override public void onOutputClosed(Channel channel, int reason, int error) { }
        };
        ForwardingChannelListener forwarding = new ForwardingChannelListener("/quotes", listener);
        // Each event goes through its own listener holder on the main looper, and the events list
        // is checked only after the looper is drained. The zzaw arguments after the channel select
        // the callback and, for CLOSED, give the reason 3 that appears in the output.
        ListenerHolders.createListenerHolder((ChannelApi.ChannelListener) forwarding, Looper.getMainLooper(), "channel")
                .notifyListener(new ChannelListenerRemover(new zzaw(new zzay("ch-2"), zzaw.OPENED, 0, 0)));
        ListenerHolders.createListenerHolder((ChannelApi.ChannelListener) forwarding, Looper.getMainLooper(), "channel")
                .notifyListener(new ChannelListenerRemover(new zzaw(new zzay("ch-2"), zzaw.CLOSED, 3, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened ch-2", "closed 3"), events);
    }
}
