package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.OutputStream
import ly.img.android.IMGLY

class Encoder {


    companion object {

        /**
         * Create a output stream for the given Uri.
         * Uri can be a content or file scheme
         *
         * @param uri Uri to given use. Can be content or file
         * @return the OutputStream for the given Uri
         */
        @JvmStatic
        fun createOutputStream(uri: Uri): OutputStream? {
            // Returns null when the content resolver cannot provide a stream for the Uri.
            return IMGLY.appContext.contentResolver.openOutputStream(uri)
        }

        /**
         * Get the FileDescriptor from a given Uri.
         *
         * @param uri Uri to get the FileDescriptor from
         * @return FileDescriptor of the given Uri
         * @throws FileNotFoundException
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun getFileDescriptor(uri: Uri): FileDescriptor? {
            // Opened in "rw" mode, so the Uri must allow both reading and writing; the descriptor
            // is returned without closing its ParcelFileDescriptor.
            return IMGLY.appContext.contentResolver.openFileDescriptor(uri, "rw")?.fileDescriptor
        }
    }
}
