package tvm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An amortization schedule calculator for time value of money.
 * 
 * The amortization schedule indicates how each successive payment 
 * is consumed as principal or interest.
 * 
 * This implementation caches the result of the most recent call to the 
 * {@link #power(BigDecimal,BigDecimal,Rounding)} function.
 */
public final class Schedule implements Serializable {
 
    /**
     * The table containing the amortization schedule.
     */
    public BigDecimal[][] table;
    
    /**
     * The number of periods in the amortization schedule, or the
     * exponent of the cached calculation of (1+r)^n.
     */
    public int count;
    
    /**
     * The rounding characteristics of the schedule.
     */
    public Rounding rounding;
    
    /**
     * The most recent (and possibly cached) result of a 
     * calculation of (1+r)^n.
     */
    public BigDecimal lastResult;
    
    /**
     * The (possibly cached) value of r from the most recent 
     * calculation of (1+r)^n.
     */
    public BigDecimal lastRate;
    
    /**
     * Creates an empty schedule, or a bare power calculator if
     * the kind is 1.
     * @param kind 1 for a power calculator, otherwise an empty schedule.
     */
    public Schedule(final int kind) {
        // With kind 1, table, rounding, lastResult and lastRate stay null and count is 0, so only power()
        // is usable on such an instance.
        if (kind != 1) {
            table = new BigDecimal[0][3];
            count = 0;
            rounding = new Rounding();
        }
    }
    
    /**
     * Builds an amortization schedule.
     * 
     * @param presentValue the loan balance.
     * @param payment the payment amount per period.
     * @param periodicRate the periodic interest rate.
     * @param payAtEnd true if payments at end of periods, otherwise false.
     * @param periods the number of payment periods.
     * @param rounding an object that defines rounding characteristics.
     */
    public Schedule(
        final BigDecimal presentValue,
        final BigDecimal payment,
        final BigDecimal periodicRate,
        final boolean payAtEnd,
        final int periods,
        final Rounding rounding) {
        
        // A negative rate or period count is rejected; zero periods gives a one-row table holding
        // only the unfilled row 0.
        if (presentValue == null ||
            payment == null ||
            periodicRate == null ||
            periodicRate.signum() == -1 ||
            periods < 0 ||
            rounding == null) {
            
            throw new IllegalArgumentException();
        }
        
        count = periods;
        // Row 0 stays null; rows 1..periods hold principal change, interest and balance in columns
        // 0, 1 and 2.
        table = new BigDecimal[periods+1][3];
        this.rounding = rounding;

        // The rounded payment is not kept.
        rounding.round(payment);
        // The balance starts from the rounded present value and is rounded again after every
        // period, so each row follows from the previous rounded balance.
        BigDecimal lb = rounding.round(presentValue);
        
        // With payments at the beginning, period 1 accrues no interest because the payment lands
        // before any interest is earned.
        for (int period = 1; period <= periods; period++) {

            // Obtain actual interest amount.
            BigDecimal intAmt = !payAtEnd && period == 1 ? 
                BigDecimal.valueOf(0) : 
                lb.multiply(periodicRate);

            // Calculate the change in balance for this period.
            BigDecimal princAmt = payment.add(intAmt);
            
            // Calculate the new loan balance given
            // rounding characteristics.
            lb = rounding.round(lb.add(princAmt));
            
            // Report the interest portion with the same sign as the payment.
            if (intAmt.signum() != payment.signum()) {
                // Only the reported value changes sign; the balance above was already computed
                // from the unnegated interest.
                intAmt = intAmt.negate();
            }

            // Both amounts are rounded after the balance update, so the balance is built from
            // full-precision amounts.
            intAmt = rounding.round(intAmt);
            princAmt = rounding.round(princAmt);
            
            // Example: balance 1000, payment -100, rate 0.01 gives interest 10, change -90 and new
            // balance 910; interest is stored as -10 to match the payment sign.
            table[period][0] = princAmt;
            table[period][1] = intAmt;
            table[period][2] = lb;
        }
    }
    
    /**
     * Calculates (1+periodicRate)^periods, reusing the cached result
     * where possible.
     * @param periodicRate the periodic interest rate.
     * @param periods the number of payment periods.
     * @param rounding an object that defines rounding characteristics.
     * @return one plus the interest rate raised to the 'periods' power.
     */
    public BigDecimal power(
        final BigDecimal periodicRate, 
        final BigDecimal periods,
        final Rounding rounding) {
        
        // intValue drops any fraction, so 12.7 periods compute as 12; values outside the int range
        // wrap.
        final int c = periods.intValue();
        
        if (c == 0) {
          
            // Exponent is 0. Any number raised to 0 = 1.
            return BigDecimal.valueOf(1);
            
        } else {
         
            BigDecimal base = BigDecimal.valueOf(1).add(periodicRate);
            // A rate of exactly -1 makes the base zero, and 0 is returned for every nonzero
            // exponent, negative ones included.
            if (base.signum() == 0) {
            
                // If base is 0, result is 0.
                return BigDecimal.valueOf(0);
                
            } else if (c == 1) {
              
                // No calculation neccessary for exponent of 1.
                return base;
                
            } else if (c == count && periodicRate.equals(lastRate)
                && lastResult.scale() == rounding.getWorkingScale()) {
              
                // Use cached value of power function.
                return lastResult;
                
            } else {

                // A cache hit needs c equal to count, which stores the signed exponent, so a
                // negative exponent only meets its own inverse power. equals also compares scale,
                // so 0.01 and 0.010 miss. The result keeps the working scale it was computed at,
                // so a call at another working scale recomputes.
                int exponent = c;
                
                if (c < 0) {
                
                    // A negative exponent inverts the base first, so 1.01 with exponent -2
                    // computes (1/1.01)^2, truncated at the working scale.
                    exponent = c * -1;
                    
                    // We will invert the base to avoid negative exponent.
                    base = BigDecimal
                        .valueOf(1)
                        .divide(
                            base,
                            rounding.getWorkingScale(), 
                            BigDecimal.ROUND_DOWN);
                }
                
                // Exact calculation using integer exponentiation.
                final BigInteger v = base
                    .movePointRight(rounding.getWorkingScale())
                    .toBigInteger()
                    .pow(exponent);
                    
                // Example with working scale 14: 1.01 becomes the integer 101000000000000, its
                // square has the point moved left 28 places giving 1.0201, and the result is
                // truncated to 14 places.
                BigDecimal r = new BigDecimal(v)
                    .movePointLeft(rounding.getWorkingScale() * exponent)
                    .setScale(
                        rounding.getWorkingScale(), 
                        BigDecimal.ROUND_DOWN);
                
                // Cache the result.
                lastResult = r;
                // On a built schedule this overwrites count, which otherwise holds the number of
                // periods.
                lastRate = periodicRate;
                count = c;
                
                return r;
            }
        }
    }
}
