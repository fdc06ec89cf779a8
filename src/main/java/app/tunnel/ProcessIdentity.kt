/*
 * Holds a process's pid, uid and name as one value.
 */
package app.tunnel

data class AppProcessIdentity(
    val pid: Int,
    val uid: Int,
    val processName: String,
)
