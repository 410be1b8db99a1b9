/*
 * Dims the window with the mask colour and outlines the target with a white ring in onDraw; with a
 * key set, it stores a shown flag so that a later show returns false. The ring is only a stroke
 * over the mask, whereas the library clears the target's shape out of the mask so that the target
 * shows through.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the MaterialShowcaseView library, which no registry serves: a plain overlay
 * that dims the window, rings the target view, shows a text and a dismiss button, and is shown
 * only once per key.
 */
public class MaterialShowcaseView extends FrameLayout implements View.OnClickListener {

    static final String PREFS = "material_showcaseview_prefs";

    private final TextView contentView;
    private final Button dismissButton;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private String key;
    private boolean rectangle;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        setClickable(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6);
        ringPaint.setColor(Color.WHITE);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setGravity(Gravity.CENTER);
        dismissButton = new Button(activity);
        dismissButton.setOnClickListener(this);
        box.addView(contentView);
        box.addView(dismissButton);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setMaskColour(int colour) {
        setBackgroundColor(colour);
    }

    public void setTarget(View target) {
        this.target = target;
    }

    public void setContentText(CharSequence text) {
        contentView.setText(text);
    }

    public void setDismissText(CharSequence text) {
        dismissButton.setText(text);
    }

    public void singleUse(String key) {
        this.key = key;
    }

    public void setShapeRectangle(boolean rectangle) {
        this.rectangle = rectangle;
    }

    /**
     * Adds the overlay over the activity's window, unless its key was shown before.
     *
     * @return whether the overlay was shown
     */
    public boolean show(Activity activity) {
        if (key != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
            if (prefs.getBoolean("shown_" + key, false)) {
                return false;
            }
            prefs.edit().putBoolean("shown_" + key, true).apply();
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null || !target.isShown()) {
            return;
        }
        Rect bounds = new Rect();
        target.getGlobalVisibleRect(bounds);
        int[] self = new int[2];
        getLocationOnScreen(self);
        bounds.offset(-self[0], -self[1]);
        if (rectangle) {
            canvas.drawRect(bounds, ringPaint);
        } else {
            float radius = Math.max(bounds.width(), bounds.height()) / 2f + 8;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, ringPaint);
        }
    }

    @Override
    public void onClick(View v) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
