package tvm;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A time value of money calculation model.
 */
public final class TvmModel implements Serializable {
    
    /**
     * The message holder.
     */
    public final MessageHolder message;
    
    /**
     * The change support.
     */
    public final PropertyChangeSupport changes;

    /**
     * The Present Value solver.
     */
    public final ModeSolver presentValue;

    /**
     * The Future Value solver.
     */
    public final ModeSolver futureValue;
 
    /**
     * The Payment solver.
     */
    public final Payment payment;
 
    /**
     * The Interest Rate settings and converter.
     */
    public final InterestRate interestRate;
    
    /**
     * The Periods solver.
     */
    public final PeriodCount periodCount;
    
    /**
     * An object that defines rounding characteristics.
     */
    public final Rounding rounding;
    
    /**
     * The constructor.
     */
    public TvmModel() {
        
        // The holder is created with this model as the owner.
        message = new MessageHolder(this);
        changes = new PropertyChangeSupport(this);

        // Mode 1 solves Present Value and mode 0 solves Future Value, per ModeSolver.FV.
        presentValue = new ModeSolver(1);
        futureValue = new ModeSolver(0);
        payment = new Payment();
        interestRate = new InterestRate();
        periodCount = new PeriodCount();
        rounding = new Rounding();
        
        // No listener can be registered yet, so the events fired here reach no one. Any exception
        // is swallowed, so construction does not fail.
        try {
        
            {
                // Set defaults.
                {
                    interestRate.paymentsPerYear = 12;
                    changes.firePropertyChange("paymentsPerYear", null, new Integer(interestRate.paymentsPerYear));
                }
                {
                    interestRate.compoundingPerYear = 12;                   
                    changes.firePropertyChange("compoundingPerYear", null, new Integer(interestRate.compoundingPerYear));
                }
                {
                    interestRate.enterAsPercent = true;
                    changes.firePropertyChange("enterRateAsPercent", null, new Boolean(interestRate.enterAsPercent));
                }
                {
                    // The estimate 10 is stored as 0.10, and the event reports it back in percent
                    // form.
                    interestRate.setRateEstimate(interestRate.enterAsPercent ?
                        new BigDecimal("10") :
                        new BigDecimal(".10"));
                    changes.firePropertyChange(
                        "rateEstimate",
                        null,
                        interestRate.enterAsPercent ?
                            interestRate.rateEstimate.movePointRight(2) :
                            interestRate.rateEstimate);
                }
                {
                    payment.payAtEnd = true;                
                    changes.firePropertyChange("payAtEnd", null, new Boolean(payment.payAtEnd));
                }
                {
                    rounding.scale = 4;
                    changes.firePropertyChange("scale", null, new Integer(rounding.scale));
                }
                {
                    rounding.roundUp = true;         
                    changes.firePropertyChange("roundUp", null, new Boolean(rounding.roundUp));
                }
                
                // Clear fields.
                reset();
            }
            
        } catch (Exception e) {
        
            // Ignored.
        }
    }
    
    /**
     * Sets all TVM model fields to zero.
     */
    public void reset() {
    
        // One try covers every step, so an exception silently skips the rest; each setter here
        // accepts zero.
        try {

            // Set Present Value to 0.
            {
                presentValue.setValue(BigDecimal.valueOf(0));
                // A null old value makes PropertyChangeSupport fire even when the value was
                // already zero.
                changes.firePropertyChange(
                    "presentValue", 
                    null, 
                    BigDecimal.valueOf(0));
            }
            
            // Set Future Value to 0.
            {
                futureValue.setValue(BigDecimal.valueOf(0));
                changes.firePropertyChange(
                    "futureValue", 
                    null, 
                    BigDecimal.valueOf(0));
            }
            
            // Set Payment to 0.
            {
                payment.setPayment(BigDecimal.valueOf(0));

                changes.firePropertyChange(
                    "payment", 
                    null, 
                    BigDecimal.valueOf(0));
            }
            
            // Set Interest Rate to 0.
            {
                // Zero is in range and stays zero after the percent shift.
                interestRate.setRate(BigDecimal.valueOf(0));
                changes.firePropertyChange(
                    "interestRate", 
                    null, 
                    BigDecimal.valueOf(0));
            }
            
            // Set Periods to 0.
            {
                periodCount.setPeriods(BigDecimal.valueOf(0));
                changes.firePropertyChange(
                    "numberOfPeriods", 
                    null, 
                    BigDecimal.valueOf(0));
            }
            
            // Set Message to "".
            {
                message.message = "";
                changes.firePropertyChange("message", null, "");
            }
            
        } catch (Exception e) {
        
            // Ignored.
        }
    }
    
    /**
     * Calculates the Future Value, if possible.
     */
    public void calculateFutureValue() {

        // Calculate the FV.

        // Used when something other than InvalidValueException is thrown, such as an exception
        // from solveRate.
        String messageId = "01";
        
        try {
            // The Future Value solver takes the present value as its other value.
            futureValue.solve(
                interestRate.solveRate(rounding),
                periodCount.periods,
                payment.payment,
                presentValue.getValue(),
                payment.payAtEnd,
                rounding);
                
            changes.firePropertyChange(
                "futureValue", 
                null, 
                futureValue.getValue());
            return;
        } catch (InvalidValueException e) {
            // The exception message is used as the resource key for the error text.
            messageId = e.getMessage();
        } catch (Exception e) {
        }

        // Any caught exception is written to the model for the 
        // benefit of listeners.
        showError(messageId);
    }

    /**
     * Calculates the number of periods, if possible.
     */
    public void calculatePeriods() {

        // Calculate the NP.

        String messageId = "01";
        
        try {
            // The argument order differs from the solvers: rate, payment, FV, PV.
            periodCount.solvePeriods(
                interestRate.solveRate(rounding),
                payment.payment,
                futureValue.getValue(),
                presentValue.getValue(),
                payment.payAtEnd,
                rounding);

            changes.firePropertyChange(
                "numberOfPeriods", 
                null, 
                periodCount.periods);
            return;
        } catch (InvalidValueException e) {
            messageId = e.getMessage();
        } catch (Exception e) {
        }

        // Any caught exception is written to the model for the 
        // benefit of listeners.
        showError(messageId);
    }

    /**
     * Calculates the payment, if possible.
     */
    public void calculatePayment() {

        // Calculate the PMT.

        String messageId = "01";
        
        try {
            // The payment solver reads its own payAtEnd field, so none is passed.
            payment.solvePayment(
                interestRate.solveRate(rounding),
                periodCount.periods,
                futureValue.getValue(),
                presentValue.getValue(),
                rounding);
                
            changes.firePropertyChange(
                "payment", 
                null, 
                payment.payment);
            return;
        } catch (InvalidValueException e) {
            messageId = e.getMessage();
        } catch (Exception e) {
        }

        // Any caught exception is written to the model for the 
        // benefit of listeners.
        showError(messageId);
    }
    
    /**
     * Calculates the present value, if possible.
     */
    public void calculatePresentValue() {

        // Calculate the PV.

        String messageId = "01";
        
        try {
            // The Present Value solver takes the future value as its other value.
            presentValue.solve(
                interestRate.solveRate(rounding),
                periodCount.periods,
                payment.payment,
                futureValue.getValue(),
                payment.payAtEnd,
                rounding);
                
            changes.firePropertyChange(
                "presentValue", 
                null, 
                presentValue.getValue());
            return;
        } catch (InvalidValueException e) {
            messageId = e.getMessage();
        } catch (Exception e) {
        }

        // Any caught exception is written to the model for the 
        // benefit of listeners.
        showError(messageId);
    }
    
    /**
     * Builds an amortization schedule, if possible.
     */
    public Schedule buildSchedule() {

        // Build the schedule.
        try {

            // intValue drops any fraction from periods. The schedule keeps a reference to the
            // model's rounding object.
            return new Schedule(
                presentValue.getValue(),
                payment.payment,
                interestRate.solveRate(rounding),
                payment.payAtEnd,
                periodCount.periods.intValue(),
                rounding);
            
        } catch (Exception e) {
          
            // Any caught exception is written to the model for the benefit of listeners.
            showError("01");
            
            // On failure, an empty schedule with count 0 and a new default Rounding is returned.
            return new Schedule(0);
        }
    }
    
    /**
     * Displays an error and forces a change in the current error.
     * @param messageId the error resource key specifying the error text.
     */
    public void showError(final String messageId) {
    
        // Look up the error message from the error resource.
        try {
            final Locale locale = message.locale;
            // A missing bundle or key falls back to "error: " plus the id.
            message.message = ResourceBundle.getBundle(
                "com.cedarspring.tvm.ErrorResource",
                locale == null ? Locale.getDefault() : locale)
                .getString(messageId);
        } catch (Exception e) {
            message.message = new StringBuffer("error: ").append(messageId).toString();
        }
        
        // Message levels are taken from the first character of the id.
        switch (messageId.charAt(0)) {
            // messageId must be non-empty, because charAt(0) throws on an empty string.
            case 'W':   // Warning
                break;
            case 'I':   // Information
                break;
            default:
                break;
        }

        new MessageEvent(message.owner, message.message);
        
        // Synchronizes with the message holder.
        synchronized (message) {
        }
        
        // Fire a property change event to local property change listeners.
        {               
            // A null old value makes the event fire even when the same message repeats.
            changes.firePropertyChange("message", null, message.message);
        }
    }
    
    /**
     * Returns a String representation of this object.
     * @return a <code>String</code> representation of this object.
     */
    @Override
    public String toString() {

        // Values appear in stored form, except the rate, which InterestRate.toString shows in
        // entry form.
        return new StringBuffer("presentValue   \t\t: ")
            .append(presentValue.toString())
            .append("\nfutureValue    \t\t: ")
            .append(futureValue.toString())
            .append("\npayment        \t\t: ")
            .append(payment.toString())
            .append("\ninterestRate\t\t: ")
            .append(interestRate.toString())
            .append("\nnumberOfPeriods\t\t: ")
            .append(periodCount.toString())
            .append("\n\nPaymentsPerYear\t\t: ")
            .append(interestRate.paymentsPerYear)
            .append("\nCompoundingPerYear\t: ")
            .append(interestRate.compoundingPerYear)
            .append("\npayAtEnd\t\t\t: ")
            .append(payment.payAtEnd)
            .append("\nroundUp\t\t\t: ")
            .append(rounding.roundUp)
            .append("\nenterRateAsPercent\t: ")
            .append(interestRate.enterAsPercent)
            .append("\n").toString();
    }
}
