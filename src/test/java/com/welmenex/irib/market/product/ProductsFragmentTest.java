/*
 * Runs ProductsListActivity, whose container holds a ProductsFragment, and checks the product
 * grid's paging, sorting, empty state, retry and card clicks. show() builds the activity from an
 * intent and keeps its list. awaitCount() waits for an exact item count, then idles the main
 * looper so the rows are bound. Tests start from a plain intent, a deep link or a search intent.
 * The default list loads 24 items first and 4 more on the second page.
 */
package com.welmenex.irib.market.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.mobiletv.Saramad.R;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The product grid, as ProductsListActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

    /**
     * Both fields are replaced by each show(). The list must also be looked up again whenever the
     * fragment changes.
     */
    private ProductsListActivity activity;
    private RecyclerView list;

    private void show(Intent intent) {
        activity = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.base_list);
    }

    private void awaitCount(int count) {
        // Waits for an exact count, not a minimum, so a page still loading does not end the wait
        // early.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scrollToEnd() {
        // Scrolling to the last row is what makes the fragment fetch the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String name(int position) {
        // Needs the row to be attached; a position with no holder throws here.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void scrollingToTheEndAppendsPagesUntilAShortOne() {
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class));
        awaitCount(24);
        assertEquals("The Long Road", name(0));
        ProductsFragment fragment = (ProductsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // A full first page of 24 leaves room for more.
        assertTrue(fragment.canLoadMore());
        scrollToEnd();
        // The second page brings 4 items, fewer than 24, so canLoadMore turns false.
        awaitCount(28);
        assertFalse(fragment.canLoadMore());
        scrollToEnd();
        // Scrolling to the end again starts no fetch: the progress view stays gone and the count
        // stays at 28.
        assertEquals(View.GONE, view(R.id.list_progress).getVisibility());
        assertEquals(28, list.getAdapter().getItemCount());
        assertEquals("Drawing Fun", name(27));
    }

    @Test
    public void sortButtonsReloadInTheirOrderWhereSortable() {
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class));
        awaitCount(24);
        assertEquals(View.VISIBLE, view(R.id.list_sort_menu).getVisibility());
        view(R.id.list_sort_by_name).performClick();
        // Sorting by name reloads the same 24 items in a new order, so the wait also checks the
        // first name.
        Await.until(() -> list.getAdapter().getItemCount() == 24 && "Bedtime Tales".equals(firstName()));

        // A link with cat=module:free lists 11 products, and there the sort menu is hidden.
        show(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-app.example/products/?cat=module:free")));
        awaitCount(11);
        assertEquals(View.GONE, view(R.id.list_sort_menu).getVisibility());
    }

    private String firstName() {
        // Idles first so the reordered rows are bound before the name is read.
        shadowOf(Looper.getMainLooper()).idle();
        return name(0);
    }

    @Test
    public void emptyAnswerShowsTheEmptyInfoWithoutSortMenu() {
        // A query that matches nothing returns an empty list.
        show(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ProductsListActivity.class)
                .putExtra(SearchManager.QUERY, "zzzz"));
        Await.until(() -> view(R.id.list_empty_info).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.list_sort_menu).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void retryAfterAFailedPageFetchesThatPage() throws Exception {
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class));
        awaitCount(24);
        ProductsFragment fragment = (ProductsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // the next page fails: no server is trusted while it is fetched
        SSLSocketFactory working = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNobody = SSLContext.getInstance("TLS");
        // With an empty TrustManager array, HTTPS connections made through the default factory
        // fail their handshake.
        trustsNobody.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNobody.getSocketFactory());
        try {
            // Only the next page is requested under the failing factory; the 24 rows already
            // loaded stay.
            fragment.loadNextPage();
            Await.until(() -> view(R.id.connection_error_retry_btn) != null);
        } finally {
            // The default factory is process-wide, so it is put back here even if the wait fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(working);
        }
        assertEquals(24, list.getAdapter().getItemCount());
        view(R.id.connection_error_retry_btn).performClick();
        // With the working factory back, retry fetches the failed page and the count goes from 24
        // to 28.
        awaitCount(28);
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("connErrorFragment"));
    }

    @Test
    public void aFragmentWithoutArgumentsListsEveryProduct() {
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class));
        // A ProductsFragment with no arguments replaces the activity's own, so the list is looked
        // up again in the new view.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new ProductsFragment()).commitNow();
        list = activity.findViewById(R.id.base_list);
        awaitCount(24);
        // It loads the same first page as the default activity.
        assertEquals("The Long Road", name(0));
    }

    @Test
    public void cardOpensItsProduct() {
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class));
        awaitCount(24);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001, intent.getIntExtra("productID", 0));
        assertEquals("The Long Road", intent.getStringExtra("productName"));
        // The thumbnail URL is built from the product id, the same form
        // ProductActivityTest.open(int) sends.
        assertEquals("http://dl.media-app.example/app/products/1001.png", intent.getStringExtra("productThumbImage"));
    }
}
