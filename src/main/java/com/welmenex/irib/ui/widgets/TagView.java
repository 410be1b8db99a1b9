/*
 * Builds one spannable line: the title coloured by a ForegroundColorSpan, then for each TagItem
 * the separator and the tag's title under a ClickableSpan. Each span paints its text in the item's
 * colour and reports clicks to tagClickListener with the view id, tag and title.
 * LinkMovementMethod is what routes touches on the text to those spans.
 */
package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * One line of text: a title followed by tags, each tag in its own colour and clickable.
 */
public class TagView extends TextView {

    /**
     * Must be set before a tag is tapped, because each span's onClick calls it directly.
     */
    public OnTagClickListener tagClickListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the title, then the tags, with the separator before each tag.
     */
    public void setTags(List<TagItem> tags, String separator, String title, int titleColor) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        // EXCLUSIVE_EXCLUSIVE keeps text appended later, the separators and tags, out of the
        // title's colour.
        text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (final TagItem item : tags) {
            text.append(separator);
            // The start is taken after the separator, so only the tag's title is clickable. With
            // title "News" and separator " | ", the first tag starts at 7.
            int start = text.length();
            text.append(item.title);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The widget id lets one listener serve several TagViews.
                    tagClickListener.onTagClick(widget.getId(), item.tag, item.title);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // Super is not called, so ClickableSpan's default link colour and underline
                    // are not applied; only the item's colour is.
                    paint.setColor(item.color);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // Without this movement method the clickable spans never receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * title is the shown text, tag is the value handed back on click, and color paints the tag.
     */
    public static final class TagItem {
        final String title;
        final String tag;
        final int color;

        public TagItem(String title, String tag, int color) {
            this.title = title;
            this.tag = tag;
            this.color = color;
        }
    }

    public interface OnTagClickListener {
        void onTagClick(int viewId, String tag, String title);
    }
}
