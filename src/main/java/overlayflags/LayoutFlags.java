package overlayflags;

/**
 * Bit flags a floating window asks for in getFlags; they combine with |.
 */
public final class LayoutFlags
{
    /** A title bar with icon, title, drop-down menu, hide and close buttons. */
    public static final int DECORATION = 1;
    /** Dragging the title bar moves the window. */
    public static final int MOVABLE = 1 << 1;
    /** The window is kept within the screen while it moves or grows. */
    public static final int EDGE_LIMITS = 1 << 2;
    /** Dragging the corner handle resizes the window, down to its minimum size. */
    public static final int RESIZABLE = 1 << 3;
    /** Resizing keeps the width to height ratio the window had when the drag began. */
    public static final int KEEP_ASPECT_RATIO = 1 << 4;
    /** A touch brings the window in front of the other floating windows. */
    public static final int BRING_TO_FRONT = 1 << 5;
    /** The hide button removes the window and leaves a notification that restores it. */
    public static final int HIDEABLE = 1 << 6;

    private LayoutFlags( )
    {
    }
}
