/*
 * Shows genres in a grid with swipe-to-refresh, loading them through `ApiTask` and turning the
 * response's "genres" array into `Banner` objects in the `genres` field. `onCreateView` builds the
 * grid and calls `initGenres`, which reuses genres already loaded or else requests them with the
 * cache allowed. `onResponse` refills `genres` and sets a new `GenresAdapter` on it. A tap opens
 * `ProductsListActivity` tagged with that genre's id. Network failures show a retry view whose
 * `onRetry` runs `initGenres` again, and `onStop` cancels pending requests by the same tag that
 * `loadGenres` uses.
 */
package com.welmenex.irib.market.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Banner;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.market.product.ProductsListActivity;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.NetworkTask;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.RefreshableListFragment;
import com.welmenex.mobiletv.Saramad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GenresFragment extends RefreshableListFragment
        implements RetryListener, ApiTask.ApiTaskListener, GenresAdapter.GenreClickListener {

    private RecyclerView list;
    /**
     * Filled only by `onResponse` and kept while the fragment instance lives, so a recreated view
     * can show it without a request. It must be non-null before `onResponse` calls `clear()`,
     * which `initGenres` ensures before any request starts.
     */
    List<Banner> genres = null;

    @Override
    protected final void refreshList() {

        // Refreshing skips the cache, as the swipe gesture does.
        loadGenres(false);

    }

    private void loadGenres(boolean useCache) {

        // Show the refresh indicator
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posted instead of called directly, so it runs on a later pass of this thread's
                // message loop, after the view setup that may be calling `loadGenres` has
                // returned.
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // No request parameters are sent for this list.
        HashMap<String, String> params = new HashMap<>();
        // Request id 8, tagged "GenresListFragment" to match the cancel in onStop(), with a 60 cache
        // argument.
        new ApiTask(getActivity(), params, 8, this, false)
                .request("GenresListFragment", useCache, 60);

    }

    // Use static constructor instead of new().
    public static GenresFragment newInstance() {
        GenresFragment fragment = new GenresFragment();
        fragment.setListType(1);
        return fragment;
    }

    private void initGenres() {

        // Null only on first use. It is never replaced afterward, so the adapter and `onResponse`
        // share this one list.
        if (genres == null) {
            genres = new ArrayList<>();
        }

        // Reuse the loaded genres, if any
        if (genres.size() > 0) {
            showGenres();
        } else {
            // Only this first load may use the cache; the refresh and swipe paths pass false.
            loadGenres(true);
        }

    }

    private void showGenres() {
        // Builds a new adapter over the same list instead of notifying the old one, so every bind
        // reads the latest contents.
        GenresAdapter adapter = new GenresAdapter(getActivity(), genres, this);
        list.setAdapter(adapter);
    }

    @Override
    public final void onGenreClick(int position) {

        // The position comes from the holder's adapter position, which matches this list because
        // the adapter indexes it directly.
        Banner banner = genres.get(position);

        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // Joins the localized genres title and the genre name with one space.
        intent.putExtra("caption", getString(R.string.product_genres_title) + " " + banner.title);

        ProductsParams params = new ProductsParams();
        // Filters products by the genre id as text, e.g. id 12 becomes tag "12".
        params.tag = String.valueOf(banner.id);
        intent.putExtra("productsParams", params);
        startActivity(intent);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

        // Inflate the layout with a card list
        View view = inflater.inflate(
                R.layout.fragment_list_recycler_noad, container, false);

        int columns = getResources().getInteger(R.integer.cards_span_count);

        // Recycler container
        list = (RecyclerView) view.findViewById(R.id.base_list);
        list.setHasFixedSize(true);
        // Uses half the card span count, rounded up: 3 gives 2 columns, 4 gives 2 and 5 gives 3.
        list.setLayoutManager(new GridLayoutManager(getActivity(), (columns + 1) / 2));

        /*
         * Sets up a SwipeRefreshLayout.OnRefreshListener that is invoked when the user
         * performs a swipe-to-refresh gesture.
         */
        // Used to reload screen when swiped
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadGenres(false);
                    }
                }
        );
        swipeRefreshLayout.setColorSchemeResources(R.color.theme_accent, R.color.theme_main);
        // The drag distance that starts a refresh, given as 128 pixels.
        swipeRefreshLayout.setDistanceToTriggerSync(128);

        // Profiles that fail `hasHighLevel` cannot swipe to refresh; the first load still happens
        // through `initGenres` below.
        if (!ProfileHelper.hasHighLevel(getContext())) {
            swipeRefreshLayout.setEnabled(false);
        }

        // Runs after `list` is assigned, because `showGenres` sets the adapter on it.
        initGenres();

        return view;
    }

    @Override
    public final void onResponse(int id, JSONObject response) {
        // Stopped before parsing, so the indicator goes away even when parsing fails.
        stopRefreshing();
        // Cleared first, so a response without genres shows an empty grid instead of the previous
        // rows.
        genres.clear();
        try {
            // `optJSONArray` yields null when "genres" is absent or not an array, and the loop is
            // skipped.
            JSONArray genresArray = response.optJSONArray("genres");

            if (genresArray != null) {
                for (int i = 0; i < genresArray.length(); i++) {

                    JSONObject genreJson = genresArray.getJSONObject(i);

                    Banner genre = new Banner();
                    // Missing fields fall back to `optInt`'s 0 and `optString`'s empty string.
                    genre.id = genreJson.optInt("id"); // Holds the genre id
                    genre.title = genreJson.optString("name"); // The genre name
                    // The count text passes through `localizeDigits` before it is stored for
                    // display.
                    genre.count = AppUtils.localizeDigits(getActivity(), genreJson.optString("count"));
                    genres.add(genre);

                }
            }

        } catch (Exception e) {
            // A failure part way keeps the genres parsed before it, and those are still shown
            // below.
            e.printStackTrace();
        }

        showGenres();

    }

    @Override
    public final boolean handleNetworkError(int id, boolean canRetry) {
        stopRefreshing();
        // The child fragment manager can only be used while the fragment is attached, so a
        // detached fragment returns false without showing the retry view.
        if (isAdded() && canRetry) {
            ConnectionErrorHelper.showConnectionError(
                    getChildFragmentManager(), this, R.id.list_container, false);
            // Returns true only when the retry view was shown.
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleNoInternet(int id) {
        stopRefreshing();
        // Uses the same container as `handleNetworkError`, with the last flag set to true for the
        // no-internet case.
        ConnectionErrorHelper.showConnectionError(
                getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Cancel queued requests, if any
        NetworkTask.cancelAll(getActivity(), "GenresListFragment");
    }

    @Override
    public final void onRetry() {
        // Hidden before retrying, so a new failure can show it again.
        ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
        initGenres();
    }

}
