// Stand-in for the Crisp chat SDK's Logger (the SDK is not on the class path here): its levels,
// from the most verbose up, each with the android.util.Log priority it writes at.
package im.crisp.client.external;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public enum Level {
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        /** True when this level is as verbose as the given one or more. */
        public boolean isAtLeast(Level level) {
            return compareTo(level) <= 0;
        }
    }
}
