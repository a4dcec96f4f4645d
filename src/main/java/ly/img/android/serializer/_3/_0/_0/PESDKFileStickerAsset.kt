/*
 * Describes a sticker asset: a required identifier plus an optional name and optional SVG and
 * raster data. Equality compares all four fields, and hashCode counts each null optional field as
 * 0.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileStickerAsset{
    /**
     * identifier is lateinit, so equals, hashCode and toString throw until it is assigned.
     */
    lateinit var identifier: String
    var name: String?= null
    var svg: PESDKFileAssetData? = null
    var raster: PESDKFileAssetData? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PESDKFileStickerAsset

        if (identifier != other.identifier) return false
        if (name != other.name) return false
        if (svg != other.svg) return false
        if (raster != other.raster) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (svg?.hashCode() ?: 0)
        result = 31 * result + (raster?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PESDKFileStickerAsset(identifier='$identifier', name=$name, svg=$svg, raster=$raster)"
    }


}
