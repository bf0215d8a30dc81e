package tvm;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A set of attributes used to control rounding.
 */
public final class Rounding implements Serializable {

    /**
     * The scale of the BigDecimal output.
     */
    public int scale = 4;
    
    /**
     * Round half-up if true, otherwise round down.
     */
    public boolean roundUp = true;
    
    /**
     * Rounds the value to the specified scale, after nudging it away
     * from zero by one unit of the working scale.
     * @param d the value to be rounded.
     * @return the rounded value.
     */
    public BigDecimal round(final BigDecimal d) {

        // Nudges by one unit of the working scale away from zero, so a truncated 2.99999999999999
        // becomes 3.0000 at scale 4 rather than 2.9999.
        final BigDecimal r = (d.signum() == -1) ? 
            BigDecimal.valueOf(1)
                .movePointLeft(getWorkingScale())
                .negate() : 
            BigDecimal.valueOf(1).movePointLeft(getWorkingScale());

        // A null d throws NullPointerException above.
        return d.add(r).setScale(
            scale, 
            (roundUp ? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN));
    }
    
    /**
     * Returns the working scale of the BigDecimal values.
     * @return a scale to be used for the BigDecimal values. The scale can be used
     * prior to rounding to avoid loss of accuracy.
     */
    public int getWorkingScale() {
    
        // Never below 14: scale 4 gives 14, scale 12 gives 16.
        return Math.max(10, scale) + 4;
    }
}
