/*
 * Loads the market home through an `ApiTask` request whose response holds "slides" and "sections"
 * arrays, parses them into the `slides` and `sections` lists and shows them with `HomeAdapter`.
 * `onCreateView` sets up a vertical list and calls `loadContent`, which reuses sections already
 * parsed or requests them with the cache allowed; `reload` requests without the cache. Section and
 * slide taps open their link with `ACTION_VIEW`, and product taps open `ProductActivity` with a
 * shared-element transition. Parse and network errors show a retry view whose `onRetry` calls
 * `loadContent` again. Subclasses can override `loadSections` to change the request.
 */
package com.welmenex.irib.market.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MainConstants;
import com.welmenex.irib.market.model.Product;
import com.welmenex.irib.market.model.Purchase;
import com.welmenex.irib.market.model.Slide;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.market.product.ProductListAdapter;
import com.welmenex.irib.network.ApiTask;
import com.welmenex.irib.network.ConnectionErrorHelper;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseFragment;
import com.welmenex.mobiletv.Saramad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment
        implements RetryListener,
        ApiTask.ApiTaskListener,
        HomeAdapter.SectionClickListener,
        SlidePagerAdapter.OnSlideClickListener,
        ProductListAdapter.OnProductClickListener {

    private List<Slide> slides;
    private List<Purchase> sections;
    private RecyclerView list;
    private int listWidth;
    /**
     * Starts at 4000 ms and is replaced from each response's "slidetime".
     */
    private int slideIntervalMs = 4000;

    private void loadContent() {

        // Both lists are created once and kept across view recreation; `onResponse` clears and
        // refills them in place.
        if (slides == null)
            slides = new ArrayList<>();
        if (sections == null)
            sections = new ArrayList<>();

        // Resume the view if sections were not empty
        if (sections.size() > 0) {
            // Reuses the parsed data without a request, with the last interval read.
            setupAdapter(slideIntervalMs);
        } else {
            loadSections(true);
        }

    }

    public void loadSections(boolean useCache) {
        // The progress indicator stays until `onResponse` or an error handler hides it.
        showProgress();
        HashMap<String, String> params = new HashMap<>();
        // Adds the profile's auth parameters and tags the request with the activity's class name.
        new ApiTask(getActivity(), ProfileHelper.addAuthParams(getActivity(), params), 3, this, false)
                .request(getActivity().getClass().getName(), useCache, 10);
    }

    private void setupAdapter(int slideInterval) {
        // The width is 0 before layout, so the last measured width is kept. If none was measured
        // yet it stays 0, and `HomeAdapter` then gives each section one column.
        if (list.getWidth() > 0) {
            listWidth = list.getWidth();
        }
        // This fragment acts as the section, product and slide click listener.
        list.setAdapter(new HomeAdapter(
                getActivity(), sections, slides, slideInterval,
                listWidth,
                HomeFragment.this, HomeFragment.this, HomeFragment.this));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {

        int layout = R.layout.fragment_list_recycler_noad;
        View view = inflater.inflate(layout, container, false);

        // Recycler container
        list = (RecyclerView) view.findViewById(R.id.base_list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        initViews(view);
        // The ad is shown only for profiles that fail `hasHighLevel`.
        if (!ProfileHelper.hasHighLevel(getContext())) {
            showAd();
        }

        loadContent();

        return view;
    }

    @Override
    public final void onSectionClick(int position) {

        // The position was already reduced by one for the slides row, so it indexes `sections`
        // directly.
        Purchase section = sections.get(position);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link opens as a view intent and the display title is passed as the caption.
        intent.setData(Uri.parse(section.link));
        intent.putExtra("caption", section.title);

        // If no app handles the link, the exception is logged and the tap does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onResponse(int id, JSONObject response) {

        hideProgress();
        // A detached fragment stops here and leaves both lists as they were.
        if (!isAdded()) { return; }

        try {

            slides.clear();
            // `getJSONArray` throws when "slides" is missing, which goes to the catch block and
            // its retry view.
            JSONArray slidesArray = response.getJSONArray("slides");

            for (int i = 0; i < slidesArray.length(); i++) {

                JSONObject slideJson = slidesArray.getJSONObject(i);

                Slide slide = new Slide();
                slide.link = slideJson.optString("link");
                try {
                    // `parseColor` throws on an empty or malformed value, and 0 is stored instead.
                    slide.backgroundColor = Color.parseColor(slideJson.optString("bgcolor"));
                } catch (Exception e) {
                    slide.backgroundColor = 0;
                }
                slide.imageUrl = slideJson.optString("bg");
                slides.add(slide);

            }
            // Shuffled so that each response shows the slides in a new order.
            Collections.shuffle(slides);

            // Cleared before parsing, so the sections are rebuilt entirely from this response.
            sections.clear();
            JSONArray sectionsArray = response.getJSONArray("sections");

            for (int i = 0; i < sectionsArray.length(); i++) {

                JSONObject sectionJson = sectionsArray.getJSONObject(i);
                // The loop index becomes the section's id, so section adapters are cached by
                // position in the response.
                Purchase section = new Purchase(String.valueOf(i));

                // Parse values
                section.title = sectionJson.optString("title");
                section.link = sectionJson.optString("link");

                try {
                    section.titleColor = Color.parseColor(sectionJson.optString("titlecolor"));
                } catch (Exception e) {
                    section.titleColor = 0;
                }

                try {
                    section.backgroundColor = Color.parseColor(sectionJson.optString("bgcolor"));
                } catch (Exception e) {
                    section.backgroundColor = 0;
                }

                // Set the section image
                section.imageUrl = sectionJson.optString("bg");

                // Extract the section items array
                JSONArray itemsArray = sectionJson.optJSONArray("list");

                if (itemsArray != null) {
                    List<Product> items = new ArrayList<>();
                    // One random source per section, used to pick each product's placeholder
                    // color.
                    Random random = new Random();
                    for (int j = 0; j < itemsArray.length(); j++) {
                        Product entry = new Product();
                        // Entries that are not JSON objects are skipped, so a section can hold
                        // fewer items than the array.
                        JSONObject product = itemsArray.optJSONObject(j);
                        if (product != null) {
                            entry.parseJson(product);
                            // Any color in materialColors, the last one too, can be picked.
                            entry.placeholderColor = MainConstants
                                    .materialColors[random.nextInt(
                                    MainConstants.materialColors.length)];
                            items.add(entry);
                        }
                    }
                    section.items = items;
                }

                sections.add(section);

            }

            // Read the slide interval from the response
            slideIntervalMs = 4000;
            // Reset to 4000 first, so a response without "slidetime" does not keep the previous
            // response's interval.
            slideIntervalMs = response.optInt("slidetime", slideIntervalMs);

            // Built only after both lists parse; a JSON error part way shows the error with retry,
            // and the partly filled sections are dropped so that the retry loads them again.
            setupAdapter(slideIntervalMs);

        } catch (Exception e) {
            e.printStackTrace();
            sections.clear();
            handleNetworkError(id, true);
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final boolean handleNetworkError(int id, boolean canRetry) {
        hideProgress();
        // Returns true only when the retry view was shown.
        if (canRetry) {
            ConnectionErrorHelper.showConnectionError(
                    getChildFragmentManager(), this, R.id.list_container, false);
            return true;
        }
        return false;
    }

    @Override
    public final boolean handleNoInternet(int id) {
        hideProgress();
        // Uses the same container as `handleNetworkError`, with the last flag set to true for the
        // no-internet case.
        ConnectionErrorHelper.showConnectionError(
                getChildFragmentManager(), this, R.id.list_container, true);
        return true;
    }

    @Override
    public final void onRetry() {
        // Hidden before `loadContent`, which requests again when `sections` is empty.
        ConnectionErrorHelper.hideConnectionError(getChildFragmentManager());
        loadContent();
    }

    @Override
    protected final void reload() {
        // Requests without the cache, unlike the first load in `loadContent`.
        loadSections(false);
    }

    @Override
    public final void onProductClick(View trackedView, int productID,
                                     String productName, String thumbImage) {

        Intent intent = new Intent(getActivity(), ProductActivity.class);
        intent.putExtra("productID", productID);
        intent.putExtra("productName", productName);
        intent.putExtra("productThumbImage", thumbImage);

        // Shared element transition for the product thumbnail
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat
                .makeSceneTransitionAnimation(getActivity(), trackedView, getString(R.string.transition_product_thumb_image));

        // `ActivityCompat` starts the activity with the transition options on platforms that
        // support them.
        ActivityCompat.startActivity(getActivity(), intent, activityOptions.toBundle());

    }

    @Override
    public final void onSlideClick(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The slide's link is opened by whatever app handles it; if none does, the catch below
        // logs the exception.
        intent.setData(Uri.parse(url));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

}
