/*
 * Does the wallpaper host's part for an engine, which Robolectric lacks: creates the system's
 * engine wrapper (preview or not) without its attach step, hands the engine a valid surface of the
 * given size and makes it visible, as the system does after attaching.
 */
package studio.cynodex.wallpaper;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.WallpaperInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Binder;
import android.os.IBinder;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.WindowManager;

import com.android.internal.os.HandlerCaller;
import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.util.ReflectionHelpers;

final class WallpaperHost {
    private WallpaperHost() {
    }

    static WallpaperService.Engine start(WallpaperService service, boolean preview, int width, int height)
            throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        Object wrapper = ReflectionHelpers.callConstructor(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"),
                from(WallpaperService.class, service), from(WallpaperService.class, service),
                from(IWallpaperConnection.class, null), from(IBinder.class, new Binder()),
                from(int.class, WindowManager.LayoutParams.TYPE_WALLPAPER), from(boolean.class, preview),
                from(int.class, width), from(int.class, height), from(Rect.class, new Rect()),
                from(int.class, 0), from(int.class, 1), from(WallpaperInfo.class, null));
        // The system's attach step needs a window session; the engine gets its wrapper directly.
        ((HandlerCaller) ReflectionHelpers.getField(wrapper, "mCaller")).removeMessages(10);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        holder.mSurface = new Surface(new SurfaceTexture(0));
        holder.setSurfaceFrameSize(width, height);
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }
}
