/*
 * Stand-in for the native library "jencolorlib-prebuilt" that de.zalmetix.android.jencolorlib.jniWrapper
 * loads before "jencolorlib". All the native methods the app calls are in jencolorlib.c; this
 * library only has to exist and load.
 */
