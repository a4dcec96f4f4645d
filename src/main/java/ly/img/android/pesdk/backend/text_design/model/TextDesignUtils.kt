/*
 * Splits one length between two boxes so that both keep their proportions and share one common
 * side. Each function returns a four-value array in the order given by its own doc comment.
 */
package ly.img.android.pesdk.backend.text_design.model

class TextDesignUtils {

    companion object {

        /**
         * @return [Size, Part0, Size, Part1]
         */
        @JvmStatic
        fun fitTwoInHeight(
            totalHeight: Float,
            height0: Float, ratio0: Float,
            height1: Float, ratio1: Float
        ): FloatArray {
            // This reduces to Size = total / (ratio0/height0 + ratio1/height1), with each part
            // equal to Size·ratio/height. Example: total 100, both heights 1 and both ratios 2
            // give 25, 50, 25, 50. A zero sum n + m gives Infinity or NaN, not an exception.
            val n = height1 * ratio0
            val m = height0 * ratio1
            val tm = n + m

            val finalHeight0 = (height0 * height1 * totalHeight) / tm
            val finalBottom0 = (n * (totalHeight)) / tm
            val finalHeight1 = totalHeight - finalBottom0

            return floatArrayOf(finalHeight0, finalBottom0, finalHeight0, finalHeight1)
        }

        /**
         * @return [Part0, Size, Part1, Size]
         */
        @JvmStatic
        fun fitTwoInWidth(
            totalWidth: Float,
            ratioA: Float, finalRatioA: Float,
            ratioB: Float, finalRatioB: Float
        ): FloatArray {
            // Each width part is height·ratio/finalRatio, and the two parts add up to totalWidth.
            // Example: width 100, ratioA 1 with finalRatioA 1, and ratioB 1 with finalRatioB 3,
            // give 75, 75, 25, 75.
            val finalWidthA = ratioA * finalRatioB
            val finalWidthB = ratioB * finalRatioA
            val totalWidthFactor = finalWidthA + finalWidthB

            val width0 = totalWidth * finalWidthA / totalWidthFactor
            val height = finalRatioA * finalRatioB * totalWidth / totalWidthFactor
            val widthB = totalWidth - width0

            return floatArrayOf(
                width0,
                height,
                widthB,
                height
            )
        }
    }
}
