/*
 * Classifies an app as a gallery from its lowercased package name and label.
 */
package studio.cynodex.wallpaper;

import java.util.Locale;

final class GalleryPolicy {
    public static boolean isGallery(String packageName, String label, boolean launchable) {
        String p=packageName.toLowerCase(Locale.ROOT);
        String l=label.toLowerCase(Locale.ROOT);
        // File-manager matches are rejected first, even for launchable apps; any other launchable
        // app counts as a gallery without matching a keyword.
        if(p.contains("documentsui")||p.contains("filemanager")||p.contains("fileexplorer")||
                p.contains("filebrowser")||p.contains("filepicker")||p.contains(".files")||l.contains("文件")||
                l.contains("file manager")||l.contains("file explorer")) return false;
        return launchable || p.contains("gallery") || p.contains(".photos") || p.contains(".albums") ||
                l.contains("相册") || l.contains("圖庫") || l.contains("图库") ||
                l.contains("gallery") || l.contains("photos") || l.contains("albums");
    }
}
