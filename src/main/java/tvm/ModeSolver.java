package tvm;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Solves for either the Future Value or the Present Value, depending on its mode.
 */
public final class ModeSolver implements Serializable {
    
    /**
     * Mode 0 solves Future Value; every other mode falls to the default branches and solves
     * Present Value.
     */
    private static final int FV = 0;

    /**
     * Future Value or Present Value?
     */
    public final int mode;
    
    /**
     * The value for the purpose of this calculator.
     */
    public BigDecimal value;

    /**
     * The Power function.
     */
    public final Schedule power;
    
    public ModeSolver(final int mode) {
        this.mode = mode;
        
        // Both branches set identical state; mode only selects the formula in solve. Each solver
        // owns its own power cache.
        if (mode == FV) {
        
            // Initialize to a default value.
            value = BigDecimal.valueOf(0);
            
            // Allocate a Power instance.
            power = new Schedule(1);

            
        } else {
        
            // Initialize to a default value.
            value = BigDecimal.valueOf(0);
            
            // Allocate a Power instance.
            power = new Schedule(1);
        }
    }
    
    /**
     * Solves for the Future Value or Present Value.
     * @param periodicRate the interest rate per period.
     * @param periods the number of payment periods.
     * @param payment the periodic payment amount.
     * @param otherValue the Future Value or Present Value, whichever is not being solved.
     * @param payAtEnd true if payments occur at the end of the payment period, otherwise false (at beginning).
     * @param rounding an object that defines rounding characteristics.
     */
    public void solve(
        final BigDecimal periodicRate,
        final BigDecimal periods,
        final BigDecimal payment,
        final BigDecimal otherValue,
        final boolean payAtEnd,
        final Rounding rounding) {
        
        switch (mode) {
            case FV:
            
                final BigDecimal cBase = BigDecimal.valueOf(1);

                // Calculate Future Value
                final BigDecimal cfv;
                // With no interest, cash flows just sum to zero: PV 1000, payment -100 over 10
                // periods gives FV 0.
                if (periodicRate.signum() == 0) {
                
                    cfv = otherValue
                        .add(payment.multiply(periods))
                        .negate();
                        
                } else {
                    
                    // Payments at the beginning earn one extra period of interest, so they are
                    // scaled by 1+r.
                    final BigDecimal pmt = payment.multiply(payAtEnd ? 
                        cBase : 
                        cBase.add(periodicRate));
                    
                    // FV = pmt/r - (1+r)^n * (PV + pmt/r). Example: r 0.01, n 12, payment -100 at
                    // end, PV 0: -10000 - 1.126825 * (-10000) = 1268.25. A fractional n is
                    // truncated by power().
                    cfv = pmt
                        .divide(
                            periodicRate, 
                            rounding.getWorkingScale(), 
                            BigDecimal.ROUND_DOWN)
                        .subtract(
                            power.power(periodicRate, periods, rounding)
                                .multiply(otherValue
                                .add(payment.multiply(payAtEnd ? 
                                    BigDecimal.valueOf(1) : 
                                    BigDecimal.valueOf(1).add(periodicRate))
                                    .divide(
                                        periodicRate, 
                                        rounding.getWorkingScale(), 
                                        BigDecimal.ROUND_DOWN))));
                }
                // Intermediates keep the working scale; only the result is rounded to the output
                // scale.
                setValue(rounding.round(cfv));
                break;
            default:
            
                // Calculate Present Value.
                final BigDecimal pBase = BigDecimal.valueOf(1);

                final BigDecimal pv;
                // Same zero-rate rule as Future Value: PV = -(FV + payment * periods).
                if (periodicRate.signum() == 0) {
                
                    pv = otherValue
                        .add(payment.multiply(periods))
                        .negate();
                        
                } else {
                    
                    final BigDecimal pmt = payment.multiply(payAtEnd ? 
                        pBase : 
                        pBase.add(periodicRate));
                    
                    // PV = (pmt/r - FV) / (1+r)^n - pmt/r, with 1/(1+r)^n truncated before
                    // multiplying. Example: r 0.01, n 12, payment -100 at end, FV 0: -10000 *
                    // 0.887449 + 10000 = 1125.51.
                    pv = pmt
                        .divide(
                            periodicRate,
                            rounding.getWorkingScale(), 
                            BigDecimal.ROUND_DOWN)
                        .subtract(otherValue)
                        .multiply(
                            BigDecimal.valueOf(1).divide(
                                power.power(periodicRate, periods, rounding),
                                rounding.getWorkingScale(), 
                                BigDecimal.ROUND_DOWN))
                        .subtract(
                            payment.multiply(
                                payAtEnd ? 
                                    BigDecimal.valueOf(1) : 
                                    BigDecimal.valueOf(1).add(periodicRate))
                            .divide(
                                periodicRate, 
                                rounding.getWorkingScale(), 
                                BigDecimal.ROUND_DOWN));
                }
                setValue(rounding.round(pv));
                break;
        }
    }
    
    /**
     * Retrieves the present/future value.
     *  
     * @return a present or future value amount.
     */
    public BigDecimal getValue() {
        
        switch (mode) {
            case FV:
                return value;
            default:
                return value;
        }
    }
    
    /**
     * Sets the present/future value amount.
     * @param value the present/future value.
     * @throws InvalidValueException if the value is null.
     */
    public void setValue(final BigDecimal value) {
        
        // Null is rejected in both modes; any other value is stored with its scale unchanged.
        switch (mode) {
            case FV:
                if (value == null) {
                    throw new InvalidValueException("02");
                }
                this.value = value;
                break;
            default:
                if (value == null) { 
                    throw new InvalidValueException("02");
                }
                this.value = value;
                break;
        }
    }
    /**
     * Returns a string representation of the future/present value field.
     * @return a String representation of the future/present value.
     */
    @Override
    public String toString() {

        switch (mode) {
            case FV:
                return getValue().toString();
            default:
                return getValue().toString();
        }
    }
}
