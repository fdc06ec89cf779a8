package app.tunnel

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.concurrent.locks.ReentrantLock

/**
 * The lock over one generation directory: a reentrant lock for the threads of this process and an
 * exclusive lock on the directory's lock file for the other processes. The lock file stays open,
 * so taking the lock writes nothing that the directory's observers would see.
 */
internal object AllocatorLock {
    private class DirectoryLock(val channel: FileChannel) : ReentrantLock()

    private val locks = HashMap<String, DirectoryLock>()

    fun <T> withLock(directory: File, operation: () -> T): T {
        check(directory.isDirectory || directory.mkdirs()) { "VPN generation directory is unavailable" }
        val lock = synchronized(locks) {
            locks.getOrPut(directory.absolutePath) {
                DirectoryLock(RandomAccessFile(File(directory, LOCK_FILE), "rw").channel)
            }
        }
        lock.lock()
        try {
            // Only the outermost hold takes the file lock, which the JVM holds once per process.
            if (lock.holdCount > 1) return operation()
            val fileLock = lock.channel.lock()
            try {
                return operation()
            } finally {
                fileLock.release()
            }
        } finally {
            lock.unlock()
        }
    }

    private const val LOCK_FILE = ".lock"
}
