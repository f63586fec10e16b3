package android.app.wallpaper;

/** Test-only: the API 36 type that Robolectric's wallpaper shadow names; absent from SDK 35. */
public final class WallpaperDescription {
}
