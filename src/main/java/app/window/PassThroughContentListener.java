package app.window;

/**
 * A ContentReceiver that hands the incoming content back unchanged.
 */
public final class PassThroughContentListener implements ContentReceiver {

    @Override
    public final ContentPayload onReceiveContent(ContentPayload payload) {
        // Nothing is consumed; the caller gets back the same payload object.
        return payload;
    }
}
