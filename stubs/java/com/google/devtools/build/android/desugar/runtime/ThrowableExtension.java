/* Stand-in for the desugar runtime's ThrowableExtension (added by the Android build's desugaring,
 * served by no registry): printing a throwable's stack trace, suppressed ones included. */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
