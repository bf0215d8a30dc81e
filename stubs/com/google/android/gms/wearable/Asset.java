// Stand-in for Google Play services' wearable API (no Play services or watch on this host): binary data referenced by a digest.
package com.google.android.gms.wearable;

public class Asset {
    public final String digest;

    private Asset(String digest) {
        this.digest = digest;
    }

    public static Asset createFromRef(String digest) {
        return new Asset(digest);
    }
}
