/*
 * ImageDecoder header listener that holds only a width and a height, with no engine reference. It
 * passes them, together with the decoder, image info and source, to a static MediaEngine method,
 * which ImageDecoder calls after reading the header and before decoding pixels.
 */
package studio.cynodex.wallpaper;

import android.graphics.ImageDecoder;

public final class StillWallpaperService$MediaEngine$$ExternalSyntheticLambda7 implements ImageDecoder.OnHeaderDecodedListener {
    public final int f$0;
    public final int f$1;

    public StillWallpaperService$MediaEngine$$ExternalSyntheticLambda7(int width, int height) {
        this.f$0 = width;
        this.f$1 = height;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        StillWallpaperService.MediaEngine._lambda$loadImage$1(this.f$0, this.f$1, imageDecoder, imageInfo, source);
    }
}
