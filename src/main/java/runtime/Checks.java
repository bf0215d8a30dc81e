/*
 * Null checks that throw NullPointerException with the Checks frames removed from the trace, plus
 * an equality helper and a string join. Each check calls sanitizeStackTrace before throwing, so
 * the trace starts at the calling method.
 */
package runtime;

import java.util.Arrays;

public final class Checks {
    public static void checkNotNull(Object value) {
        if (value == null) {
            NullPointerException e = new NullPointerException();
            sanitizeStackTrace(e);
            throw e;
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            // The given name gets " must not be null" appended, so "user" yields "user must not be
            // null".
            NullPointerException e = new NullPointerException(message.concat(" must not be null"));
            sanitizeStackTrace(e);
            throw e;
        }
    }

    public static void checkNotNullParameter(Object value, String parameterName) {
        if (value == null) {
            // Frame of the method whose parameter was null
            StackTraceElement element = Thread.currentThread().getStackTrace()[2];
            NullPointerException e = new NullPointerException(
                    "Parameter specified as non-null is null: method "
                            + element.getClassName() + "."
                            + element.getMethodName()
                            + ", parameter " + parameterName
            );
            sanitizeStackTrace(e);
            throw e;
        }
    }

    public static boolean areEqual(Object first, Object second) {
        // Null equals only null; otherwise the first argument's equals decides, so the result can
        // depend on argument order.
        return first == null ? second == null : first.equals(second);
    }

    public static String stringPlus(Object right, String left) {
        // The second argument comes first in the result: stringPlus(5, "n=") returns "n=5".
        return left + right;
    }

    // Drops this class's own frames from the top of the stack trace
    public static void sanitizeStackTrace(RuntimeException exception) {
        String className = Checks.class.getName();
        StackTraceElement[] stack = exception.getStackTrace();
        // The whole stack is scanned and the last Checks frame found sets the cut. For example,
        // [checkNotNull, Caller.run, Main.main] keeps [Caller.run, Main.main], and with no Checks
        // frame the index stays -1 and the full trace is kept.
        int lastIntrinsic = -1;
        int length = stack.length;
        for (int i = 0; i < length; i++) {
            if (className.equals(stack[i].getClassName())) {
                lastIntrinsic = i;
            }
        }
        StackTraceElement[] array = Arrays.copyOfRange(stack, lastIntrinsic + 1, length);
        exception.setStackTrace(array);
    }
}
