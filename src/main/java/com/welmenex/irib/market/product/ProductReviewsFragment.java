/*
 * Lists a product's reviews in a paging grid whose first cell is a rating header, and sends the
 * user's rating, votes and reports to the API. Request codes link requests to replies: 13 loads a
 * page, 15 sends a rating, 16 a vote and 17 a report, and only code 13 is handled in onResponse
 * and handleNetworkError. onStart and onRetry both go through refreshReviews, which rebinds cached
 * reviews, shows the empty message again, or loads the current page. The endless list asks
 * canLoadMore before calling loadNextPage. The loading, lastPage and emptyShown flags are shared
 * by all of these paths.
 */
package com.welmenex.irib.market.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Invoice;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.irib.ui.widgets.EndlessRecyclerView;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductReviewsFragment extends BaseFragment implements RetryListener,
            ApiTask.ApiTaskListener, ReviewsAdapter.ReviewActionListener, EndlessRecyclerView.Pager {

  private EndlessRecyclerView list;
  /**
   * The same list object is given to the adapter, so rows appended in onResponse or removed in
   * reload appear after a notify; refreshReviews creates it.
   */
  List<Invoice> reviews;
  private int productId;
  /**
   * loading is true while a next-page request is outstanding; emptyShown lets a restart show the
   * empty message again without a request.
   */
  private boolean loading = false, emptyShown;
  private boolean lastPage = false;
  /**
   * Pages count from 1, and perPage also marks the end: a page with fewer than 24 reviews is the
   * last one.
   */
  private int page, perPage = 24;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    View v = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);
    list = (EndlessRecyclerView) v.findViewById(R.id.base_list);
    list.setHasFixedSize(true);
    // Integer division halves the configured card span count; for example, a resource value of 4
    // gives 2 columns.
    final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
            getResources().getInteger(R.integer.cards_span_count) / 2);
    // The rating header spans the whole row
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Position 0 is the header and takes every column; each review takes one.
        return position == 0 ? layoutManager.getSpanCount() : 1;
      }
    });
    list.setLayoutManager(layoutManager);
    list.setPager(this);

    initViews(v);
    // The ad is shown only to users without the high profile level.
    if (!ProfileHelper.hasHighLevel(getContext())) {
      showAd();
    }
    return v;
  }

  private void bindAdapter() {
    ReviewsAdapter adapter = new ReviewsAdapter(getActivity(), reviews, this);
    list.setAdapter(adapter);
  }

  private void showEmptyInfo() {
    if (getView() != null) {
      TextView tv = (TextView) getView().findViewById(R.id.list_empty_info);
      tv.setText(R.string.product_empty_reviews);
      // The 192 is in pixels, since setPadding takes pixels.
      tv.setPadding(0, 192, 0, 0);
      tv.setVisibility(View.VISIBLE);
      emptyShown = true;
    }
  }

  @Override
  public void onReviewSubmit(float rating) {
    // The static helper checks login before opening the review screen with the header's current
    // rating.
    ProductReviewsFragment.openReviewActivity(getActivity(), productId, rating);
  }

  @Override
  public void onNegativeVote(int position) {
    Map<String, String> params = new HashMap<>();
    params.put("rate", "-1");
    // Both vote kinds use request code 16 and differ only in the rate value; a report uses 17 and
    // sends no rate.
    sendReview(position, params, 16);
  }

  @Override
  public void onPositiveVote(int position) {
    Map<String, String> params = new HashMap<>();
    params.put("rate", "1");
    sendReview(position, params, 16);
  }

  @Override
  public void onReport(int position) {
    Map<String, String> params = new HashMap<>();
    sendReview(position, params, 17);
  }

  /**
   * position is a review index, already reduced by one for the header by the holder. A user who is
   * not logged in is sent to login and the action is dropped.
   */
  private void sendReview(int position, Map<String, String> params, int requestCode) {
    if (!ProfileHelper.isLoggedIn(getActivity()))
      ProfileHelper.startProfileActivity(getActivity(), ProfileHelper.LoginReason.LIKE_PERSON, 0);
    else {
      Invoice review = reviews.get(position);
      // The review is named by its id.
      params.put("comment", String.valueOf(review.id));
      params = ProfileHelper.addAuthParams(getActivity(), params);
      // The reply to this request is not handled here; the toast only says the review is being
      // sent.
      new ApiTask(getActivity(), params, requestCode, this,false).request(BetterActivity.getActivityName(), false, 0);
      BetterActivity.showToast(getActivity(), R.string.review_sending, Toast.LENGTH_SHORT, BetterActivity.ToastType.NONE);
    }
  }

  @Override
  public void onRatingChanged(float rating) {
    // Like sendReview, this requires login and otherwise sends the product id and the float rating
    // under code 15.
    if (!ProfileHelper.isLoggedIn(getActivity()))
            ProfileHelper.startProfileActivity(getActivity(), ProfileHelper.LoginReason.LIKE_PERSON, 0);
    else {
      Map<String, String> params = new HashMap<>();
      params.put("product", String.valueOf(productId));
      params.put("rate", String.valueOf(rating));
      params = ProfileHelper.addAuthParams(getActivity(), params);
      new ApiTask(getActivity(), params, 15, this,false).request(BetterActivity.getActivityName(), false, 0);
      BetterActivity.showToast(getActivity(), R.string.review_sending, Toast.LENGTH_SHORT, BetterActivity.ToastType.INFO);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      productId = args.getInt("productID");
    }
    // Every fresh creation starts paging at the first page.
    page = 1;
  }

  /**
   * Static so other screens can use it; without login it opens the profile screen instead of the
   * review screen.
   */
  public static void openReviewActivity(Activity a, int productID, float userRate) {
    if (!ProfileHelper.isLoggedIn(a))
      ProfileHelper.startProfileActivity(a, ProfileHelper.LoginReason.LIKE_PERSON, 0);
    else {
      Intent i = new Intent(a, ProductReviewActivity.class);
      i.putExtra("productID", productID);
      i.putExtra("initialRate",  userRate);
      a.startActivity(i);
    }
  }

  @Override
  public void onResponse(int requestID, JSONObject response) {
    switch (requestID) {
      case 13:
        try {
          // Missing fields become 0 or an empty string through optInt and optString.
          JSONArray reviewsArr = response.getJSONArray("comments");
          JSONObject item;
          for (int i = 0; i < reviewsArr.length(); i++) {
            item = reviewsArr.getJSONObject(i);
            Invoice review = new Invoice();
            review.id = item.optInt("id");
            review.name = item.optString("name");
            review.rate = item.optInt("rate");
            review.points = item.optInt("obtained_rate");
            // Zero points show nothing, and positive points get a plus sign: 3 becomes "+3", while
            // -2 keeps the minus from String.valueOf. The digits are then localized.
            if (review.points == 0) review.pointsText = "";
            else {
              String prefix = String.valueOf(review.points);
              if (review.points > 0) prefix = "+" + review.points;
              review.pointsText = AppUtils.localizeDigits(getActivity(), prefix);
            }
            review.text = item.optString("text");
            review.time = item.optString("time");

            reviews.add(review);
          }
          // For example, a reply with 10 items is fewer than 24, so paging stops.
          lastPage = reviewsArr.length() < perPage;
        } catch (Exception e) {
          // After a parse failure, reviews added before it stay in the list, and the steps below
          // still run.
          e.printStackTrace();
        }
        // The adapter shares the reviews list, so a notify is enough to show the appended items.
        list.getAdapter().notifyDataSetChanged();
        loading = false;
        hideProgress();
        break;
    }
  }

  @Override
  public boolean handleNetworkError(int requestId, boolean canRetry) {
    switch (requestId) {
      case 13:
        if (!canRetry) {
          // An error without retry at a full page boundary means there is no further page: with no
          // reviews the empty message is shown, otherwise paging stops.
          if (reviews.size() % perPage == 0) {
            if (reviews.size() == 0) showEmptyInfo();
            else lastPage = true;
          }
        }
        // loading is cleared on every error so that a later scroll can request the page again.
        loading = false;
        hideProgress();
        break;
    }
    return false;
  }

  @Override
  public boolean handleNoInternet(int requestId) {
    // The error view goes into list_container; onRetry hides it and starts again through
    // refreshReviews.
    ConnectionErrorHelper.showConnectionError(getChildFragmentManager(), this, R.id.list_container, true);
    loading = false;
    hideProgress();
    return true;
  }

  @Override
  protected final void reload() {
    // The page counter and the list reset together, so the first reply fills an empty list.
    page = 1;
    reviews.clear();
    loadReviews(page);
  }

  private void loadReviews(int _page) {
    showProgress();
    Map<String, String> params = new HashMap<>();
    params.put("product", String.valueOf(productId));
    params.put("perpage", String.valueOf(perPage));
    params.put("page", String.valueOf(_page));
    new ApiTask(getActivity(), params, 13, this, false).request(BetterActivity.getActivityName(), true, 60);
  }

  private void refreshReviews() {
    if (reviews == null) reviews = new ArrayList<>();
    // Once the last page is reached with reviews cached, the list is only rebound and no request
    // is made.
    if (reviews.size() > 0 && lastPage) {
      bindAdapter();
      return;
    }
    if (emptyShown) {
      bindAdapter();
      showEmptyInfo();
    } else {
      // The adapter is bound to the shared list here, so later replies to this load can notify it.
      loadReviews(page);
      bindAdapter();
    }
  }

  @Override
  public void onRetry() {
    ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
    refreshReviews();
  }

  @Override
  public void onStart() {
    super.onStart();
    refreshReviews();
  }

  @Override
  public boolean canLoadMore() {
    // New pages are requested only when none is outstanding and the last page has not been seen.
    return !loading && !lastPage;
  }

  @Override
  public void loadNextPage() {
    // Setting loading before the request makes canLoadMore return false until the reply or an
    // error clears it.
    loading = true;
    page++;
    loadReviews(page);
  }
}
