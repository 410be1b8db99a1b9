/*
 * Robolectric tests of two AppUtils helpers. One checks that digits are localised under the
 * Persian locale. The other checks that setTextOrHideParent hides a view's parent for empty text
 * and shows it again for non-empty text.
 */
package com.welmenex.irib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "fa")
    public void persianDigitsInTheTextStayAndAsciiDigitsBecomePersian() {
        // Under the "fa" qualifier the expected text keeps the input's first two characters and
        // the space, and replaces the ASCII "42" with localised digits.
        assertEquals("\u06f1\u06f3 \u06f4\u06f2", AppUtils.localizeDigits(context, "\u06f1\u06f3 42"));
    }

    @Test
    public void aTextAfterAnEmptyOneShowsItsParentAgain() {
        LinearLayout parent = new LinearLayout(context);
        TextView text = new TextView(context);
        // The id is what setTextOrHideParent uses to find the text inside the parent.
        text.setId(1);
        parent.addView(text);
        AppUtils.setTextOrHideParent(parent, 1, "");
        assertEquals(View.GONE, parent.getVisibility());
        // The second call must bring back both the parent and the text, not only set the text.
        AppUtils.setTextOrHideParent(parent, 1, "94.5 MHz");
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertEquals(View.VISIBLE, text.getVisibility());
    }
}
