/*
 * Gives serializable function objects a toString that names the first interface their class
 * implements, minus the kotlin.jvm.functions. prefix, so Function1<...> is shown.
 */
package runtime;

import java.io.Serializable;

public abstract class FunctionBase<R> implements Serializable {
    @Override
    public final String toString() {
        // Describes the lambda by the function type it implements
        String string = this.getClass().getGenericInterfaces()[0].toString();
        if (string.startsWith("kotlin.jvm.functions.")) {
            string = string.substring("kotlin.jvm.functions.".length());
        }

        Checks.checkNotNull(string, "renderLambdaToString(this)");
        return string;
    }
}
