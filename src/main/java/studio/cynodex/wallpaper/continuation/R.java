package studio.cynodex.wallpaper.continuation;

public final class R {
    public static final class xml {
        public static final int crop_wallpaper=0x7f040001;
        public static final int live_wallpaper=0x7f040000;
    }
    public static final class style {
        public static final int AppTheme=0x7f030000;
        public static final int WallpaperTheme=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f020000;
        public static final int live_wallpaper_description=0x7f020001;
        public static final int live_wallpaper_name=0x7f020002;
        public static final int video_wallpaper_name=0x7f020003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f010000;
    }
}
