package tvm;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Calculates numbers of periods using a binary search.
 */
public final class PeriodCount implements Serializable {

    /**
     * Maximum allowable periods.
     */
    public static final BigDecimal MAX_PERIODS = new BigDecimal("1200");
    
    /**
     * The number of periods for the purpose of this calculator.
     */
    public BigDecimal periods = BigDecimal.valueOf(0);

    /*
     * Number of periods based on presentValue, futureValue, payment and rate.
     */
    public void solvePeriods(
        final BigDecimal interestRate,
        final BigDecimal payment,
        final BigDecimal futureValue,
        final BigDecimal presentValue,
        final boolean payAtEnd,
        final Rounding rounding) {
        
        // Validate input signs.
        final int[] sig = new int[3];

        // Indexes 0, 1 and 2 count negative, zero and positive inputs. Example: PV 1000, payment
        // -100, FV 0 gives {1,1,1} and passes; two zeros or no sign change fails with "05".
        sig[presentValue.signum() + 1]++;
        sig[futureValue.signum() + 1]++;
        sig[payment.signum() + 1]++;
        
        // At least one negative and one positive value are required,
        // and at most one value may be zero.
        if (sig[0] == 0 || sig[1] > 1 || sig[2] == 0) {
        
            // Input values do not change the sign of the result.
            throw new tvm.InvalidValueException("05");
        }
        
        // Else the signs are valid. An interest rate of zero is 
        // solved directly.
        if (interestRate.signum() != 0) {
            // Bisection is used for a nonzero rate; interestRate is already per payment period.
            final PeriodFunction periodFunction = new PeriodFunction(
                interestRate, 
                payment,
                futureValue,
                presentValue,
                payAtEnd);
                
            // Initialize lower bound and upper bound of function.
            BigDecimal lb = BigDecimal.valueOf(0);
            // Upper bound 1201 sits just past MAX_PERIODS, so 1200 can still be bracketed; a
            // larger answer is rejected later by setPeriods.
            BigDecimal ub = MAX_PERIODS.add(BigDecimal.valueOf(1));
          
            // f(0) = PV + FV, because (1+r)^0 = 1 makes the payment term vanish.
            final BigDecimal lbEvaluated = periodFunction.evaluate(lb, rounding);
            // The product must be strictly negative, so a root exactly on a bound, e.g. PV 100
            // with FV -100 and payment 0, is also rejected.
            final BigDecimal ubEvaluated = periodFunction.evaluate(ub, rounding);
            
            // Check the bounds to ensure that the function changes
            // sign within the bounds.
            if (lbEvaluated.multiply(ubEvaluated).signum() != -1) {
                // Bounds do not enclose a root. No solution exists.
                throw new tvm.InvalidValueException("05");
            }
            
            // Max iterations.
            final int ITERATIONS = 20;
            
            // Binary search.
            for (int i = 0; i < ITERATIONS; i++) {
              
                // Bounds are kept as integers, so the width goes 1201, 601, 301 and so on,
                // reaching 1 well within 20 steps.
                if (ub.subtract(lb).abs().compareTo(BigDecimal.valueOf(1)) == 1) {
                
                    // Pick a half-point.
                    final BigDecimal mp = lb
                        .add(ub)
                        .divide(
                            BigDecimal.valueOf(2), 
                            rounding.scale, 
                            BigDecimal.ROUND_DOWN);
                    
                    // power() truncates mp to a whole exponent. f(ub) is evaluated again every
                    // step because each power cache holds only the last exponent.
                    final BigDecimal mpEvaluated = periodFunction
                        .evaluate(mp, rounding);
                        
                    // Determine which side of the half-point holds
                    // the root. It is this side that gets 'half-pointed'.
                    if (mpEvaluated.multiply(periodFunction.evaluate(ub, rounding)).signum() > 0) {
                        // Root is to the left. 
                        // The right bound is replaced.
                        ub = mp.setScale(0, BigDecimal.ROUND_UP);
                    } else {
                        // Root is to the right. 
                        // The left bound is replaced.
                        lb = mp.setScale(0, BigDecimal.ROUND_DOWN);
                    }
                } else {
                
                    // If the bounds are within 1 of each other, choose the one whose value is closest to zero.
                    setPeriods(periodFunction
                        .evaluate(lb, rounding)
                        .abs()
                        .compareTo(
                            periodFunction
                                .evaluate(ub, rounding).abs()) 
                        != -1 ? 
                        ub : 
                        lb);

                    // Done.
                    return;
                }
            }
            
            // Indicate binary search did not complete.
            throw new tvm.InvalidValueException("07");
            
        } else {

            // Zero rate: n = -(PV+FV)/payment, rounded half-up to whole periods; PV 1000, FV 0,
            // payment -100 gives 10.
            try {
            
                setPeriods(
                    presentValue.add(futureValue)
                        .negate()
                        .divide(
                            payment, 
                            0, 
                            BigDecimal.ROUND_HALF_UP));
            } catch (ArithmeticException e) {
            
                // A zero payment divides by zero and is reported as "01"; a negative result fails
                // in setPeriods with "06".
                throw new tvm.InvalidValueException("01");
            }
        }
    }
    
    /**
     * Returns a string representation of the periods field.
     * @return a String representation of the number of periods.
     */
    @Override
    public String toString() {
        return periods.toString();
    }
    
    /**
     * Sets the periods field.
     * @param periods the number of payment periods. 
     * @throws InvalidValueException if the periods value is invalid.
     */
    public void setPeriods(final BigDecimal periods) {
        // Accepted range is 0..1200 inclusive.
        if (periods == null ||
            periods.signum() == -1 ||
            periods.compareTo(MAX_PERIODS) == 1) {
            
            throw new tvm.InvalidValueException("06");              
        }
        
        try {
            // setScale(0) without a rounding mode throws on a nonzero fraction: 10.0 is stored as
            // 10, while 10.5 gives "03".
            this.periods = periods.setScale(0);
        } catch (Exception e) {
        
            throw new tvm.InvalidValueException("03");              
        }
    }
    
    /**
     * An amortization function.
     */
    public final class PeriodFunction {
        
        public final BigDecimal rate;
        public final BigDecimal presentValue;
        public final BigDecimal futureValue;
        public final BigDecimal payment;
        public final Schedule powers = new Schedule(1);
        
        /**
         * The constructor.
         * @param rate the periodic interest rate.
         * @param payment the periodic payment amount.
         * @param futureValue the future value amount.
         * @param presentValue the initial balance.
         * @param payAtEnd true if payments are applied at end of periods, otherwise payments are at beginning of periods.
         */
        public PeriodFunction(
            final BigDecimal rate, 
            final BigDecimal payment,
            final BigDecimal futureValue,
            final BigDecimal presentValue,
            final boolean payAtEnd) {
            
            this.rate = rate;
            this.presentValue = presentValue;
            this.futureValue = futureValue;
            // The payment is taken times 1+rate for payments at the beginning.
            this.payment = (!payAtEnd ? BigDecimal
                .valueOf(1)
                .add(rate)
                .multiply(payment) : 
                payment);
        }
        
        /**
         * f(x) = PV*(1+r)^x + payment*((1+r)^x - 1)/r + FV; its root is the period count at which
         * the cash flows cancel.
         */
        public BigDecimal evaluate(
            final BigDecimal x, 
            final Rounding rounding) {
            
            // A zero rate would divide by zero below; solvePeriods builds this only for nonzero
            // rates.
            final BigDecimal rx = powers.power(rate, x, rounding);
            
            return presentValue
                .multiply(rx)
                .add(
                    payment.multiply(
                        (rx.subtract(BigDecimal.valueOf(1)))
                            .divide(
                                rate, 
                                rounding.getWorkingScale(), 
                                BigDecimal.ROUND_DOWN))
                    ).add(futureValue);
        }
    }
}
