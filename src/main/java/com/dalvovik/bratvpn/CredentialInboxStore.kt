/*
 * Holds a credential inbox file, a consuming marker and a replay ledger in a "device_lab"
 * directory under the app files directory, all through raw POSIX calls on android.system.Os. A
 * caller claims the inbox by renaming it to the consuming name, reads that file with fstat checks
 * before and after the read, and later deletes it. Receipts go into the ledger under
 * CampaignIdPolicy.inboxLock: the old ledger is read, merged through CredentialReplayLedger, then
 * written to a temporary file that is fsynced, checked and renamed over the ledger, followed by a
 * directory fsync. A missing file (ENOENT) counts as absent, not as an error.
 */
package com.dalvovik.bratvpn

import android.content.Context
import android.os.Process
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import app.tunnel.CredentialReplayLedger
import app.tunnel.CredentialReplayReceipt
import app.tunnel.CredentialStore
import app.tunnel.DirectoryStat
import app.tunnel.FileStat
import java.io.File

class CredentialInboxStore(filesDirectory: File, val ownerUid: Int = Process.myUid()) : CredentialStore {

    val labDir = File(filesDirectory, "device_lab")
    val inboxFile = File(labDir, "credential-inbox-v1.json")
    val consumingFile = File(labDir, ".credential-inbox-v1.consuming")
    val ledgerFile = File(labDir, "credential-replay-v1.ledger")
    val ledgerTmpFile = File(labDir, ".credential-replay-v1.tmp")

    /**
     * The rename is a single atomic step, so once it succeeds the inbox no longer exists under its
     * old name. ENOENT means there is no inbox and gives false; any other errno is rethrown to the
     * caller.
     */
    override fun moveInboxToConsuming(): Boolean {
        try {
            Os.rename(inboxFile.path, consumingFile.path)
            return true
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.ENOENT) throw e
            return false
        }
    }

    override fun readConsumingInbox(byteLimit: Int): ByteArray = readSecureFile(consumingFile, byteLimit)

    override fun resetConsumingMarker(): Boolean = runCatching {
        ensureSecureDir()
        deleteIfExists(consumingFile)
        true
    }.getOrDefault(false)

    /**
     * A missing ledger is passed on as null. The 16384-byte read limit matches the size bound used
     * in writeLedgerAtomically. If CredentialReplayLedger returns null, this returns false and
     * nothing is written.
     */
    override fun appendReceipt(receipt: CredentialReplayReceipt): Boolean = synchronized(CampaignIdPolicy.inboxLock) {
        runCatching {
            val existing = try {
                readSecureFile(ledgerFile, 16384)
            } catch (e: ErrnoException) {
                if (e.errno != OsConstants.ENOENT) throw e
                null
            }
            val updated = CredentialReplayLedger.appendReceipt(existing, receipt) ?: return false
            writeLedgerAtomically(updated)
            true
        }.getOrDefault(false)
    }

    override fun clearConsumingMarker(): Boolean = runCatching {
        deleteIfExists(consumingFile)
        true
    }.getOrDefault(false)

    override fun clearInbox(): Boolean = runCatching {
        ensureSecureDir()
        deleteIfExists(inboxFile)
        deleteIfExists(consumingFile)
        true
    }.getOrDefault(false)

    /**
     * Creates the directory with mode 0700 and tolerates EEXIST, so an existing path is reused. It
     * is then opened with O_NOFOLLOW and checked through fstat on that descriptor, so the check
     * applies to the object actually opened.
     */
    fun ensureSecureDir() {
        try {
            Os.mkdir(labDir.path, OsConstants.S_IRWXU)
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.EEXIST) throw e
        }
        val fd = Os.open(labDir.path, OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK, 0)
        try {
            val stat = Os.fstat(fd)
            require(CampaignIdPolicy.isSecureDirectory(stat.toDirectoryStat(), ownerUid)) { "insecure directory" }
        } finally {
            Os.close(fd)
        }
    }

    fun syncSecureDir() {
        val fd = Os.open(labDir.path, OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK, 0)
        try {
            val stat = Os.fstat(fd)
            require(CampaignIdPolicy.isSecureDirectory(stat.toDirectoryStat(), ownerUid)) { "insecure directory" }
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
    }

    /**
     * O_NONBLOCK keeps open from blocking if the path is a FIFO. The buffer is sized from the
     * first fstat, so reaching end of file before that many bytes fails with "short read".
     */
    fun readSecureFile(file: File, byteLimit: Int): ByteArray {
        val fd = Os.open(file.path, OsConstants.O_RDONLY or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK, 0)
        try {
            val before = Os.fstat(fd)
            require(CampaignIdPolicy.isSecureFile(before.toFileStat(), ownerUid, byteLimit.toLong())) { "insecure file" }
            val size = before.st_size.toInt()
            val bytes = ByteArray(size)
            var offset = 0
            while (offset < bytes.size) {
                val read = Os.read(fd, bytes, offset, bytes.size - offset)
                require(read > 0) { "short read" }
                offset += read
            }
            // One more byte must not be readable; this shows the file did not grow past the size
            // taken from the first fstat.
            require(Os.read(fd, ByteArray(1), 0, 1) <= 0) { "oversize file" }
            val after = Os.fstat(fd)
            require(isUnchanged(before, after, byteLimit)) { "file changed" }
            return bytes
        } finally {
            Os.close(fd)
        }
    }

    fun deleteIfExists(file: File) {
        try {
            Os.remove(file.path)
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.ENOENT) throw e
        }
    }

    /**
     * Device, inode, size and both mtime and ctime down to nanoseconds must match, and the policy
     * check is run again on the later stat.
     */
    fun isUnchanged(before: StructStat, after: StructStat, byteLimit: Int): Boolean {
        return before.st_dev == after.st_dev &&
            before.st_ino == after.st_ino &&
            before.st_size == after.st_size &&
            before.st_mtim.tv_sec == after.st_mtim.tv_sec &&
            before.st_mtim.tv_nsec == after.st_mtim.tv_nsec &&
            before.st_ctim.tv_sec == after.st_ctim.tv_sec &&
            before.st_ctim.tv_nsec == after.st_ctim.tv_nsec &&
            CampaignIdPolicy.isSecureFile(after.toFileStat(), ownerUid, byteLimit.toLong())
    }

    fun StructStat.toDirectoryStat(): DirectoryStat = DirectoryStat(
        isDirectory = OsConstants.S_ISDIR(st_mode),
        ownerUid = st_uid,
        mode = st_mode
    )

    fun StructStat.toFileStat(): FileStat = FileStat(
        isRegularFile = OsConstants.S_ISREG(st_mode),
        ownerUid = st_uid,
        linkCount = st_nlink,
        mode = st_mode,
        sizeBytes = st_size
    )

    /**
     * Deleting a leftover temporary file first is needed because O_EXCL makes open fail with
     * EEXIST if one is still present.
     */
    fun writeLedgerAtomically(bytes: ByteArray) {
        require(bytes.size in 1..16384)
        deleteIfExists(ledgerTmpFile)
        try {
            val fd = Os.open(
                ledgerTmpFile.path,
                OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_CLOEXEC or OsConstants.O_NOFOLLOW,
                OsConstants.S_IRUSR or OsConstants.S_IWUSR
            )
            try {
                // fchmod sets 0600 whatever the process umask did to the create mode.
                Os.fchmod(fd, OsConstants.S_IRUSR or OsConstants.S_IWUSR)
                var offset = 0
                while (offset < bytes.size) {
                    val written = Os.write(fd, bytes, offset, bytes.size - offset)
                    require(written > 0) { "short write" }
                    offset += written
                }
                // fsync runs before the rename, so the ledger name only ever points at fully
                // written content.
                Os.fsync(fd)
                val stat = Os.fstat(fd)
                require(CampaignIdPolicy.isSecureFile(stat.toFileStat(), ownerUid, 16384L) && stat.st_size == bytes.size.toLong()) { "insecure replay ledger" }
            } finally {
                Os.close(fd)
            }
            Os.rename(ledgerTmpFile.path, ledgerFile.path)
        } catch (error: Throwable) {
            // The temporary file is only removed when the write or rename failed.
            runCatching { deleteIfExists(ledgerTmpFile) }
            throw error
        }
        // The directory fsync makes the rename itself durable.
        syncSecureDir()
    }

    companion object {
        fun create(context: Context): CredentialInboxStore = CredentialInboxStore(context.filesDir)
    }
}
