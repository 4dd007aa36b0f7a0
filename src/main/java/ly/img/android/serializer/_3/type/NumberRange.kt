package ly.img.android.serializer._3.type

/**
 * The range a number read by FileMapper is meant to have.
 */
annotation class NumberRange(val from: Double, val to: Double)
