/*
 * Test stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 type in a method
 * signature, and the SDK 35 android-all lacks it, so WallpaperManager cannot load in tests without
 * it. Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
