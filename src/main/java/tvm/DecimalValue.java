package tvm;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A serializable wrapper for {@link BigDecimal} values.
 */
public final class DecimalValue implements Serializable {
    
    /**
     * The internal decimal value.
     */
    public final BigDecimal value;
    
    /**
     * Creates a serializable wrapper for a decimal value.
     * @param value the decimal value.
     */
    public DecimalValue(final BigDecimal value) {
        // The reference is stored as given; nothing here rejects null.
        this.value = value;
    }
}
