/*
 * Each solve sets four of TvmModel's five time-value fields and calls the calculate method for the
 * fifth; money received is positive and money paid out negative. The tests also check the
 * amortization schedule, the Schedule power helper and how failures land in message.
 */
package tvm;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import org.junit.Test;

public class TvmModelTest {

    // 12 % a year compounded monthly: 1 % per period.
    private static TvmModel loan(String pv, String fv, String pmt, String periods) {
        TvmModel model = new TvmModel();
        model.interestRate.setRate(new BigDecimal("12"));
        model.presentValue.setValue(new BigDecimal(pv));
        model.futureValue.setValue(new BigDecimal(fv));
        model.payment.setPayment(new BigDecimal(pmt));
        model.periodCount.setPeriods(new BigDecimal(periods));
        return model;
    }

    private static void assertAbout(double expected, BigDecimal actual) {
        // A tolerance of 0.01 lets amounts match to the cent.
        assertEquals(expected, actual.doubleValue(), 0.01);
    }

    @Test
    public void solvesEachMissingValue() {
        TvmModel model = loan("1000", "0", "0", "12");
        // 1000 * 0.01 / (1 - 1.01^-12) = 10 / 0.11255, about 88.85; it is negative because it is
        // paid out against the 1000 received.
        model.calculatePayment();
        assertAbout(-88.85, model.payment.payment);

        model = loan("1000", "0", "0", "12");
        // 1000 * 1.01^12 is about 1126.83, again with the opposite sign to the present value.
        model.calculateFutureValue();
        assertAbout(-1126.83, model.futureValue.getValue());

        model = loan("0", "-1126.83", "0", "12");
        model.calculatePresentValue();
        assertAbout(1000.00, model.presentValue.getValue());

        model = loan("1000", "0", "-88.85", "0");
        model.calculatePeriods();
        assertEquals(12, model.periodCount.periods.intValue());
        assertEquals("", model.message.message);
    }

    @Test
    public void buildsScheduleDownToZeroBalance() {
        // The payment carries more digits than 88.85, so that the balance after twelve rows lands
        // within 0.01 of zero.
        TvmModel model = loan("1000", "0", "-88.8488", "12");
        Schedule schedule = model.buildSchedule();
        assertEquals(12, schedule.count);
        // Row 1: 1 % interest on 1000, the rest of the payment repays principal.
        assertAbout(-10.00, schedule.table[1][1]);
        assertAbout(0.00, schedule.table[12][2]);
    }

    @Test
    public void cachedPowerKeepsTheSignOfItsExponent() {
        Schedule power = new Schedule(1);
        BigDecimal rate = new BigDecimal("0.01");
        // power gives (1 + rate)^exponent: 1.01^-2 is about 0.980 and 1.01^2 is about 1.020, so a
        // negative exponent must stay negative.
        assertAbout(0.98, power.power(rate, new BigDecimal("-2"), new Rounding()));
        assertAbout(1.02, power.power(rate, new BigDecimal("2"), new Rounding()));
    }

    @Test
    public void reportsErrorsByResourceId() {
        TvmModel model = loan("1000", "0", "0", "0");
        // With zero periods the payment is not solved, and message becomes "error: " followed by
        // the resource id.
        model.calculatePayment();
        assertEquals("error: 11", model.message.message);

        // Payments and values of one sign have no solution for the periods.
        model = loan("1000", "500", "100", "0");
        model.calculatePeriods();
        assertEquals("error: 05", model.message.message);
    }
}
