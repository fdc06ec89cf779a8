// Stand-in for Google Play services' Tasks (com.google.android.gms.tasks, not on the class path
// here): makes a task that has finished with the given result.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
