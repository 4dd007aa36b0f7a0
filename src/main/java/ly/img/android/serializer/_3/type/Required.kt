package ly.img.android.serializer._3.type

/**
 * Marks a property that FileMapper always writes when it is not null, even when it equals the
 * class's default.
 */
annotation class Required
