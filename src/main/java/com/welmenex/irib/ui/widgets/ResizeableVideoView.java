package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that, once resize(width, height) is called, takes that size instead of the one the
 * video's aspect ratio gives it.
 */
public class ResizeableVideoView extends VideoView {

    private int width;
    private int height;

    public ResizeableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // The surface is fixed to the same size, so the video is drawn at that size.
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until resize has been given two positive sizes, the view measures itself as a plain
        // VideoView.
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
