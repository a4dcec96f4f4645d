package telemetry

import java.io.File

/**
 * Sealed interface for handling everything related to file paths for storing events.
 *
 * This interface provides a centralized way to manage storage locations for
 * different types of files.
 */
sealed interface StoragePath {
    /**
     * Returns the filename for this storage type.
     *
     * @return The filename including extension.
     */
    val fileName: String

    /**
     * Returns the storage directory within the given root directory.
     *
     * @param existingPath The root directory where files should be stored.
     * @return The appropriate subdirectory within [existingPath] for this file type.
     */
    fun getQueueDirectory(existingPath: File): File

    /**
     * The inventory file, stored in the queue directory.
     */
    class InventoryPath : StoragePath {
        /**
         * Fixed name, so there is one inventory file per queue directory.
         */
        override val fileName: String get() = "inventory.json"

        /**
         * Builds the path only; the directory is not created here. It resolves to root/queue.
         */
        override fun getQueueDirectory(existingPath: File): File {
            return File(existingPath, "queue")
        }
    }

    /**
     * Location of an individual task file in the tasks directory.
     */
    class TaskPath(private val fileId: String) : StoragePath {
        /**
         * fileId is used verbatim with ".json" appended; for example "abc" gives "abc.json".
         */
        override val fileName: String get() = "$fileId.json"

        override fun getQueueDirectory(existingPath: File): File {
            // Task files live in root/queue/tasks, a subdirectory of the inventory's directory;
            // this also builds the path only and creates nothing.
            return File(File(existingPath, "queue"), "tasks")
        }
    }
}
