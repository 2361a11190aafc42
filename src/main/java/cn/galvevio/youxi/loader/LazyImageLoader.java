/*
 * Holds one ImageManager, so its bitmap cache lives as long as this loader does.
 */
package cn.galvevio.youxi.loader;

public class LazyImageLoader {
    private final ImageManager mImageManager = new ImageManager();

    public ImageManager getImageManager() {
        return mImageManager;
    }
}
