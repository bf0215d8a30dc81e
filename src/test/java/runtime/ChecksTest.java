/*
 * Checks that Checks.checkNotNullParameter reports a null argument with the calling class, method
 * and parameter name, and with a stack trace that starts at that caller. It also checks that
 * FunctionBase prints a subclass by the generic Function type it implements.
 */
package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.Function;
import org.junit.Test;

public class ChecksTest {

    /**
     * This method gives the check a caller, named open, to report in the message and at the top of
     * the trace.
     */
    private static void open(String path) {
        Checks.checkNotNullParameter(path, "path");
    }

    @Test
    public void namesTheMethodWithTheNullParameter() {
        try {
            open(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Parameter specified as non-null is null: method runtime.ChecksTest.open, parameter path",
                    e.getMessage());
            // The trace starts at the caller, not inside Checks.
            assertEquals("open", e.getStackTrace()[0].getMethodName());
        }
    }

    private static final class Doubler extends FunctionBase<Integer> implements Function<Integer, Integer> {
        @Override
        public Integer apply(Integer value) {
            return value * 2;
        }
    }

    @Test
    public void describesLambdaByItsFunctionType() {
        assertEquals("java.util.function.Function<java.lang.Integer, java.lang.Integer>", new Doubler().toString());
    }
}
