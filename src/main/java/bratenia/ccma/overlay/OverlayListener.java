/*
 * Callbacks a view registers with the overlay store to hear of overlays coming or going.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;

import java.nio.file.Path;

public interface OverlayListener
{
    void overlayAdded(OverlayId id, String name, Spectrum spectrum, Path path);

    void overlayRemoved(OverlayId id);
}
