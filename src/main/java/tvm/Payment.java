package tvm;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Provides payment calculator functions.
 */
public final class Payment implements Serializable {

    /**
     * The payment amount.
     */
    public BigDecimal payment = BigDecimal.valueOf(0);
    
    /**
     * An indicator or whether to calc payments at beginning or end 
     * of payment periods.
     */
    public boolean payAtEnd = true;
    
    /**
     * The power math function used for efficient exponential arithmetic.
     */
    public final Schedule power = new Schedule(1);
  
    /**
     * Solves for a payment amount.
     * @param periodicRate the periodic interest rate.
     * @param periods the number of payment periods.
     * @param futureValue the future value amount.
     * @param presentValue the present value amount.
     * @param rounding an object that defines rounding characteristics.
     * @throws InvalidValueException if the payment amount cannot be calculated.
     */
    public void solvePayment(
        final BigDecimal periodicRate,
        final BigDecimal periods,
        final BigDecimal futureValue,
        final BigDecimal presentValue,
        final Rounding rounding) {
        
        // Zero periods is rejected before any division.
        if (periods.signum() == 0) {
        
            // We cannot have zero periods.
            throw new tvm.InvalidValueException("11");
        
        } else if (periodicRate.signum() == 0) {
        
            // Simple calculation of payment at zero-rate.
            setPayment(
                rounding.round(futureValue
                    .add(presentValue)
                    .negate()
                    .divide(
                        periods, 
                        rounding.getWorkingScale(), 
                        BigDecimal.ROUND_DOWN)));
        } else {
        
            try {
                
                // pmt = -r/(1 or 1+r) * ((PV+FV)/((1+r)^n - 1) + PV). Example: r 0.01, n 12, PV
                // 1000, FV 0 at end: -0.01 * (1000/0.126825 + 1000) = -88.85.
                final BigDecimal li = presentValue
                    .add(futureValue)
                    .divide(
                        power.power(periodicRate, periods, rounding)
                            .subtract(BigDecimal.valueOf(1)),
                            rounding.getWorkingScale(),
                            BigDecimal.ROUND_DOWN)
                    .add(presentValue)
                        .multiply(
                            periodicRate
                                .negate()
                                .divide(
                                    payAtEnd ?
                                        BigDecimal.valueOf(1) :
                                        BigDecimal.valueOf(1).add(periodicRate),
                                    rounding.getWorkingScale(),
                                    BigDecimal.ROUND_DOWN));

                setPayment(rounding.round(li));
                    
            } catch (ArithmeticException e) {
            
                // Arithmetic failures, such as periods of 0.5 truncating to exponent 0 so that
                // (1+r)^n - 1 is zero, are reported as "01".
                throw new tvm.InvalidValueException("01");
            }
        }
    }
      
    /**
     * Returns a string representation of the payment field.
     * @return a String representation of the payment amount.
     */
    @Override
    public String toString() {
    
        return payment.toString();
    }
    
    /**
     * Sets the payment amount.
     * @param payment a payment amount.
     * @throws InvalidValueException if the payment value is null.
     */
    public void setPayment(final BigDecimal payment) {

        // Only null is rejected; sign and scale are stored as given.
        if (payment != null) {
            this.payment = payment;
        } else {
            throw new tvm.InvalidValueException("02");
        }
    }
}
