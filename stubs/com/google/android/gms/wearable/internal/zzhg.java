// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the client of the wearable service, keeping the registered listeners.
package com.google.android.gms.wearable.internal;

import android.content.IntentFilter;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.DataApi;

import common.ServiceClient;

import java.util.HashMap;
import java.util.Map;

public class zzhg implements Api.AnyClient, ServiceClient {
    private final zzep service;
    public final Map<Object, ListenerHolder> listeners = new HashMap<>();

    public zzhg(zzep service) {
        this.service = service;
    }

    @Override
    public zzep getService() {
        return service;
    }

    public void zza(ResultHolder<Status> result, DataApi.DataListener listener) {
        remove(result, listener);
    }

    /**
     * Every asset request fails here with ERROR and a null descriptor. Play services instead hands
     * back a descriptor for the bytes of an asset it holds.
     */
    public void zza(ResultHolder<zzci> result, Asset asset) {
        // No asset data is stored here.
        result.setResult(new zzci(new Status(CommonStatusCodes.ERROR), null));
    }

    public void zza(ResultHolder<Status> result, ChannelApi.ChannelListener listener, String path) {
        remove(result, listener);
    }

    public void zza(ResultHolder<Status> result, DataApi.DataListener listener, ListenerHolder holder, IntentFilter[] filters) {
        add(result, listener, holder);
    }

    public void zza(ResultHolder<Status> result, CapabilityApi.CapabilityListener listener, ListenerHolder holder, IntentFilter[] filters) {
        add(result, listener, holder);
    }

    public void zza(ResultHolder<Status> result, ChannelApi.ChannelListener listener, ListenerHolder holder, String path, IntentFilter[] filters) {
        add(result, listener, holder);
    }

    private synchronized void add(ResultHolder<Status> result, Object listener, ListenerHolder holder) {
        listeners.put(listener, holder);
        result.setResult(new Status(CommonStatusCodes.SUCCESS));
    }

    private synchronized void remove(ResultHolder<Status> result, Object listener) {
        boolean removed = listeners.remove(listener) != null;
        result.setResult(new Status(removed ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
    }
}
