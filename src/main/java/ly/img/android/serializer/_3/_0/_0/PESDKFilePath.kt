/*
 * Describes a drawn path as an array of vector points plus the brush face used to draw it.
 * Equality and hashing use the array's contents, so two different arrays holding equal points in
 * the same order still match.
 */
package ly.img.android.serializer._3._0._0

class PESDKFilePath{
    lateinit var points: Array<PESDKFileVector>
    lateinit var brush: PESDKFileBrushFace
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFilePath

        if (brush != other.brush) return false
        if (!points.contentEquals(other.points)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = brush.hashCode()
        result = 31 * result + points.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "PESDKFilePath(brush=$brush, points=${points.contentToString()})"
    }


}
