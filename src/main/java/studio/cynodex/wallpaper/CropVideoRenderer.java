/*
 * Plays the video of a crop wallpaper choice muted and looping into a SurfaceTexture, and draws
 * each frame onto the wallpaper surface with EGL and GLES 2 at the box that CropMath.onSurface
 * gives for the video, the surface, the display-sized viewport and the choice's zoom and position,
 * the same placement CropWallpaperService.draw uses for images; the rest of the surface is black.
 * Everything runs on the thread of the given handler: construction, player callbacks, frames,
 * setViewport and close. Playback failures reach the engine through onError as user-facing text.
 */
package studio.cynodex.wallpaper;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

/** 位置可调壁纸的视频渲染：静音循环播放，按裁剪位置绘制到壁纸画面。 */
final class CropVideoRenderer implements SurfaceTexture.OnFrameAvailableListener {
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n"
            + "attribute vec4 coordinate;\n"
            + "uniform mat4 transform;\n"
            + "varying vec2 point;\n"
            + "void main() { gl_Position = position; point = (transform * coordinate).xy; }\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES frame;\n"
            + "varying vec2 point;\n"
            + "void main() { gl_FragColor = texture2D(frame, point); }\n";

    private final int surfaceW, surfaceH;
    private final CropState.Choice choice;
    private final Consumer<String> onError;
    /**
     * Texture transform of the latest frame, and the quad as x, y, s, t per corner.
     */
    private final float[] transform = new float[16];
    private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int cropW, cropH, originX, originY;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private int program, texture, position, coordinate, matrix;
    private SurfaceTexture frames;
    private Surface output;
    private MediaPlayer player;
    /**
     * The video size is read once the player is prepared; until a frame arrives nothing is drawn.
     */
    private int videoW = 1, videoH = 1;
    private boolean hasFrame;
    private boolean closed;

    /**
     * Sets up EGL on the wallpaper surface and starts preparing the player. Any failure here
     * releases what was already made and is thrown to the caller.
     */
    CropVideoRenderer(Surface surface, int surfaceW, int surfaceH, int cropW, int cropH,
            int originX, int originY, CropState.Choice choice, Handler handler,
            Consumer<String> onError) throws IOException {
        this.surfaceW = Math.max(1, surfaceW);
        this.surfaceH = Math.max(1, surfaceH);
        this.choice = choice;
        this.onError = onError;
        setViewport(cropW, cropH, originX, originY);
        try {
            createEgl(surface);
            createProgram();
            frames = new SurfaceTexture(texture);
            frames.setOnFrameAvailableListener(this, handler);
            output = new Surface(frames);
            player = new MediaPlayer();
            try (FileInputStream input = new FileInputStream(choice.file)) {
                player.setDataSource(input.getFD(), 0, choice.file.length());
            }
            player.setSurface(output);
            player.setVolume(0, 0);
            player.setLooping(true);
            player.setOnErrorListener(this::onPlayerError);
            player.setOnPreparedListener(this::onPrepared);
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    /**
     * Follows the launcher's offsets; the last frame is drawn again at the new place.
     */
    void setViewport(int cropW, int cropH, int originX, int originY) {
        this.cropW = Math.max(1, cropW);
        this.cropH = Math.max(1, cropH);
        this.originX = originX;
        this.originY = originY;
        draw();
    }

    private void onPrepared(MediaPlayer source) {
        if (closed || source != player) return;
        // Same limit as the app's other players: an unknown, zero or over 600000 ms duration is
        // refused.
        int duration = source.getDuration();
        if (duration <= 0 || duration > 600_000) {
            releasePlayer();
            onError.accept("视频最长支持 10 分钟");
            return;
        }
        videoW = Math.max(1, source.getVideoWidth());
        videoH = Math.max(1, source.getVideoHeight());
        source.start();
    }

    private boolean onPlayerError(MediaPlayer source, int what, int extra) {
        if (!closed && source == player) {
            releasePlayer();
            onError.accept("视频无法播放，请选择手机支持的视频编码（建议 MP4 / H.264）");
        }
        return true;
    }

    @Override public void onFrameAvailable(SurfaceTexture texture) {
        if (closed || texture != frames) return;
        frames.updateTexImage();
        frames.getTransformMatrix(transform);
        hasFrame = true;
        draw();
    }

    private void draw() {
        if (closed || !hasFrame) return;
        CropMath.Box box = CropMath.onSurface(videoW, videoH, surfaceW, surfaceH, cropW, cropH,
                originX, originY, choice.zoom, choice.x, choice.y);
        // Surface pixels to clip space, where y grows upwards.
        float left = box.left / surfaceW * 2 - 1, right = (box.left + box.width) / surfaceW * 2 - 1;
        float top = 1 - box.top / surfaceH * 2, bottom = 1 - (box.top + box.height) / surfaceH * 2;
        quad.clear();
        quad.put(new float[] {left, bottom, 0, 0, right, bottom, 1, 0, left, top, 0, 1, right, top, 1, 1});
        GLES20.glViewport(0, 0, surfaceW, surfaceH);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(matrix, 1, false, transform, 0);
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (!EGL14.eglSwapBuffers(display, window)) {
            releasePlayer();
            onError.accept("视频壁纸未能显示，请重新应用");
        }
    }

    private void createEgl(Surface surface) throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new IOException("EGL unavailable");
        }
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw new IOException("No EGL config");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        window = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT || window == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, window, window, context)) {
            throw new IOException("EGL surface unavailable");
        }
    }

    private void createProgram() throws IOException {
        program = GLES20.glCreateProgram();
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Flagged for deletion; they go with the program they are attached to.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (program == 0 || status[0] == 0) throw new IOException("Video program failed");
        position = GLES20.glGetAttribLocation(program, "position");
        coordinate = GLES20.glGetAttribLocation(program, "coordinate");
        matrix = GLES20.glGetUniformLocation(program, "transform");
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        texture = name[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int shader(int type, String source) throws IOException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (shader == 0 || status[0] == 0) throw new IOException("Video shader failed");
        return shader;
    }

    private void releasePlayer() {
        MediaPlayer released = player;
        if (released == null) return;
        player = null;
        released.setOnPreparedListener(null);
        released.setOnErrorListener(null);
        released.release();
    }

    /**
     * Releases the player, the frame texture and its surface, then the GL and EGL objects. The
     * shared display itself is left initialised.
     */
    void close() {
        closed = true;
        releasePlayer();
        if (output != null) output.release();
        if (frames != null) {
            frames.setOnFrameAvailableListener(null);
            frames.release();
        }
        output = null;
        frames = null;
        if (display == EGL14.EGL_NO_DISPLAY) return;
        if (program != 0) GLES20.glDeleteProgram(program);
        if (texture != 0) GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        program = texture = 0;
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window);
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        window = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
        display = EGL14.EGL_NO_DISPLAY;
    }
}
