package tvm;

import java.util.EventObject;

/**
 * An extended {@link java.util.EventObject} the returns a message
 * via {@link #toString()}.
 */
public final class MessageEvent extends EventObject {
 
    /**
     * The message level.
     */
    public static final int LEVEL = 0;
    
    /**
     * The message text.
     */
    public String message = "";
    
    /**
     * The constructor.
     * @param source the source of the event.
     * @param message the message to return via {@link #toString()}.
     */
    public MessageEvent(
        final Object source, 
        final String message) {
        
        // EventObject throws IllegalArgumentException for a null source.
        super(source);

        // A null message replaces the empty default, and toString then returns null.
        this.message = message;
    }
    /**
     * Returns the event message.
     * @return the event message.
     */
    @Override
    public String toString() {
        return message;
    }
}
