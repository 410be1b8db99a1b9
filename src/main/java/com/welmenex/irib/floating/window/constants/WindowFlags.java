package com.welmenex.irib.floating.window.constants;

/**
 * Flags a FloatingWindow returns from getWindowFlags(), read by FloatingWindowView.
 */
public final class WindowFlags {

    /** A title bar (icon, title, hide and close buttons) that moves the window, and a resize corner. */
    public static final int FLAG_DECORATION_SYSTEM = 1;
    /** Dragging the content moves the window too. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    /** Moving and resizing keep the window inside the screen. */
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;
    /** Resizing keeps the window's first width to height ratio. */
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 3;
    /** No highlight over the window while it is touched. */
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 4;

    /**
     * Not instantiable; the flags are single bits combined with |, e.g. decoration plus body move
     * is 3.
     */
    private WindowFlags() {
    }
}
