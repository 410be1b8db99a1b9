/*
 * Drives ProductActivity through its tabs, play button, purchase options and favourite menu items
 * against the server the app requests. The static helpers are shared by all tests. open() starts
 * the activity and waits for its pager adapter, and tab() selects a page and returns its fragment.
 * login() registers or logs in through ProfileTask and stores the id and token in the "user"
 * preferences, and api() makes a direct ApiTask request with that login to read server state back.
 * Tests that need an account call login() before open(), so the screen opens as that user.
 */
package com.welmenex.irib.market.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.irib.billing.IabActivity;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ProfileTask;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    /** Opens a product with the extras HomeFragment gives and waits for it to load. */
    static ProductActivity open(Intent intent) {
        ProductActivity a = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // The wait ends once the pager has an adapter, the point the tests treat as the product
        // being loaded.
        Await.until(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null);
        return a;
    }

    static ProductActivity open(int id) {
        // The thumbnail URL follows the same pattern a product card sends, as
        // ProductsFragmentTest.cardOpensItsProduct checks.
        return open(new Intent().putExtra("productID", id).putExtra("productName", "name")
                .putExtra("productThumbImage", "http://dl.media-app.example/app/products/" + id + ".png"));
    }

    /** Shows a tab and gives its fragment. */
    static Fragment tab(ProductActivity a, int position) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(position);
        // The page fragment may be created after setCurrentItem returns, so the wait polls for its
        // switcher tag before the same lookup returns it.
        Await.until(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null);
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static String toast() {
        // Reads the latest toast's toast_text view; this throws if no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Logs in as the app does (ProfileTask login, id and token kept); a new email is registered first. */
    static String login(String email) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous listener hand the response back, since a captured
        // local must be effectively final.
        JSONObject[] got = new JSONObject[1];
        ProfileTask.ProfileTaskListener listener = new ProfileTask.ProfileTaskListener() {
            public void onSuccess(int index, JSONObject jObj) { got[0] = jObj; }
            // Any profile failure throws, failing the calling test with the action index in the
            // message.
            public boolean handleFailure(int index) { throw new AssertionError("profile action " + index); }
            public void onLoginRequired() { }
        };
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("username", email);
        p.put("password", "secret");
        p.put("name", "Reviewer");
        // Emails starting with "new" are first registered with action 0, using a copy of the
        // parameters. got[0] is then cleared so the next wait sees only the login answer.
        if (email.startsWith("new")) {
            new ProfileTask(c, new HashMap<>(p), 0, listener).requestAction("test");
            Await.until(() -> got[0] != null);
            got[0] = null;
        }
        // Action 1 logs in with the same email and password.
        new ProfileTask(c, p, 1, listener).requestAction("test");
        Await.until(() -> got[0] != null);
        // commit writes synchronously, so the id and token are stored before the caller opens a
        // screen.
        c.getSharedPreferences("user", 0).edit().putString("id", got[0].getJSONObject("user").getString("id"))
                .putString("token", got[0].getString("token")).commit();
        return email;
    }

    static String newEmail() {
        // The random UUID gives each call an unused address, and the "new" prefix makes login()
        // register it.
        return "new" + UUID.randomUUID() + "@example.com";
    }

    /** Asks the server through ApiTask, with the stored login; an empty list gives status false. */
    static JSONObject api(int index, String... keyValues) {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject[] got = new JSONObject[1];
        Map<String, String> p = new HashMap<>();
        // keyValues alternates keys and values. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            p.put(keyValues[i], keyValues[i + 1]);
        new ApiTask(c, com.welmenex.irib.profile.ProfileHelper.addAuthParams(c, p), index, new ApiTask.ApiTaskListener() {
            public void onResponse(int i, JSONObject jObj) { got[0] = jObj; }
            // A network error stores an empty object so the wait still ends. A caller reading a
            // field from that object then gets a JSONException.
            public boolean handleNetworkError(int i, boolean hasConnection) { got[0] = new JSONObject(); return true; }
            public boolean handleNoInternet(int i) { return false; }
        }, false).request("test", false, 0);
        Await.until(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void aPackShowsItsProductsAndOpensOneOfThemWhoseTabIsRelatedProducts() {
        ProductActivity pack = open(1005);
        TabLayout tabs = pack.findViewById(R.id.tabs);
        // The cast title has no fragment, so there are three tabs
        assertEquals(3, tabs.getTabCount());
        assertEquals("Description", tabs.getTabAt(0).getText().toString());
        assertEquals("Pack products", tabs.getTabAt(1).getText().toString());
        assertEquals("Reviews", tabs.getTabAt(2).getText().toString());
        // The title becomes the loaded product's name, replacing the "name" extra that open(int)
        // passes.
        assertEquals("Film Classics Pack", pack.getTitle().toString());

        RecyclerView list = tab(pack, 1).getView().findViewById(R.id.base_list);
        // Waits for all three pack products and for row 0 to be attached, since clicking needs its
        // holder.
        Await.until(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(pack).getNextStartedActivity();
        assertEquals(1001, intent.getIntExtra("productID", 0));

        // The intent that the pack row started is reused to open that product.
        ProductActivity product = open(intent);
        assertEquals("The Long Road", product.getTitle().toString());
        // The thumbnail carries the shared transition name for the product image.
        assertEquals(product.getString(R.string.transition_product_thumb_image), product.findViewById(R.id.product_thumb).getTransitionName());
        assertEquals("Related", ((TabLayout) product.findViewById(R.id.tabs)).getTabAt(1).getText().toString());
        ProductsParams params = tab(product, 1).getArguments().getParcelable("productsParams");
        // For a single product, tab 1 lists related products: those of its category, "11".
        assertEquals("11", params.category);
        RecyclerView related = tab(product, 1).getView().findViewById(R.id.base_list);
        // Drama: 1001, 1002 and 1006
        Await.until(() -> related.getAdapter().getItemCount() == 3);
    }

    @Test
    public void descriptionShowsTextsAndTagsOpensATagsListAndPlaysTheTeaser() {
        ProductActivity a = open(1001);
        View info = tab(a, 0).getView();
        // Year and length are shown with Persian digits.
        assertEquals("Year: ۱۳۹۹", ((TextView) info.findViewById(R.id.product_year)).getText().toString());
        assertEquals("۱۱۰ minutes", ((TextView) info.findViewById(R.id.product_length)).getText().toString());
        assertEquals("Two brothers cross the country to bring their father home.",
                ((TextView) info.findViewById(R.id.product_description)).getText().toString());
        assertEquals("Genre: Drama Family", ((TextView) info.findViewById(R.id.product_genres)).getText().toString());
        TextView tags = info.findViewById(R.id.product_tags);
        // The tags line holds one clickable span per tag. Span 1 is "HD", which opens the product
        // list for tag "102" with "Tag: HD" as caption.
        assertEquals("Tag: Award winner HD", tags.getText().toString());

        ((Spanned) tags.getText()).getSpans(0, tags.length(), ClickableSpan.class)[1].onClick(tags);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("Tag: HD", list.getStringExtra("caption"));
        assertEquals("102", ((ProductsParams) list.getParcelableExtra("productsParams")).tag);

        info.findViewById(R.id.product_teaser_btn).performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The teaser button plays the teaser link in the full-screen player.
        assertEquals("http://live.example/media/1001-teaser.mp4", player.getStringExtra("streamLink"));
    }

    @Test
    public void anOwnedProductsFilesPlayFromTheirStartTime() throws Exception {
        // This account owns product 1001, so play lists its files instead of offering purchase
        // options.
        login("vip@example.com");
        ProductActivity a = open(1001);
        a.findViewById(R.id.product_play_btn).performClick();
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, files.getAdapter().getCount());
        // The third of three files is chosen; the player gets that file's link and 90000 as
        // productStartTime.
        shadowOf(files).performItemClick(2);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("1001", player.getStringExtra("productID"));
        assertEquals("http://live.example/media/1001-2-q5.mp4", player.getStringExtra("streamLink"));
        assertEquals(90000, player.getIntExtra("productStartTime", 0));
    }

    @Test
    public void aPaidProductNotOwnedOffersThePurchaseOptionsThenThePurchaseScreen() throws Exception {
        login("test@example.com");
        ProductActivity a = open(1001);
        // The three purchase buttons are tried in turn. Each must start the purchase screen with
        // the provider id at the same index: -1 for single, 43629 for subscription and 0 for full.
        int[] buttons = {R.id.purchase_single_btn_layout, R.id.purchase_sub_btn_layout, R.id.purchase_full_btn_layout};
        int[] providers = {-1, 43629, 0};
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.product_play_btn).performClick();
            // The options appear as a fragment tagged "purchaseOptions" after a request, so each
            // round waits for it.
            Await.until(() -> a.getSupportFragmentManager().findFragmentByTag("purchaseOptions") != null);
            View options = a.getSupportFragmentManager().findFragmentByTag("purchaseOptions").getView();
            assertEquals(View.VISIBLE, options.findViewById(R.id.purchase_sub_btn_layout).getVisibility());
            options.findViewById(buttons[i]).performClick();
            ShadowActivity.IntentForResult purchase = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(IabActivity.class.getName(), purchase.intent.getComponent().getClassName());
            // 99 is a default that no case expects, so a missing extra fails instead of passing as
            // 0 or -1.
            assertEquals(providers[i], purchase.intent.getIntExtra("providerID", 99));
            assertEquals(101, purchase.requestCode);
            // Waiting until the options fragment is gone keeps the next round from finding the old
            // one.
            Await.until(() -> a.getSupportFragmentManager().findFragmentByTag("purchaseOptions") == null);
        }
        // Nothing was paid: back from the purchase screen, the product is loaded again and is still not owned
        a.product = null;
        // receiveResult finds the pending request by its IabActivity intent and delivers
        // RESULT_CANCELED to the activity.
        shadowOf(a).receiveResult(new Intent(a, IabActivity.class), Activity.RESULT_CANCELED, null);
        // Because product was cleared first, this wait can tell the reload apart from the product
        // already held.
        Await.until(() -> a.product != null);
        assertFalse(a.product.owned);
    }

    @Test
    public void loggedOutAFreeProductPlaysButBuyingAndFavouritesAskForLogin() {
        // No login is stored, so this runs logged out. A free product still plays, with a
        // one-entry file list.
        ProductActivity free = open(1003);
        free.findViewById(R.id.product_play_btn).performClick();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());

        ProductActivity paid = open(1001);
        paid.findViewById(R.id.product_play_btn).performClick();
        // A paid product asks for login instead, with request code 100 and the buy reason.
        ShadowActivity.IntentForResult login = shadowOf(paid).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(R.string.profile_login_reason_buy_product, login.intent.getIntExtra("loginReasonResId", 0));
        assertEquals(100, login.requestCode);

        shadowOf(paid).clickMenuItem(R.id.action_favorite_add);
        login = shadowOf(paid).getNextStartedActivityForResult();
        // Adding a favourite while logged out also opens the login screen, this time with the
        // favourite reason.
        assertEquals(R.string.profile_login_reason_fav_product, login.intent.getIntExtra("loginReasonResId", 0));
    }

    @Test
    public void favouriteAddAndRemove() throws Exception {
        // A fresh account starts without this favourite, so the add shows up as a change on the
        // server.
        login(newEmail());
        ProductActivity a = open(1007);
        shadowOf(a).clickMenuItem(R.id.action_favorite_add);
        Await.until(() -> toast().equals("Added to your favourites"));
        // Server state is read back through api action 2; the product's "favorite" flag follows
        // each menu action.
        assertTrue(api(2, "id", "1007").getJSONObject("product").getBoolean("favorite"));

        shadowOf(a).clickMenuItem(R.id.action_favorite_remove);
        Await.until(() -> toast().equals("Removed from your favourites"));
        assertEquals(false, api(2, "id", "1007").getJSONObject("product").getBoolean("favorite"));
    }
}
