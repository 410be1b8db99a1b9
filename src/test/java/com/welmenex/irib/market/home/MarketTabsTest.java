/*
 * Opens the market sections of MainActivity and walks through their tabs: home, categories,
 * products and providers. open() starts a section as its tile does and picks up the pager. tab()
 * switches to a page, finds its fragment through the container fragment's child manager, and waits
 * until the page's RecyclerView has rows and a layout. row() and text() read view holders, and
 * next() takes the intent a click started. Holders only exist after lay(), so a list whose rows
 * change must be laid out again before row() is used on it.
 */
package com.welmenex.irib.market.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.MainActivity;
import com.welmenex.irib.market.category.CategoryActivity;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.product.ProductsFragment;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketTabsTest {

    /**
     * JUnit builds a new instance per test method, so each test sets up its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Set by open(); one test reassigns it to the pager of a MarketTabsFragment it builds itself.
     */
    private ViewPager pager;

    /** Opens a section as its tile does. */
    private void open(int section) {
        activity.openSection(section);
        // Idling lets the section's fragment transaction finish, so the pager exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.pager);
    }

    /** Shows a tab and returns the list of its fragment once it has items, laid out. */
    private RecyclerView tab(int position) {
        pager.setCurrentItem(position);
        // The page's fragment may be created during this idle, so page() is only called
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return list(page(position).getView());
    }

    private Fragment page(int position) {
        // The pager sits inside the fragment in R.id.container. Its pages are that fragment's
        // children and carry the FragmentPagerAdapter tag for their position.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.base_list);
        // Rows arrive asynchronously; the wait ends once the adapter is set and holds at least one
        // item.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return lay(list);
    }

    private static RecyclerView lay(RecyclerView list) {
        // The height of 2400 pixels is tall enough that the rows checked below are attached after
        // this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a position that is not laid out, which makes this line throw. Call
        // lay() again after the list changes.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private Intent next() {
        // Each call takes the intent off the shadow's queue, so two clicks need two calls.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sectionsOpenOnTheirHomeTabAndTheArgumentPicksAnother() {
        // The learning section's home page is a LearningFragment, not the HomeFragment the film
        // section uses.
        open(MainActivity.Section.LEARNING);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(0) instanceof LearningFragment);
        // The back stack is popped before the film section opens, so the container holds the new
        // section when page() looks it up.
        activity.getSupportFragmentManager().popBackStackImmediate();
        open(MainActivity.Section.FILM);
        assertEquals(HomeFragment.class, page(0).getClass());
        // Page titles follow position; position 3 is the providers tab.
        assertEquals("Providers", pager.getAdapter().getPageTitle(3));

        MarketTabsFragment market = new MarketTabsFragment();
        // The "marketInitial" argument picks the page the pager starts on: here page 2, the
        // products tab.
        Bundle args = new Bundle();
        args.putInt("marketInitial", 2);
        market.setArguments(args);
        // commitNow runs the replacement synchronously, so the new fragment's view can be read on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, market).commitNow();
        pager = market.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // instantiateItem gives the fragment for position 2, which must be a ProductsFragment.
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof ProductsFragment);
    }

    @Test
    public void homeShowsSlidesAndSectionsThatOpenTheirLinks() {
        open(MainActivity.Section.FILM);
        RecyclerView home = tab(0);
        // The home list has five rows; row 1 is the "New releases" section.
        assertEquals(5, home.getAdapter().getItemCount());
        assertEquals("New releases", text(home, 1, R.id.market_section_title));

        // The section's more button sends its link as an ACTION_VIEW intent, with the section
        // title as caption.
        row(home, 1).findViewById(R.id.market_section_more_btn).performClick();
        Intent section = next();
        assertEquals(Intent.ACTION_VIEW, section.getAction());
        assertEquals("http://media-app.example/products/?sort=newest&nocat=8", section.getDataString());
        assertEquals("New releases", section.getStringExtra("caption"));

        RecyclerView items = row(home, 1).findViewById(R.id.market_section_items);
        // The section's items are a RecyclerView of their own, which needs its own layout before
        // its holders exist.
        lay(items);
        row(items, 0).performClick();
        Intent product = next();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The first item opens ProductActivity with the product's id and name, the same extras
        // ProductActivityTest.open builds.
        assertEquals(1505, product.getIntExtra("productID", 0));
        assertEquals("Drawing Fun", product.getStringExtra("productName"));

        ViewPager slides = row(home, 0).findViewById(R.id.pager);
        assertEquals(3, slides.getAdapter().getCount());
        // Which slide sits in child 0 is not fixed. The expected link is therefore chosen by the
        // slide's background colour, with each of the three colours tied to one of the three
        // links.
        View slide = slides.getChildAt(0);
        slide.performClick();
        int color = ((ColorDrawable) slide.findViewById(R.id.slide_image).getBackground()).getColor();
        assertEquals(color == 0xff1565c0 ? "http://media-app.example/cat/?id=1"
                : color == 0xff2e7d32 ? "http://media-app.example/products/?sort=newest" : "saramad://fsub", next().getDataString());
        // Advancing the paused looper's clock by five seconds runs the pending slide change,
        // moving the pager from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, slides.getCurrentItem());
    }

    @Test
    public void learningHomeShowsTheLearningSections() {
        open(MainActivity.Section.LEARNING);
        RecyclerView home = tab(0);
        // The learning home has its own section list, with four rows instead of the film home's
        // five.
        assertEquals(4, home.getAdapter().getItemCount());
        assertEquals("Courses", text(home, 1, R.id.market_section_title));
        assertEquals("Kids", text(home, 3, R.id.market_section_title));
    }

    @Test
    public void categoriesExpandToSubcategoriesAndOpenTheirProducts() {
        open(MainActivity.Section.FILM);
        RecyclerView cats = tab(1);
        // Collapsed, the list has five rows, with the genres entry at 0 and "Films" at 1.
        assertEquals(5, cats.getAdapter().getItemCount());
        assertEquals("Genres", text(cats, 0, R.id.cat_caption));
        assertEquals("Films", text(cats, 1, R.id.cat_caption));

        // Clicking "Films" expands it in place. The count goes from 5 to 7, "Comedy" lands at 3
        // and "Documentaries" moves to 5.
        row(cats, 1).performClick();
        // The list is laid out again so the inserted rows get holders.
        lay(cats);
        assertEquals(7, cats.getAdapter().getItemCount());
        assertEquals("Comedy", text(cats, 3, R.id.cat_caption));
        row(cats, 3).performClick();
        Intent sub = next();
        assertEquals(CategoryActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("12", sub.getStringExtra("catID"));
        assertEquals("Comedy", sub.getStringExtra("caption"));
        // The subcategory was opened from the market tabs, not from a provider screen, so its
        // intent carries no provider id.
        assertFalse(sub.hasExtra("providerID"));

        assertEquals("Documentaries", text(cats, 5, R.id.cat_caption));
        // "Documentaries" opens CategoryActivity with id "3" instead of expanding, so the count
        // stays at seven.
        row(cats, 5).performClick();
        assertEquals("3", next().getStringExtra("catID"));
        assertEquals(7, cats.getAdapter().getItemCount());
    }

    @Test
    public void genresEntryOpensTheOverlayWhoseGenresOpenTheirProducts() {
        open(MainActivity.Section.FILM);
        row(tab(1), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is added under the tag "genresDialog" to the fragment manager that holds the
        // categories page, not to that page's child manager.
        GenresFragment overlay = (GenresFragment) page(1).getFragmentManager().findFragmentByTag("genresDialog");
        RecyclerView genres = list(overlay.getView());
        assertEquals(6, genres.getAdapter().getItemCount());
        // Pull-to-refresh is disabled in the overlay while no user level is stored.
        assertFalse(((SwipeRefreshLayout) overlay.getView().findViewById(R.id.swipe_refresh_layout)).isEnabled());
        assertEquals("Comedy", text(genres, 1, R.id.genre_caption));

        row(genres, 1).performClick();
        Intent intent = next();
        assertEquals(ProductsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Genre: Comedy", intent.getStringExtra("caption"));
        // A genre opens the product list filtered by its tag id, "2" for Comedy, with "Genre: "
        // before the name as caption.
        assertEquals("2", ((ProductsParams) intent.getParcelableExtra("productsParams")).tag);

        // commit writes level 12 to the "user" preferences synchronously, so the overlay opened
        // next sees it and enables its swipe-refresh layout.
        activity.getSharedPreferences("user", 0).edit().putInt("level", 12).commit();
        // The genres entry is clicked again to open a fresh overlay, which is then looked up again
        // by its tag.
        row(list(page(1).getView()), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        overlay = (GenresFragment) page(1).getFragmentManager().findFragmentByTag("genresDialog");
        assertTrue(((SwipeRefreshLayout) overlay.getView().findViewById(R.id.swipe_refresh_layout)).isEnabled());
    }

    @Test
    public void learningTabsListTheLearningCategoriesAndProviders() {
        open(MainActivity.Section.LEARNING);
        RecyclerView cats = tab(1);
        // The learning section has two categories and two providers, with "Courses" listed first.
        assertEquals(2, cats.getAdapter().getItemCount());
        assertEquals("Courses", text(cats, 0, R.id.cat_caption));
        RecyclerView providers = tab(3);
        assertEquals(2, providers.getAdapter().getItemCount());
        assertEquals("Kids Corner", text(providers, 1, R.id.provider_name));
    }

    @Test
    public void providersTabOpensTheProviderScreen() {
        open(MainActivity.Section.FILM);
        RecyclerView providers = tab(3);
        assertEquals(2, providers.getAdapter().getItemCount());
        assertEquals("North Studio", text(providers, 1, R.id.provider_name));
        row(providers, 1).performClick();
        Intent intent = next();
        assertEquals(ProviderActivity.class.getName(), intent.getComponent().getClassName());
        // The provider's id, 51000, is the extra checked on the ProviderActivity intent.
        assertEquals(51000, intent.getIntExtra("providerID", 0));

        // The page is sent a network error directly through its ApiTaskListener interface, as if a
        // request with a connection had failed.
        Fragment page = page(3);
        ((com.welmenex.irib.network.ApiTask.ApiTaskListener) page).handleNetworkError(4, true);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the page shows the connection-error retry button.
        assertNotNull(page.getView().findViewById(R.id.connection_error_retry_btn));
    }
}
