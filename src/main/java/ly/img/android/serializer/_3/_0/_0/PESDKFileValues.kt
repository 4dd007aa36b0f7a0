package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.IMGLYJsonColor
import ly.img.android.serializer._3.type.Required

/**
 * A point, relative to the cropped image.
 */
data class PESDKFileVector(var x: Double = 0.0, var y: Double = 0.0) {
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())
    /**
     * Takes the first two entries; an array shorter than two throws
     * ArrayIndexOutOfBoundsException.
     */
    constructor(point: FloatArray) : this(point[0], point[1])
}

data class PESDKFileDimensions(var width: Double = 0.0, var height: Double = 0.0)

/**
 * A color, written as {"rgba": [r, g, b, a]} with parts from 0 to 1.
 */
data class PESDKFileSuperColor(@get:Required var rgba: IMGLYJsonColor = IMGLYJsonColor()) {
    /**
     * Takes an Android color int. The sticker test shows Color.BLUE written as [0, 0, 1, 1].
     */
    constructor(color: Int) : this(IMGLYJsonColor(color))
}
