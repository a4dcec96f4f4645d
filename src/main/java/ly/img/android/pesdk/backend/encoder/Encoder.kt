package ly.img.android.pesdk.backend.encoder

import android.net.Uri
import android.os.ParcelFileDescriptor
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
         * Opens the file descriptor of a given Uri.
         *
         * @param uri Uri to get the FileDescriptor from
         * @return the ParcelFileDescriptor of the given Uri, which the caller closes when done with it
         * @throws FileNotFoundException
         */
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun getFileDescriptor(uri: Uri): ParcelFileDescriptor? {
            // Opened in "rw" mode, so the Uri must allow both reading and writing.
            return IMGLY.appContext.contentResolver.openFileDescriptor(uri, "rw")
        }
    }
}
