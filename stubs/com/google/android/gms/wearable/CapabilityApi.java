// Stand-in for Google Play services' wearable API (no Play services or watch on this host): capability results and listener.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import java.util.Map;

public interface CapabilityApi {
    int FILTER_ALL = 0;
    int FILTER_REACHABLE = 1;

    interface AddLocalCapabilityResult extends Result {
    }

    interface RemoveLocalCapabilityResult extends Result {
    }

    interface GetAllCapabilitiesResult extends Result {
        Map<String, CapabilityInfo> getAllCapabilities();
    }

    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }
}
