package tvm;

import java.io.Serializable;

/**
 * An empty serializable state object.
 */
public final class EmptyState implements Serializable {
 
}
