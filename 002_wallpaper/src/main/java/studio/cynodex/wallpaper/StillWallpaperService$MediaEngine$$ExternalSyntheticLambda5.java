/*
 * Lets a MediaEngine listen for SharedPreferences changes by passing the preferences object and
 * the changed key to one engine method. The engine stays fixed for the life of the listener.
 */
package studio.cynodex.wallpaper;

import android.content.SharedPreferences;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda5 implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final StillWallpaperService.MediaEngine f$0;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda5(StillWallpaperService.MediaEngine mediaEngine) {
        this.f$0 = mediaEngine;
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.f$0._lambda$new$0$studio_cynodex_wallpaper_StillWallpaperService$MediaEngine(sharedPreferences, key);
    }
}
