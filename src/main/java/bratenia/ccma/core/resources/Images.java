package bratenia.ccma.core.resources;

import javafx.scene.image.Image;

/**
 * Loads images from the class path, e.g. "/graphics/icons/common/24x24/help.png".
 */
public final class Images
{
    private Images()
    {
    }

    public static Image load(String resourcePath)
    {
        // The path is read from the class path root. A missing resource makes getResource return
        // null, and this then throws NullPointerException.
        return new Image(Images.class.getResource(resourcePath).toExternalForm());
    }
}
