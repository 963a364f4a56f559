/*
 * Builds a file-backed FileStorageConnection for a DataStoreImpl on first use (kind 0); for any
 * other kind, it returns e() of the connection already held in j. Kind 0 adds the canonical file's
 * absolute path to FileStorage.c under the FileStorage.d lock, so a second open of the same file
 * fails. It hands the connection a d_2 of kind 0, which removes that path again.
 */
package androidx.datastore.core

import java.io.File

/**
 * Lazily opens the file storage connection of a [DataStoreImpl] (case 0) or returns the
 * coordinator of its already opened connection.
 */
class a_2(
    @JvmField val dataStore: DataStoreImpl<*>,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Canonicalizing first makes different spellings of one path, such as a relative
                // path and its absolute form, map to the same entry in FileStorage.c.
                val file = (dataStore.a.b.invoke() as File).canonicalFile
                synchronized(FileStorage.d) {
                    val activeFiles = FileStorage.c
                    val absolutePath = file.absolutePath
                    if (activeFiles.contains(absolutePath)) {
                        // Throws IllegalStateException while still holding the lock, so the
                        // duplicate path is never added.
                        error(
                            "There are multiple DataStores active for the same file: " +
                                    "${absolutePath}. You should either maintain your DataStore as " +
                                    "a singleton or confirm that there is no two DataStore's " +
                                    "active on the same file (by confirming that the scope is " +
                                    "cancelled)."
                        )
                    }
                    activeFiles.add(absolutePath)
                }
                val storage = dataStore.a
                FileStorageConnection(
                    file,
                    storage.a.invoke(file) as InterProcessCoordinator,
                    d_2(0, file)
                )
            }
            else -> {
                (dataStore.j.value as StorageConnection<*>).e()
            }
        }
    }
}
