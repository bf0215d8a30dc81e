package tvm;

import java.io.Serializable;
import java.util.Locale;

/**
 * The message holder of a TvmModel.
 */
public final class MessageHolder implements Serializable {
    
    /**
     * The message about the current (or last) operation.
     */
    public String message = "";

    /**
     * The source of message events (typically a TvmModel).
     */
    public final Object owner;
    
    /**
     * The {@link Locale} that is used when building messages from error
     * resources.
     */
    public final Locale locale = Locale.getDefault();

    /**
     * The locale is taken from the JVM default when the holder is created; later default changes
     * do not reach it.
     */
    public MessageHolder(final Object owner) {
        this.owner = owner;
    }
}
