package tvm;

/**
 * Thrown when a value cannot be set or calculated. The message is the error resource id.
 */
public class InvalidValueException extends RuntimeException {

    public InvalidValueException(String messageId) {
        super(messageId);
    }
}
