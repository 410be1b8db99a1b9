/*
 * Builds the market home list: row 0 holds an auto-scrolling slide pager with a page indicator,
 * and each later row shows one `Purchase` section with a title header, an optional image and a
 * grid of products. Section rows are offset by one, both when binding through
 * `sections.get(position - 1)` and when `SectionViewHolder` reports a click. Each section's
 * `ProductListAdapter` is built on first bind from as many items as fit `containerWidth` and is
 * kept in `sectionAdapters` by section id. Slide, product and section clicks go to the listeners
 * passed to the constructor.
 */
package com.welmenex.irib.market.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Purchase;
import com.welmenex.irib.market.model.Slide;
import com.welmenex.irib.market.product.ProductListAdapter;
import com.welmenex.irib.ui.widgets.AutoScrollViewPager;
import com.welmenex.irib.ui.widgets.CirclePageIndicator;
import com.welmenex.irib.ui.widgets.GridAutofitLayoutManager;
import com.welmenex.mobiletv.Saramad.R;

import java.util.HashMap;
import java.util.List;

public final class HomeAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * May be null, which leaves only the slides row.
     */
    private List<Purchase> sections;

    /**
     * Product adapters cached per section id, so rebinding a section reuses its first adapter
     * even if the column count would now differ.
     */
    private HashMap<String, ProductListAdapter> sectionAdapters;

    private ProductListAdapter.OnProductClickListener productListener;
    private SectionClickListener sectionListener;

    private List<Slide> slides;
    private SlidePagerAdapter.OnSlideClickListener slideListener;
    /**
     * Slide change interval, used both as the pager's interval and as the delay before the first
     * automatic move.
     */
    private int slideInterval;

    /**
     * Width in pixels that decides how many product columns a section gets; 0 yields one column,
     * or none when the section has an image.
     */
    private int containerWidth;

    public HomeAdapter(Context context,
                       List<Purchase> homeList,
                       List<Slide> slidesList,
                       int slideInterval,
                       int containerWidth,
                       SectionClickListener sectionListener,
                       ProductListAdapter.OnProductClickListener productListener,
                       SlidePagerAdapter.OnSlideClickListener slideListener) {
        this.context = context;
        sections = homeList;
        slides = slidesList;
        this.slideInterval = slideInterval;
        this.containerWidth = containerWidth;
        this.sectionListener = sectionListener;
        this.productListener = productListener;
        this.slideListener = slideListener;

        // A fresh map for each adapter, so a new `HomeAdapter` rebuilds every section's product
        // adapter.
        sectionAdapters = new HashMap<>();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (sections != null) {
            count = sections.size();
        }
        // One extra row for the slides, e.g. 4 sections give 5 rows; with no sections the slides
        // row still shows.
        return 1 + count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the slides type 0; every other position is a section of type 1.
        switch (position) {
            case 0:
                return 0;

            default:
                return 1;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                View v0 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.market_slides_pager, parent, false);
                return new SlidesViewHolder(v0);

            case 1:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.market_home_section, parent, false);
                return new SectionViewHolder(v, sectionListener);

            default:
                return null;

        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Both holder types extend `BaseViewHolder`, so this cast works for either before the
        // switch picks the subtype.
        BaseViewHolder baseHolder = ((BaseViewHolder)holder);

        // Populate the list items with data.
        switch (baseHolder.getItemViewType()) {

            case 0:
                SlidesViewHolder slidesViewHolder = ((SlidesViewHolder)baseHolder);

                // Requires a non-null slides list.
                if (slides.size() > 0) {

                    // The pager adapter is set only on the holder's first bind, so later rebinds
                    // neither replace the pages nor restart the scroll timer.
                    if (slidesViewHolder.pager.getAdapter() == null) {
                        SlidePagerAdapter slidesAdapter = new SlidePagerAdapter(context, slides, slideListener);
                        slidesViewHolder.pager.setAdapter(slidesAdapter);

                        slidesViewHolder.pager.setInterval(slideInterval);
                        // Start scrolling after the first interval
                        slidesViewHolder.pager.autoScroll = true;
                        // Schedules the first automatic move one interval after binding.
                        slidesViewHolder.pager.scheduleScroll(slideInterval);
                        slidesViewHolder.indicator.setViewPager(slidesViewHolder.pager);
                    }

                } else {
                    slidesViewHolder.pager.setVisibility(View.GONE);
                    slidesViewHolder.indicator.setVisibility(View.GONE);
                }
                break;

            case 1:
                // Skips the slides row: position 1 maps to `sections[0]`.
                Purchase section = sections.get((position - 1));
                SectionViewHolder sectionViewHolder = ((SectionViewHolder)baseHolder);

                // An empty title, which `optString` gives when the field is missing, hides the
                // whole header.
                sectionViewHolder.header
                        .setVisibility(section.title.length() > 0 ? View.VISIBLE : View.GONE);
                sectionViewHolder.title
                        .setText(section.title);
                // A titleColor of 0 means the title color failed to parse or was absent, so the
                // default text color is used.
                if (section.titleColor != 0) {
                    sectionViewHolder.title.setTextColor(section.titleColor);
                } else {
                    sectionViewHolder.title.setTextColor(
                            context.getResources().getColor(android.R.color.primary_text_light));
                }
                // A color of 0, the fallback when parsing fails, is fully transparent.
                sectionViewHolder.image
                        .setBackgroundColor(section.backgroundColor);

                // Improves performance
                sectionViewHolder.itemList
                        .setHasFixedSize(true);

                // A section with a background image shows one item less
                boolean featuredImage = section.imageUrl.length() > 0;

                // Number of items to show on each section
                GridAutofitLayoutManager gridLayoutManager = new GridAutofitLayoutManager(context,
                        context.getResources().getInteger(R.integer.product_card_width_dips));
                // A new grid manager is set on every bind, with its column width taken from the
                // card width resource; that width feeds the column count below.
                sectionViewHolder.itemList
                        .setLayoutManager(gridLayoutManager);

                // E.g. width 1080 and column width 300 give 3 columns, or 2 with an image. Width
                // 200 gives `max(1, 0) = 1`, and with an image 0, so the item list is empty and
                // hidden below.
                int numberOfColumns = Math.max(1, containerWidth / gridLayoutManager.columnWidth) - (featuredImage ? 1 : 0);

                AppUtils.setLayoutDirectionLtr(sectionViewHolder.itemList);

                // Built only once per section id. A later bind reuses the first item slice even if
                // the width or column count has changed.
                if (!sectionAdapters.containsKey(section.id)) {
                    // Takes the first `min(size, numberOfColumns)` items, e.g. 10 items and 3
                    // columns show 3.
                    sectionAdapters.put(section.id, new ProductListAdapter(context,
                            section.items.subList(0, Math.min(section.items.size(), numberOfColumns)),
                            productListener, ProductListAdapter.PriceMode.MODE_PRICELESS));
                }
                sectionViewHolder.itemList.setAdapter(sectionAdapters.get(section.id));

                // Load the section image, or clear it when none is set
                if (featuredImage) {
                    Glide.with(context).load(section.imageUrl).into(sectionViewHolder.image);
                } else {
                    sectionViewHolder.image.setImageDrawable(null);
                }

                // Adjusting layout according to products number
                if (sectionViewHolder.itemList.getAdapter().getItemCount() <= 0) {
                    sectionViewHolder.itemList
                            .setVisibility(View.GONE);
                    sectionViewHolder.image
                            .setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    sectionViewHolder.itemList
                            .setVisibility(View.VISIBLE);
                    sectionViewHolder.image
                            .setScaleType(ImageView.ScaleType.FIT_END);
                }

                break;

            default:
                break;
        }

    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the pager and indicator of row 0; `onBindViewHolder` fills them once per holder.
     */
    public static final class SlidesViewHolder extends BaseViewHolder {

        AutoScrollViewPager pager;
        CirclePageIndicator indicator;

        public SlidesViewHolder(View view) {
            super(view);
            pager = (AutoScrollViewPager) view.findViewById(R.id.pager);
            indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        }
    }

    public static final class SectionViewHolder
            extends BaseViewHolder implements View.OnClickListener {

        /**
         * Receives section indexes, not adapter positions.
         */
        public SectionClickListener listener;

        View header, moreButton;
        View body;
        ImageView image;
        TextView title;
        RecyclerView itemList;

        public SectionViewHolder(View view, SectionClickListener listener) {
            super(view);
            this.listener = listener;

            header = view.findViewById(R.id.market_section_header);
            moreButton = view.findViewById(R.id.market_section_more_btn);

            body = view.findViewById(R.id.market_section_body);
            image = (ImageView) view.findViewById(R.id.market_section_image);
            title = (TextView) view.findViewById(R.id.market_section_title);
            itemList = (RecyclerView) view.findViewById(R.id.market_section_items);

            // The more button, the whole row and the item list all send a tap to the same
            // `onClick`.
            moreButton.setOnClickListener(this);
            view.setOnClickListener(this);
            itemList.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // Subtracts one for the slides row, so the listener gets an index into the sections
            // list.
            listener.onSectionClick((getAdapterPosition() - 1));
        }

    }

    public interface SectionClickListener {
        void onSectionClick(int position);
    }

}
