/*
 * Records a pause and a returned result; finishing needs a resume after leaving, and a missing
 * result reads as zero.
 */
package studio.cynodex.wallpaper;

final class DesktopPreviewSession {
    boolean leftApp; boolean hasResult; int result;

    public void onPause(){ leftApp = true; }
    public void onResult(int resultCode){ hasResult = true; result = resultCode; }
    public boolean canFinish(boolean resumed){ return resumed && leftApp; }
    public int resultOrCancelled(){ return hasResult ? result : 0; }
}
