// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the wearable service, an in-memory network of nodes, capabilities and channels.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class zzep {
    public final String localNodeId;
    public final List<Node> nodes = new ArrayList<>();
    // capability name -> ids of the nodes that have it
    public final Map<String, Set<String>> capabilities = new TreeMap<>();
    public final Set<String> openChannels = new HashSet<>();

    public zzep(String localNodeId) {
        this.localNodeId = localNodeId;
    }

    public void zzc(zza callback) {
        callback.zza(new GetConnectedNodesResponse(CommonStatusCodes.SUCCESS, new ArrayList<>(nodes)));
    }

    public void zza(zza callback, int filter) {
        List<zzah> all = new ArrayList<>();
        for (String name : capabilities.keySet()) {
            all.add(capability(name, filter));
        }
        callback.zza(new zzdi(CommonStatusCodes.SUCCESS, all));
    }

    public void zza(zza callback, String name) {
        capabilities.computeIfAbsent(name, key -> new HashSet<>()).add(localNodeId);
        callback.zza(new zzf(CommonStatusCodes.SUCCESS));
    }

    public void zzb(zza callback, String name) {
        Set<String> ids = capabilities.get(name);
        boolean removed = ids != null && ids.remove(localNodeId);
        if (ids != null && ids.isEmpty()) {
            capabilities.remove(name);
        }
        callback.zza(new RemoveLocalCapabilityResponse(removed ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
    }

    public void zza(zza callback, String name, int filter) {
        callback.zza(new GetCapabilityResponse(CommonStatusCodes.SUCCESS, capabilities.containsKey(name) ? capability(name, filter) : null));
    }

    public void zzc(zza callback, String token) {
        callback.zza(new zzbt(openChannels.remove(token) ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
    }

    // With FILTER_REACHABLE only this node and the connected ones count.
    private zzah capability(String name, int filter) {
        Set<String> ids = new HashSet<>(capabilities.get(name));
        if (filter == CapabilityApi.FILTER_REACHABLE) {
            Set<String> reachable = new HashSet<>();
            reachable.add(localNodeId);
            for (Node node : nodes) {
                reachable.add(node.getId());
            }
            ids.retainAll(reachable);
        }
        return new zzah(name, ids);
    }
}
