/*
 * Callback that, when invoked, signals jobDone on the reader's frameRenderedSync.
 */
package ly.img.android.serializer._3

internal class OnFrameReadyJob(private val reader: IMGLYFileReader) : Function0<Unit> {
  override fun invoke() {
    reader.frameRenderedSync.jobDone()
  }
}
