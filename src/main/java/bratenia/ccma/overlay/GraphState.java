package bratenia.ccma.overlay;

import bratenia.ccma.core.workspace.base.ViewState;
import bratenia.ccma.core.workspace.overlay.display.OverlayView;
import bratenia.utils.StringUtils;
import bratenia.utils.threads.BackgroundRunner;

import com.google.common.base.Preconditions;

/**
 * The collection of objects that define state specific
 * to graph documents: the overlays, the overlay view,
 * stacking and automatic coloring.
 */
public abstract class GraphState extends ViewState
{
    /**
     * The state changes that listeners are told about.
     */
    public enum StateChange {
	        /** The stack slider was shown or hidden. */
	        SHOW_STACK_SLIDER,
	
	        /** Automatic coloring was turned on or off. */
	        AUTO_COLOR
    }// enum StateChange
    
    /**
     * A sentinel object that does nothing.
     */
    public static final Object SENTINEL = new Object();

	/**
	 * Create a new graph state.
	 * @param isStack stacked or not?
	 * @param defaultTitle the title for the view provided
	 */
    public GraphState (final boolean isStack, final String defaultTitle) 
    {
      
        // The title must not be empty; it is also used as the key for the saved overlay color.
        super();
        Preconditions.checkArgument(!StringUtils.isEmpty(defaultTitle));
        stacked   = isStack;
        title     = defaultTitle;
    	overlays  = new OverlayStore();
    	overlayView 	  = new OverlayView(overlays);
    }// constructor

    /**
     * Indicate that the graph state is going away.
     */
    @Override
    public void dispose() {
    	// Clearing the store removes its listeners too, so disposal sends no later notifications.
    	overlays.clear();
		super.dispose();
	}// dispose

	@Override
	public void reset() {
		super.reset();
		// Overlay removal must happen on the FX thread, so reset waits for it there.
		BackgroundRunner.runAndWait(() -> getOverlays().removeAll());
	}


	/**
	 * If this is a stack or a multi-overlay view. This is used
     * to determine whether the overlays can be treated as a set of
     * lines or something else.
	 * @return <code>true</code> for a stack, <code>false</code> for some other multioverlay view.
	 */
    public final boolean isStacked() {return stacked;}

    /**
     * Get the title for this view.
     * @return the title
     */
    protected final String getTitle() { return title; }

    /**
     * Getter
     * @return a flag indicating whether the stack slider is shown or not
     */
    public boolean isStackSliderShown() {
    	return stackSliderShown;
    }

    /**
     * Setter
     * Set the show flag for the stack slider and notify listeners as relevant.
     * @see #isStackSliderShown()
     * @param stackSliderToShow the show flag
     */
    public void setStackSliderShown(final boolean stackSliderToShow) {
    	// The flag is read and changed only on the FX thread; listeners hear about it only when
    	// the value really changes.
    	BackgroundRunner.runAndWait(() -> {
             if (stackSliderShown != stackSliderToShow)
             {
                 stackSliderShown = stackSliderToShow;
                 fireChange(StateChange.SHOW_STACK_SLIDER);
             }
         });
    }// setStackSliderShown



    //------------------------------------------------------------------------
    // Convenience Accessors
    //
    /**
     * Find out whether automatic coloring is on.
     * @return <code>true</code> if automatic coloring is on
     */
    public boolean isAutoColor() {
    	return autoColor;
    }// isAutoColor

    /**
     * Set a change in the state of the color manager.
     * Set automatic coloring on or off. If the flag is the 
     * same as the current state, the state is unmodified.
     * @param automaticColorFlag the flag indicating on or off (true means on)
     */
    public void setAutoColor(final boolean automaticColorFlag) {

        // Setting the same value again fires no change, so calling this repeatedly costs nothing.
        BackgroundRunner.runAndWait(() -> {
            if (automaticColorFlag != autoColor) {
                autoColor = automaticColorFlag;
                fireChange(StateChange.AUTO_COLOR);
            }
        });
	}// setAutoColor


    /**
     * Return the overlay store of this graph state.
     * 
     * @return the overlay store
     */
    public final OverlayStore getOverlays() {
		assert overlays != null;
		return overlays;
	}// getOverlays
	
	/**
	 * Return the current overlay view. 
	 * 
	 * @return the overlay view
	 */
	public final OverlayView getOverlayView() {
		assert overlayView != null;
		return overlayView;
	}// getOverlayView


    /**
     * The flag indicating we're dealing with a stack.
     */
    private final boolean stacked;

    /** The title for this view */
    private final String      title;
    /**
     * Is the stack slider shown?
     */
    private boolean stackSliderShown = false;

    /**
     * Are we in automatic coloring mode?
     */
    private boolean autoColor = false;

    /**
     * The overlay storage in this viewer.
     */
    private final OverlayStore overlays;
    
    /**
     * The overlay view, which holds the overlay scale.
     */
    private final OverlayView overlayView; 
}// GraphState
