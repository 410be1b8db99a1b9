/*
 * Checks the categories tab of a provider screen opened for provider 43629. The fields find the
 * tab's fragment by FragmentPagerAdapter's page tag, then find its list. awaitRows waits for rows
 * and forces a layout so view holders exist. The tests then click a row, or call the fragment's
 * network-error callback directly.
 */
package com.welmenex.irib.market.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The categories tab of a provider's screen. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesFragmentTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up
     * activity. The provider id given here must come back on the category intent.
     */
    private final ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), ProviderActivity.class).putExtra("providerID", 43629)).setup().get();
    /**
     * The "android:switcher:<pager id>:<position>" tag only exists once setup() has let the
     * pager's adapter add its fragments.
     */
    private final CategoriesFragment fragment = (CategoriesFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    private final RecyclerView list = fragment.getView().findViewById(R.id.base_list);

    private void awaitRows() {
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass no rows are attached, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    @Test
    public void providerTabListsItsCategoriesAndPassesTheProviderOn() {
        awaitRows();
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 2 is "Documentaries", whose category id is "3". It is shown with its expand arrow
        // hidden.
        View documentaries = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Documentaries", ((TextView) documentaries.findViewById(R.id.cat_caption)).getText().toString());
        assertEquals(View.GONE, documentaries.findViewById(R.id.arrow_expand_imageview).getVisibility());

        documentaries.performClick();
        // The shadow records started intents instead of launching them, so CategoryActivity never
        // runs here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("catID"));
        assertEquals(43629, intent.getIntExtra("providerID", 0));
    }

    @Test
    public void emptyAnswerTurnsToTheProductsTabAndAFailureOffersRetry() {
        awaitRows();
        // With rows already loaded, the empty case switches the pager to page 1, the products tab,
        // and shows the empty info. True means the fragment handled it.
        assertTrue(fragment.handleNetworkError(0, false));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.list_empty_info).getVisibility());

        assertTrue(fragment.handleNetworkError(0, true));
        // Idling the main looper runs the posted transaction that adds the connection-error view,
        // so its retry button can be found inside list_container.
        shadowOf(Looper.getMainLooper()).idle();
        fragment.getView().findViewById(R.id.list_container).findViewById(R.id.connection_error_retry_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the retry, the error fragment is gone and the four categories are loaded again.
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("connErrorFragment"));
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
