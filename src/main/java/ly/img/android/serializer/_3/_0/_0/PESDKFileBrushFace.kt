package ly.img.android.serializer._3._0._0

/**
 * A brush: its size relative to the image, its colour and hardness.
 */
data class PESDKFileBrushFace(var size: Double = 0.0, var color: PESDKFileSuperColor = PESDKFileSuperColor(), var hardness: Double = 0.0)
