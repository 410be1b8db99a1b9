/*
 * Builds one floating window's view: a wrapper frame holding a body frame that the FloatingWindow
 * animates and fills, with the decoration layout inflated into it when the flags ask for one. Drag
 * listeners change the window's LayoutParams, limit clamps them to the minimum size, the screen
 * and the first aspect ratio as the flags say, and updateWindow pushes them to the WindowManager.
 * Size changes are reported to the window after layout.
 */
package com.welmenex.irib.floating.window.view;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.floating.window.FloatingWindow;
import com.welmenex.irib.floating.window.constants.WindowFlags;
import com.welmenex.mobiletv.Saramad.R;

/**
 * The view of one floating window: the decorations its flags ask for around a body that the
 * FloatingWindow fills. Dragging the title bar (or the body) moves it, dragging the corner
 * resizes it.
 */
public class FloatingWindowView extends FrameLayout {

    final FloatingWindow window;
    final int id;
    final int flags;
    /**
     * Height over width of the layout as the window asked for it, taken before limit; resizes keep
     * this ratio.
     */
    final float aspectRatio;

    public FloatingWindowView(FloatingWindow window, int id) {
        super(new ContextThemeWrapper(window, window.getThemeRes()));
        this.window = window;
        this.id = id;
        this.flags = window.getWindowFlags();
        WindowManager.LayoutParams params = window.createLayoutParams(id);
        aspectRatio = (float) params.height / params.width;
        // Applied before the view is added, so the first layout already meets the limits.
        limit(params);
        setLayoutParams(params);
        // One frame holds the rest, so that it can be animated inside the window
        FrameLayout body = new FrameLayout(getContext());
        addView(body);
        if ((flags & WindowFlags.FLAG_DECORATION_SYSTEM) != 0) {
            LayoutInflater.from(getContext()).inflate(R.layout.floating_window, body, true);
            ((ImageView) findViewById(R.id.floating_window_icon)).setImageResource(window.getIconRes());
            ((TextView) findViewById(R.id.title)).setText(window.getWindowTitleFor(id));
            findViewById(R.id.floating_window_hide).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatingWindowView.this.window.hide(FloatingWindowView.this.id);
                }
            });
            findViewById(R.id.floating_window_close).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatingWindowView.this.window.close(FloatingWindowView.this.id);
                }
            });
            findViewById(R.id.floating_window_titlebar).setOnTouchListener(new Drag(false));
            findViewById(R.id.floating_window_corner).setOnTouchListener(new Drag(true));
            // Content goes into the body inside the decoration layout, not into the outer frame.
            body = (FrameLayout) findViewById(R.id.floating_window_body);
        }
        if ((flags & WindowFlags.FLAG_BODY_MOVE_ENABLE) != 0) {
            body.setOnTouchListener(new Drag(false));
        }
        window.onCreateContent(body);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touched window is the focused one: it is lit while touched unless the flag turns that off
        if ((flags & WindowFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE) == 0) {
            int action = event.getActionMasked();
            // Every event except up and cancel keeps the overlay on, so it shows from the touch
            // down until the finger lifts.
            boolean touched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            setForeground(touched ? new ColorDrawable(0x30ffffff) : null);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Told after this layout pass, so that the window can lay out its content again
        post(new Runnable() {
            @Override
            public void run() {
                window.onSizeChanged(id);
            }
        });
    }

    private void limit(WindowManager.LayoutParams params) {
        int minSize = getResources().getDimensionPixelSize(R.dimen.floating_window_min_size);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        boolean edges = (flags & WindowFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0;
        // The minimum size wins over the screen: the width is capped to the screen only with edge
        // limits, then raised to the minimum.
        params.width = Math.max(minSize, edges ? Math.min(params.width, screen.widthPixels) : params.width);
        params.height = Math.max(minSize, edges ? Math.min(params.height, screen.heightPixels) : params.height);
        if ((flags & WindowFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE) != 0) {
            // The side held back most sets the other
            params.width = Math.min(params.width, (int) (params.height / aspectRatio));
            params.height = (int) (params.width * aspectRatio);
        }
        if (edges) {
            // With edge limits, the position is clamped so the window lies fully on screen, e.g. x
            // 900 with width 400 on a 1080 wide screen becomes 680.
            params.x = Math.max(0, Math.min(params.x, screen.widthPixels - params.width));
            params.y = Math.max(0, Math.min(params.y, screen.heightPixels - params.height));
        }
    }

    /**
     * Moves the window, or resizes it when dragging its corner, by the finger's movement.
     */
    private final class Drag implements OnTouchListener {
        final boolean resize;
        float lastX;
        float lastY;

        Drag(boolean resize) {
            this.resize = resize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only moves change the layout; the down event just records the start point below.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                if (resize) {
                    params.width += dx;
                    // With the ratio flag, the height follows the width and the vertical drag is
                    // ignored.
                    params.height = (flags & WindowFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE) != 0
                            ? (int) (params.width * aspectRatio) : params.height + dy;
                } else {
                    params.x += dx;
                    params.y += dy;
                }
                // Each step is clamped as the flags ask before it is shown.
                limit(params);
                window.updateWindow(FloatingWindowView.this);
            }
            // Stored on every event, so the next move is measured from the last one in raw screen
            // coordinates.
            lastX = event.getRawX();
            lastY = event.getRawY();
            // Consuming the down event is what makes the view receive the moves that follow.
            return true;
        }
    }
}
