package tvm;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Calculates interest rates using Newton-Raphson.
 */
public final class InterestRate implements Serializable {

    /**
     * Maximum allowable rate.
     */
    public static final BigDecimal MAX_RATE = new BigDecimal("999");
    
    /**
     * The interest rate for the purpose of this calculator.
     */
    public BigDecimal rate = BigDecimal.valueOf(0);

    /**
     * An indicator of whether the rate is to be entered as
     * a percent (e.g. 10.25%) or decimal form (e.g. .1025%).
     */
    public boolean enterAsPercent = true;
    
    /**
     * The rate estimate.
     */
    public BigDecimal rateEstimate = new BigDecimal(".10");

    /**
     * The number of compounding periods per year.
     */
    public int compoundingPerYear = 12;
    
    /**
     * The number of payments per year.
     */
    public int paymentsPerYear = 12;
    
    /**
     * The power math function used for efficient exponential arithmetic.
     */
    public final Schedule power = new Schedule(1);
    
    /**
     * An empty state object.
     */
    public final EmptyState emptyState = new EmptyState();
    
    /**
     * Converts the nominal rate into a rate per payment period.
     * If compounding and payment frequencies differ, the rate that gives
     * the same effective annual rate is found with the Newton-Raphson method.
     * @param rounding an object that defines rounding characteristics.
     * @return a rate per payment period.
     * @throws InvalidValueException if no rate can be calculated.
     */
    public BigDecimal solveRate(final Rounding rounding) {
        
        // If compoundingPerYear and paymentsPerYear are the same, we can skip the 
        // Newton method calculation and just return the solved rate.
        if (compoundingPerYear == paymentsPerYear) {
            // Equal frequencies need no conversion: 0.12 nominal with 12 per year gives 0.01. A
            // zero compoundingPerYear throws ArithmeticException from this method.
            return rate.divide(
                BigDecimal.valueOf(compoundingPerYear), 
                rounding.getWorkingScale(), 
                BigDecimal.ROUND_DOWN);
        } else {

            // Rate per compounding period; raising 1 plus it to compoundingPerYear gives the
            // effective annual rate, e.g. 1.01^12 - 1 = 0.126825.
            final BigDecimal compoundingRate = rate.divide(
                BigDecimal.valueOf(compoundingPerYear), 
                rounding.getWorkingScale(), 
                BigDecimal.ROUND_DOWN);
                
            // The offset is the effective annual rate.
            final RateFunction rateFormula = new RateFunction(
                power
                    .power(
                        compoundingRate, 
                        BigDecimal.valueOf(compoundingPerYear),
                        rounding)
                    .subtract(BigDecimal.valueOf(1)),
                paymentsPerYear);

            // Initialize starting rate.
            BigDecimal startRate = rate;
            
            // Convergence threshold.
            BigDecimal stopValue = BigDecimal.valueOf(4L)
                .movePointLeft(rounding.getWorkingScale() - 2);

            // Starts at 10^100 so the first step can never count as diverging.
            BigDecimal prevRate = BigDecimal.valueOf(1).movePointRight(100);
            
            // Maximum number of iterations.
            final int ITERATIONS = 30;
            
            // Newton starts from the nominal rate and solves for the nominal rate x at
            // paymentsPerYear that has the same effective annual rate. Example: 12% compounded
            // monthly with 4 payments gives x of about 0.121204, returned as 0.030301 per quarter.
            for (int i = 0; i < ITERATIONS; i++) {

                // The convergence limit is 4 * 10^-(workingScale-2), e.g. 4E-12 at working scale
                // 14.
                BigDecimal endRate;
                try {
                    
                    /*
                    With b payments per year and offset z:
                    f(x)  = (1+x/b)^b - 1 - z
                    f'(x) = (1+x/b)^(b-1)
                    x' = x - f(x) / f'(x)
                    */
                    endRate = startRate.subtract(
                        rateFormula.powers.power(
                                startRate.divide(
                                    rateFormula.base, 
                                    rounding.getWorkingScale(), 
                                    BigDecimal.ROUND_DOWN),
                                rateFormula.base,
                                rounding)
                            .subtract(BigDecimal.valueOf(1))
                            .subtract(rateFormula.offset)
                        .divide(
                            rateFormula.growthFactor(startRate, rounding),
                            rounding.getWorkingScale(), 
                            BigDecimal.ROUND_DOWN));
                } catch (ArithmeticException e) {
                    // Any arithmetic failure, such as a zero derivative when startRate equals
                    // -paymentsPerYear or zero paymentsPerYear, is reported as "01".
                    throw new tvm.InvalidValueException("01");
                }

                // Find the difference between start and end values.
                BigDecimal change = endRate.subtract(startRate).abs();
  
                // A step no larger than the limit counts as converged; a step larger than the
                // previous one counts as diverging.
                if (change.compareTo(stopValue) < 1) {
                    // Converting the int through double is exact, so this divides by
                    // paymentsPerYear to give the rate per payment period.
                    return endRate.divide(new BigDecimal(
                        (double)paymentsPerYear), 
                        rounding.getWorkingScale(), 
                        BigDecimal.ROUND_DOWN);

                } else if (change.compareTo(prevRate) == 1) {
                     
                    // Solution diverges. No solution was found.
                    throw new tvm.InvalidValueException("10");
                    
                } else {

                    // Continue to next iteration.
                    prevRate = change;
                    // Exhausting 30 iterations without converging or diverging is reported as
                    // "07".
                    startRate = endRate;
                }
            }
            
            // Indicate rate calculation did not complete.
            throw new tvm.InvalidValueException("07");
        }
    }
    
    /**
     * Sets the rate estimate.
     * @param rate the rate estimate, as a percent if enterAsPercent is set.
     */
    public void setRateEstimate(final BigDecimal rate) {

        // In percent mode 10 becomes 0.10. No null or range check is made.
        if (enterAsPercent) {
            rateEstimate = rate.movePointLeft(2);
        } else {
            rateEstimate = rate;
        }
    }
    
    /**
     * Sets the nominal interest rate on the loan.
     * @param rate the nominal rate of interest on the loan.
     * @throws InvalidValueException if the rate is null or out of range.
     */
    public void setRate(final BigDecimal rate) {
        
        // The 0..999 range is checked before the percent shift, so in percent mode the largest
        // stored rate is 9.99. Example: 12 is stored as 0.12.
        if (rate != null &&
            rate.signum() != -1 &&
            rate.compareTo(MAX_RATE) != 1) {
            
            if (enterAsPercent) {
                this.rate = rate.movePointLeft(2);
            } else {
                this.rate = rate;
            }
        } else {
        
            throw new tvm.InvalidValueException("09");
        }
    }
    
    /**
     * Returns a string representation of the interest rate field.
     * @return a String representation of the interest rate.
     */
    @Override
    public String toString() {
        // Shows the rate in its entry form: a stored 0.12 shows as 12 in percent mode.
        return (enterAsPercent ? 
            rate.movePointRight(2) : 
            rate).toString();
    }
    
    /**
     * An interest rate function.
     */
    public final class RateFunction {
    
        /*
        Holds the terms of f(x) = (1+x/b)^b - 1 - z, where b is the
        number of payments per year and z is the offset.
        */
        public final Schedule powers = new Schedule(1);
        /**
         * base is b, the number of payments per year, as a decimal.
         */
        public final BigDecimal base;
        public final BigDecimal offset;
        public final int periods;
        
        /**
         * The constructor.
         * @param offset the value subtracted from the power term.
         * @param periods the number of payments per year.
         */
        public RateFunction(final BigDecimal offset, final int periods) {
           
            // periods holds b-1, the exponent of the derivative, not the payment count.
            this.base = new BigDecimal((double)periods);
            this.offset = offset;
            this.periods = periods - 1;
        }
        
        /*
        (1+x/b)^(b-1)
        */
        public BigDecimal growthFactor(final BigDecimal x, final Rounding rounding) {

            // b0 = (x+b)/b = 1 + x/b, truncated at the working scale.
            final BigDecimal b0 = x
                .add(base)
                .divide(
                    base, 
                    rounding.getWorkingScale(), 
                    BigDecimal.ROUND_DOWN);
            
            // Zero only when x = -b; the caller's division by this result then throws.
            if (b0.signum() == 0) {
              
                // If base is 0, result is 0.
                return BigDecimal.valueOf(0);
                
            } else if (periods == 0) {
              
                // No calculation neccessary for exponent of 0.
                return BigDecimal.valueOf(1);    
                
            } else {

                // Same scaled-integer power as Schedule.power, without a cache; b = 1 gives
                // exponent 0 and returns 1 above.
                final int exponent = periods;
                
                // Exact calculation using integer exponentiation.
                final BigInteger v = b0
                    .movePointRight(rounding.getWorkingScale())
                    .toBigInteger()
                    .pow(exponent);

                final BigDecimal r = new BigDecimal(v)
                    .movePointLeft(rounding.getWorkingScale() * exponent)
                    .setScale(
                        rounding.getWorkingScale(), 
                        BigDecimal.ROUND_DOWN);
                    
                return r;
            }
        }
    }
}
