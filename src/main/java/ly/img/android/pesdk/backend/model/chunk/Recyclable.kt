/*
 * Contract for pooled objects that can chain one more object to recycle with them.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {
    var alsoRecyclable: Recyclable?
    fun onRecycle() {}
    fun recycle()
}
