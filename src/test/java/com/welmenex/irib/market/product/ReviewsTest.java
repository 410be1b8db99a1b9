/*
 * Checks the reviews tab of ProductActivity, reusing the api, login, open, tab and toast helpers
 * from ProductActivityTest. ensureReviews seeds product 1204 through the api with one review from
 * each of several new accounts, then clears the stored login. review finds a stored comment by one
 * field, and reviewsOf waits until the tab's list has bound a given card. Position 0 of that list
 * is the rate header, where every test finds user_rate_bar and user_review_btn, so reviews start
 * at position 1. Tests that need a user call login after ensureReviews, because ensureReviews
 * leaves the session empty.
 */
package com.welmenex.irib.market.product;

import static com.welmenex.irib.market.product.ProductActivityTest.api;
import static com.welmenex.irib.market.product.ProductActivityTest.login;
import static com.welmenex.irib.market.product.ProductActivityTest.newEmail;
import static com.welmenex.irib.market.product.ProductActivityTest.open;
import static com.welmenex.irib.market.product.ProductActivityTest.tab;
import static com.welmenex.irib.market.product.ProductActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmenex.irib.Await;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.mobiletv.Saramad.R;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    /** Product 1204 has no reviews in the data: 25 accounts write one each, unless they are there already. */
    static void ensureReviews() throws Exception {
        // A missing comments array counts as zero. With 10 stored reviews, for example, the loop
        // runs for n = 10 to 24 and adds 15. Once 25 exist it adds none, so repeated calls are
        // cheap.
        JSONArray first = api(13, "product", "1204", "perpage", "25").optJSONArray("comments");
        for (int n = first == null ? 0 : first.length(); n < 25; n++) {
            // Each pass logs in a fresh address before posting, so every seeded review comes from
            // a different account.
            login(newEmail());
            api(15, "product", "1204", "rate", "4", "text", "Review " + n);
        }
        // Clearing the "user" preferences (the same file ProviderActivityTest's logIn writes)
        // drops the last seeded login, so the caller starts anonymous.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().clear().commit();
    }

    static JSONObject review(String product, String key, Object value) {
        // One page of 1000 is fetched so the search sees every comment. If no comment has the
        // value under that key, an AssertionError is thrown rather than null being returned.
        JSONArray all = api(13, "product", product, "perpage", "1000").optJSONArray("comments");
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).opt(key).equals(value))
                return all.optJSONObject(i);
        throw new AssertionError("no review with " + key + " " + value);
    }

    static RecyclerView reviewsOf(ProductActivity a, int cards) {
        // Tab 2 is the reviews fragment. The wait needs more than cards items and a bound holder
        // at position cards, so reviewsOf(a, 0) waits only for the header and reviewsOf(a, 1)
        // waits for the first review as well.
        RecyclerView list = tab(a, 2).getView().findViewById(R.id.base_list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > cards
                && list.findViewHolderForAdapterPosition(cards) != null);
        return list;
    }

    static View card(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void reviewsPageThroughTheCommentsNewestFirst() throws Exception {
        ensureReviews();
        // The list will hold this many reviews plus the header once every page has loaded.
        int total = api(13, "product", "1204", "perpage", "1000").getJSONArray("comments").length();
        ProductActivity a = open(1204);
        // Card 1 is the first review, because card 0 is the rate header.
        RecyclerView list = reviewsOf(a, 1);
        // A one-item page holds the comment the api returns first, which the test takes as the
        // newest one.
        JSONObject newest = api(13, "product", "1204", "perpage", "1").getJSONArray("comments").getJSONObject(0);
        assertEquals(newest.getString("text"), ((TextView) card(list, 1).findViewById(R.id.review_text)).getText().toString());
        assertEquals(newest.getString("name"), ((TextView) card(list, 1).findViewById(R.id.review_owner_name)).getText().toString());

        // Pages of 24 follow as the end of the list shows, until a short or empty page: all reviews and the rate header
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The +1 is the rate header. If paging stops early, the count never reaches total + 1.
        Await.until(() -> list.getAdapter().getItemCount() == total + 1);
    }

    @Test
    public void aProductWithoutReviewsSaysSoUnderTheRateHeader() {
        // Product 1007 is expected to have no reviews, so the adapter holds only the header, which
        // is why its count is 1.
        ProductActivity a = open(1007);
        View reviews = tab(a, 2).getView();
        TextView empty = reviews.findViewById(R.id.list_empty_info);
        Await.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No reviews yet. Be the first to write one.", empty.getText().toString());
        assertEquals(1, ((RecyclerView) reviews.findViewById(R.id.base_list)).getAdapter().getItemCount());
    }

    @Test
    public void ratingTheProductSendsTheRate() throws Exception {
        login(newEmail());
        // counts is indexed by rating minus one: the rating of 4 set below should raise counts[3]
        // by exactly one.
        int before = api(14, "product", "1204").getJSONObject("rates").getJSONArray("counts").getInt(3);
        ProductActivity a = open(1204);
        ((RatingBar) card(reviewsOf(a, 0), 0).findViewById(R.id.user_rate_bar)).setRating(4);
        Await.until(() -> toast().equals("Your review was saved"));
        assertEquals(before + 1, api(14, "product", "1204").getJSONObject("rates").getJSONArray("counts").getInt(3));
    }

    @Test
    public void votingACommentUpAndDownAndReportingIt() throws Exception {
        ensureReviews();
        login(newEmail());
        ProductActivity a = open(1204);
        RecyclerView list = reviewsOf(a, 1);
        // The fragment's first review is the one shown in card 1, and its id is used to look the
        // review up through the api.
        int id = ((ProductReviewsFragment) tab(a, 2)).reviews.get(0).id;
        int before = review("1204", "id", id).optInt("obtained_rate");
        ViewFlipper card = (ViewFlipper) card(list, 1);

        // A click flips the card to its second child, where the vote buttons are. Pressing a
        // button flips it back to child 0, which is why each later vote starts with another click.
        card.performClick();
        assertEquals(1, card.getDisplayedChild());
        card.findViewById(R.id.review_pos_btn).performClick();
        assertEquals(0, card.getDisplayedChild());
        Await.until(() -> toast().equals("Thank you for your vote"));
        assertEquals(before + 1, review("1204", "id", id).optInt("obtained_rate"));

        card.performClick();
        card.findViewById(R.id.review_neg_btn).performClick();
        // The down vote is expected to give before - 1, not before, so it replaces this account's
        // up vote. That is a change of two from the value after the up vote.
        Await.until(() -> review("1204", "id", id).optInt("obtained_rate") == before - 1);

        card.performClick();
        card.findViewById(R.id.review_report_btn).performClick();
        Await.until(() -> toast().equals("Thank you, the review was reported"));
    }

    @Test
    public void loggedOutRatingWritingAndVotingAskForLogin() {
        // No login is done, so every action below should send the user to ProfileActivity. Product
        // 1001 must already have at least one review for reviewsOf(a, 1) to finish.
        ProductActivity a = open(1001);
        RecyclerView list = reviewsOf(a, 1);
        ((RatingBar) card(list, 0).findViewById(R.id.user_rate_bar)).setRating(3);
        card(list, 0).findViewById(R.id.user_review_btn).performClick();
        card(list, 1).performClick();
        card(list, 1).findViewById(R.id.review_pos_btn).performClick();
        // The three actions (rating, writing and voting) each start one login screen. The intents
        // are taken in that order, and each is expected to carry the same reason resource.
        for (int i = 0; i < 3; i++) {
            Intent login = shadowOf(a).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(R.string.profile_login_reason_like_person, login.getIntExtra("loginReasonResId", 0));
        }
    }

    @Test
    public void writingACommentSendsItWithTheRateAndAnEmptyOneIsRefused() throws Exception {
        login(newEmail());
        ProductActivity a = open(1204);
        View header = card(reviewsOf(a, 0), 0);
        ((RatingBar) header.findViewById(R.id.user_rate_bar)).setRating(3);
        header.findViewById(R.id.user_review_btn).performClick();
        // The header's review button starts ProductReviewActivity, and building that screen from
        // the recorded intent shows whether the rating of 3 travels with it.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductReviewActivity.class.getName(), intent.getComponent().getClassName());
        ProductReviewActivity write = Robolectric.buildActivity(ProductReviewActivity.class, intent).setup().get();
        assertEquals(3f, ((RatingBar) write.findViewById(R.id.review_rate_bar)).getRating(), 0);

        // Sending with no text must only show a toast and keep the screen open.
        write.findViewById(R.id.review_send_btn).performClick();
        assertEquals("Write a comment first.", toast());
        assertFalse(write.isFinishing());

        // The random suffix makes the text unique, so review() matches this comment and not one
        // left from an earlier run.
        String text = "Fine views " + UUID.randomUUID();
        ((EditText) write.findViewById(R.id.review_edit_text)).setText(text);
        write.findViewById(R.id.review_send_btn).performClick();
        Await.until(write::isFinishing);
        // The stored comment carries the rating picked in the header, not a rating set on the
        // writing screen.
        assertEquals(3, review("1204", "text", text).getInt("rate"));
    }
}
