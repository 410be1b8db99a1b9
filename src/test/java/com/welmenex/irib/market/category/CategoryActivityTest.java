/*
 * Opens CategoryActivity from an ACTION_VIEW deep link for category 1 and checks what it loads and
 * starts. The test waits until both the title and the product list have arrived. It then clicks
 * the share and search menu items in turn, reading each started intent from the activity's shadow.
 */
package com.welmenex.irib.market.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.welmenex.irib.Await;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    @Test
    public void deepLinkLoadsTheCategoryWithItsProductsToShareAndSearch() {
        // The category id comes from the link's "id" query parameter; no extras are given.
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-app.example/cat/?id=1"))).setup().get();
        RecyclerView list = activity.findViewById(R.id.base_list);
        // The title and the list arrive asynchronously, so the wait needs both before anything is
        // read.
        Await.until(() -> "Films".equals(String.valueOf(activity.getSupportActionBar().getTitle()))
                && list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals("Example Media", activity.getSupportActionBar().getSubtitle());
        assertEquals(7, list.getAdapter().getItemCount());

        // The share text starts with the category name and ends with the same link that opened
        // this screen.
        shadowOf(activity).clickMenuItem(R.id.action_share_category);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Android's chooser wraps the real share intent under EXTRA_INTENT, so the text is read
        // from that inner intent.
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text is the failure message, so a mismatch shows the whole string.
        assertTrue(text, text.startsWith("Look at the category Films") && text.endsWith("http://media-app.example/cat/?id=1"));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), search.getComponent().getClassName());
        // Search hands over to ProductsListActivity with the search field opened, the category
        // name as caption and category "1" in its ProductsParams.
        assertTrue(search.getBooleanExtra("expandSearch", false));
        assertEquals("Films", search.getStringExtra("caption"));
        assertEquals("1", ((ProductsParams) search.getParcelableExtra("productsParams")).category);
    }
}
