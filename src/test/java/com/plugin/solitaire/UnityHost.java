/*
 * Finds a public method, inherited ones included, by name and argument count, converts each string
 * argument to its parameter type, invokes it on a launched activity and prints any non-void
 * result. Overloads that share a name and count are not told apart, and getMethods gives no fixed
 * order, so which of them runs is not fixed.
 */
package com.plugin.solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: plays Unity's part. It launches SolitaireActivity through its lifecycle, calls its
 * public method named by -Dcall with the values of -Dargs (comma-separated), lets the main looper
 * run and prints the returned value.
 * <pre>mvn test -Dtest=UnityHost -Dcall=CopyText -Dargs=hello</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void call() throws Exception {
        // Sends Robolectric's log output, such as the SafeDK logger's lines, to the console.
        ShadowLog.stream = System.out;
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        String name = System.getProperty("call");
        String args = System.getProperty("args", "");
        // With limit -1, trailing empty values are kept, so "a," gives "a" and "". An empty
        // property gives no values at all, not one empty string.
        String[] values = args.isEmpty() ? new String[0] : args.split(",", -1);
        for (Method method : SolitaireActivity.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.length) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] converted = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                converted[i] = convert(types[i], values[i]);
            }
            Object result = method.invoke(activity, converted);
            // Runs work the method posted to the main thread, such as dialogs or toasts, before
            // the result is printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (method.getReturnType() != void.class) {
                System.out.println(result);
            }
            return;
        }
        throw new NoSuchMethodException(name + " with " + values.length + " values");
    }

    /**
     * Only int, long and boolean are parsed; any other type gets the raw string, and invoke then
     * throws for a non-String parameter. A bad number throws NumberFormatException, and any text
     * but "true" in any case gives false.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == int.class) {
            return Integer.parseInt(value);
        }
        if (type == long.class) {
            return Long.parseLong(value);
        }
        if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }
}
