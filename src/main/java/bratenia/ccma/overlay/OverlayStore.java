package bratenia.ccma.overlay;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.utils.StringUtils;
import bratenia.utils.threads.BackgroundRunner;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The actual storage of overlaid spectra along with their names
 * and paths. Listeners are told when overlays are added or removed.
 */
public class OverlayStore implements Iterable<OverlayId> {

	/**
	 * All three maps always hold the same keys; every add and remove updates them together.
	 */
	private final Map<OverlayId,String>     names   = Maps.newHashMap();
	private final Map<OverlayId,Spectrum>   spectra = Maps.newHashMap();
	private final Map<OverlayId,Path> paths   = Maps.newHashMap();
	private final Set<OverlayListener> listeners = Sets.newHashSet();
	/**
	 * IDs always increase and are never reused, even after removals.
	 */
	private       int                       nextId  = 0;

	/**
	 * Constructor.
	 */
	public OverlayStore() {
		assert spectra != null;
	}// constructor
	
	/**
	 * Clear out the data in this store.
	 */
	public void clear() {
		removeAll();
		assert spectra.isEmpty() && names.isEmpty();
		// Listeners are dropped only after removeAll, so they still hear every removal.
		listeners.clear();
	}//clear

	/**
	 * Create, store and return an overlay given the associated overlay file.
	 * @param name    the textual name of the spectrum add, nonnull
	 * @param spectrum the spectrum hidden away in the overlay file, nonnull
	 * @param path the path for the overlay, nonnull
	 * @return the new overlay ID now associated with the spectrum
	 */
	public final OverlayId addOverlay(final String name, final Spectrum spectrum, final Path path) {
		// Must run on the FX thread, because listeners are notified right away.
		BackgroundRunner.checkFxThread(true);
		Preconditions.checkArgument(!StringUtils.isEmpty(name));
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(spectrum);
		final OverlayId id = new OverlayId(nextId++);
		// Given the increasing counter this cannot happen; it guards against mixing up IDs.
		if (containsOverlay(id)) {throw new IllegalStateException("something is horribly wrong");}
		spectra.put(id,spectrum);
		names.put(id,name);
		paths.put(id,path);
		assert names.size() == spectra.size() && names.size() == paths.size();
		notifyAdded(id,name,spectrum,path);
		return id;
	}// addOverlay
	
	/**
	 * Remove an overlay from the overlay storage. If the overlay 
	 * can't be found the method will execute silently.
	 * @param theOverlayId
	 */
	public final void removeOverlay(final OverlayId theOverlayId) {
		// Null or unknown IDs are ignored, so removing the same overlay twice does no harm.
		if (theOverlayId == null || !containsOverlay(theOverlayId)) {return;}
		spectra.remove(theOverlayId);
		names.remove(theOverlayId);
		paths.remove(theOverlayId);
		notifyRemoved(theOverlayId);
	}// removeOverlay
	
	/**
	 * Remove all overlays from this store...
	 */
	public final void removeAll() {
		// Loops over a sorted copy of the IDs, so removing entries does not change the set being
		// iterated, and removal happens in ID order.
		for (final OverlayId id: getSortedIds()) {
			removeOverlay(id);
		}
	}// removeAll
	
	//----------------------------------------------------------------------------
	//	Convenience Accessors
	/**
	 * Get a flag indicating that this overlayStore contains
	 * a spectrum that is identified by the provided id.
	 * @param theOverlayId
	 * @return true if we found a spectrum identified by the 
	 * supplied id, else false 
	 */
	public final boolean containsOverlay(final OverlayId theOverlayId) {

		boolean result = false;
		if (theOverlayId != null) {
			assert spectra.containsKey(theOverlayId) == names.containsKey(theOverlayId);
			assert spectra.containsKey(theOverlayId) == paths.containsKey(theOverlayId);
			result = spectra.containsKey(theOverlayId);
		}
		return result;
	}// containsOverlay
	
	/**
	 * Retrieve the current count of overlays.
	 * @return int indicating the number of overlays stored in this store.
	 */
	public final int size() {
		assert spectra.size() == names.size();
		assert names .size() == paths.size();
		return spectra.size();
	}// size

	/**
	 * Return a sorted set (with each overlay id representing a unique
	 * overlay spectrum) of overlays.
	 * @return SortedSet of overlays
	 */
	public final SortedSet<OverlayId> getSortedIds() {
		assert spectra.size() == names.size();
		return new TreeSet<>(spectra.keySet());
	}// getSortedIds

	/**
	 * Return the name of the provided overlay.
	 * @param theOverlayId an ID held by this store
	 * @return String name
	 */
	public final String getName(final OverlayId theOverlayId) {
		Preconditions.checkArgument(theOverlayId != null && names.containsKey(theOverlayId));
		return names.get(theOverlayId);
	}// getName
	
	/**
	 * Return a spectrum identified by the provided <code>Id</code>.
	 * @param theOverlayId an ID held by this store
	 * @return the spectrum
	 */
	public final Spectrum getSpectrum(final OverlayId theOverlayId) {
		Preconditions.checkArgument(theOverlayId != null && spectra.containsKey(theOverlayId));
		return spectra.get(theOverlayId);
	}// getSpectrum

	/**
	 * Return the path for the given ID.
	 * @param theOverlayId the ID, held by this store
	 * @return the path to the spectrum file
	 */
	public final Path getPath(final OverlayId theOverlayId) {
		Preconditions.checkArgument(theOverlayId != null && paths.containsKey(theOverlayId));
		return paths.get(theOverlayId);
	}// getPath
	
	//----------------------------------------------------------------------------
	//	Listeners
	public final void addListener(final OverlayListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}// addListener
	
	public final void removeListener(final OverlayListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}// removeListener
	
	private void notifyAdded(final OverlayId theOverlayId, final String name, final Spectrum spectrum, final Path path) {
		BackgroundRunner.checkFxThread(true);
		assert !StringUtils.isEmpty(name) && spectrum != null && containsOverlay(theOverlayId);
        for (final OverlayListener listener: listeners)
        {
            listener.overlayAdded(theOverlayId,name,spectrum,path);
        }
	}// notifyAdded
	
	private void notifyRemoved(final OverlayId theOverlayId) {
		BackgroundRunner.checkFxThread(true);
		assert !containsOverlay(theOverlayId);
        for (final OverlayListener listener: listeners)
        {
            listener.overlayRemoved(theOverlayId);
        }
	}// notifyRemoved
	
	@Override
	public Iterator<OverlayId> iterator ()
	{
		// Iterates the live key set, so the store must not change during iteration.
		return names.keySet().iterator();
	}


}
