package ly.img.android.pesdk.backend.model

/**
 * A read-only list of the [source]'s items, each wrapped by [wrap] (once: an item keeps its
 * wrapper), followed by [extraCount] items that [extra] makes from their index among the extras.
 * Like [DelegateList], it reads the source on every access.
 */
class DelegateWrapperList<S, T>(source: List<S>, extra: ((Int) -> T)?, extraCount: Int, wrap: (S) -> T) :
    DelegateList<T>({ source.size + if (extra != null) extraCount else 0 }, itemsOf(source, extra, wrap)) {

    private companion object {
        fun <S, T> itemsOf(source: List<S>, extra: ((Int) -> T)?, wrap: (S) -> T): (Int) -> T {
            // Wrappers are keyed by item equality, so equal items share one wrapper. Entries of
            // items that left the source stay in the map.
            val wrappers = HashMap<S, T>()
            return { index ->
                if (index < source.size) {
                    source[index].let { item -> wrappers.getOrPut(item) { wrap(item) } }
                } else {
                    // Extras count from 0 after the source's last item. With a source of 5, index
                    // 6 gives extra(1).
                    extra!!(index - source.size)
                }
            }
        }
    }
}
