package ly.img.android.serializer._3.type

/**
 * Marks a class, getter or field whose value FileMapper writes as its toString().
 */
annotation class WriteAsString
