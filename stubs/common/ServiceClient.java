// Stand-in for Google Play services' client base (no Play services on this host): a client that hands out its connected service.
package common;

public interface ServiceClient {
    Object getService();
}
