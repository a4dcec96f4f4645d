/*
 * Closeable whose close calls release, so use blocks release the object.
 */
package ly.img.android.pesdk.backend.model.chunk

import java.io.Closeable

internal interface Releasable : Closeable {

    fun release()

    override fun close() = release()
}
