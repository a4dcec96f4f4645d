/*
 * Callback that, when invoked, signals jobDone on the reader's transformSync.
 */
package ly.img.android.serializer._3

internal class OnTransformationReadyJob(private val reader: IMGLYFileReader) : Function0<Unit> {
  override fun invoke() {
    reader.transformSync.jobDone()
  }
}
