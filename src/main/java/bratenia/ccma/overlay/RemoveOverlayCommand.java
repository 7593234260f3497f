package bratenia.ccma.overlay;

import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

/**
 * Command to remove an overlay. If an overlay was given, that overlay is removed. If not, all
 * the overlays are removed.
 */
public final class RemoveOverlayCommand extends OverlayCommand
{
    /**
     * The ID of the overlay to remove. If this is <code>null</code>, we'll remove everything.
     */
    private final OverlayId overlay;
    
    /**
     * Is the command running already, somewhere?
     */
    private static boolean running = false;
    
    /**
     * Read once when the command is created, not when it runs, so a command created during another
     * removal skips itself.
     */
    final boolean alreadyRunning = running;
    
    
    //------------------------------------------------------------------------
    // Constructors
    //
    /**
     * Overload that removes all the overlays of the given context.
     * @param context the view to modify
     */
    public RemoveOverlayCommand (final ViewContext context) 
    {     
    	this(context,null);
    }// constructor

    /**
     * Constructor.
     * @param context to act on
     * @param overlayToRemove the overlay ID to remove, or <code>null</code> to remove all of them
     */
    public RemoveOverlayCommand (final ViewContext context, final OverlayId overlayToRemove) 
    {     
    	super(context);
    	overlay = overlayToRemove;
    }// constructor

    @Override
    public void run() {
    	
    	super.run();
    	
    	if (alreadyRunning) {
    		Logger.log("-- Skipping remove overlay (command already running)");
    		setAborted(true);
    	}
    	// Remove the overlay.
    	else {
    		try {
    		    // The finally block always clears this static flag, so one failed removal does not
    		    // block later ones.
    		    running = true;
    		    removeOverlay();
    		} 
    		finally {
    			running = false;
            }
    	}
    }
    
    /**
     * Do the actual removal.
     */
    private void removeOverlay()
    {
        BackgroundRunner.checkFxThread(false);
        final boolean removeAll = overlay == null;
        saveState();
        setBusy(true);
        try
        {
            // Checking and removing happen in one FX-thread task, so the overlay cannot disappear
            // between the check and the removal.
            BackgroundRunner.runAndWait(() -> {
                final OverlayStore store = getContext().getGraphState().getOverlays();
                if (removeAll)
                {
                	Logger.log("-- Removed " + store.size() + " overlays");
                    store.removeAll();
                }
                else if (store.containsOverlay(overlay))
                {
                	Logger.log("-- Removed overlay: " + store.getName(overlay));
                    store.removeOverlay(overlay);
                }
                else {
            		Logger.log("-- Skipping remove overlay (already removed)");
            		setAborted(true);                	
                }
            });
        }
        finally
        {
            restoreState();
            setBusy(false);
        }
    }// removeOverlay
    

}
