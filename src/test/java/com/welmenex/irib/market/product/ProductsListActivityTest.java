/*
 * Drives ProductsListActivity under Robolectric with a plain caption intent, a search intent and a
 * deep link, and checks the title, the search field and the rows shown. Each test calls show,
 * which builds the screen and stores it in the activity field, then listOf, which waits for the
 * expected row count and lays the list out. name then reads a row's title from the laid-out list,
 * so listOf must run before name.
 */
package com.welmenex.irib.market.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductsListActivityTest {

    private ProductsListActivity activity;

    /**
     * Each call replaces the activity field, and listOf always reads that field, so a second show
     * in one test moves every later lookup to the new screen.
     */
    private RecyclerView show(Intent intent, int count) {
        activity = Robolectric.buildActivity(ProductsListActivity.class, intent).setup().get();
        return listOf(count);
    }

    private RecyclerView listOf(int count) {
        // The view is looked up again on each check because rows arrive after setup returns. The
        // wait ends only at the exact count, so a list that passes the expected number never
        // matches.
        Await.until(() -> ((RecyclerView) activity.findViewById(R.id.base_list)).getAdapter().getItemCount() == count);
        RecyclerView list = activity.findViewById(R.id.base_list);
        // A RecyclerView binds holders only in a layout pass. This exact 480 by 800 pass binds the
        // rows that fit, so findViewHolderForAdapterPosition can return them instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Works only for positions bound by the pass in listOf; an unbound position gives a null
     * holder and the call throws.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void captionTitlesTheListAndTheExpandedSearchFindsInIt() {
        // Category "1", the caption and the expandSearch flag together are expected to give seven
        // rows, a titled bar and a search field already open.
        ProductsParams params = new ProductsParams();
        params.category = "1";
        show(new Intent(RuntimeEnvironment.getApplication(), ProductsListActivity.class).putExtra("caption", "Films")
                .putExtra("productsParams", params).putExtra("expandSearch", true), 7);
        assertEquals("Films", activity.getTitle().toString());

        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        assertTrue(item.isActionViewExpanded());
        SearchView search = (SearchView) item.getActionView();
        assertEquals("Search in Films", search.getQueryHint().toString());
        // Submitting the query is expected to narrow the seven rows to one. listOf(1) waits for
        // that count and lays the list out again before the row is read.
        search.setQuery("road", true);
        assertEquals("The Long Road", name(listOf(1), 0));
    }

    @Test
    public void searchIntentAndDeepLinkSetTheFilters() {
        // The query is all upper case, yet the expected row has a mixed-case title.
        RecyclerView found = show(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ProductsListActivity.class)
                .putExtra(SearchManager.QUERY, "HARBOUR"), 2);
        assertEquals("Quiet Harbour", name(found, 0));

        // With cat=2 and sort=name, four rows are expected, and rows 0 and 3 are checked against
        // the first and last titles in name order.
        RecyclerView series = show(new Intent(Intent.ACTION_VIEW, Uri.parse("http://media-app.example/products/?cat=2&sort=name")), 4);
        assertEquals("Grandpa's Garden", name(series, 0));
        assertEquals("The Case Files", name(series, 3));
    }
}
