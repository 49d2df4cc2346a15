package emailapp.ui2;

/**
 * The one image loader, handed to Settings.loadImage.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        // Made on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
}
