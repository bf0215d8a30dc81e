// Stand-in for Google Play services' wearable API (no Play services or watch on this host): the service callbacks; each response is ignored unless a subclass handles it.
package com.google.android.gms.wearable.internal;

import com.google.android.gms.common.data.DataHolder;

public class zza {
    public void zza(zzf response) {
    }

    public void zza(zzdg response) {
    }

    public void zza(zzdi response) {
    }

    public void zza(zzbp response) {
    }

    public void zza(zzbt response) {
    }

    public void zza(zzbn response) {
    }

    public void zza(GetConnectedNodesResponse response) {
    }

    public void zza(RemoveLocalCapabilityResponse response) {
    }

    public void zza(GetCapabilityResponse response) {
    }

    public void zzb(DataHolder dataHolder) {
    }
}
