/*
 * Feeds a ViewPager with one inflated image page per Slide, loads each picture through Glide and
 * passes taps to an OnSlideClickListener with the slide's link. Pages are plain views:
 * instantiateItem adds the view to the container and returns that view as the page key,
 * isViewFromObject matches by identity, and destroyItem removes the view.
 */
package com.welmenex.irib.market.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.model.Slide;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class SlidePagerAdapter extends PagerAdapter {

    private List<Slide> slides;
    Context context;
    LayoutInflater inflater;
    OnSlideClickListener listener;

    public SlidePagerAdapter(Context context, List<Slide> slides, OnSlideClickListener listener) {
        this.context = context;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.slides = slides;
        this.listener = listener;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        View v = inflater.inflate(R.layout.slide_pager_item, container, false);

        final Slide slide = slides.get(position);
        final ImageView slideImageView = (ImageView) v.findViewById(R.id.slide_image);
        // The slide's colour fills the ImageView background, which shows before Glide's image
        // loads and behind any transparent parts of it.
        slideImageView.setBackgroundColor(slide.backgroundColor);
        Glide.with(context)
                .load(slide.imageUrl)
                .into(slideImageView);

        // The link is captured once per page. The listener is called without a null check, so it
        // must be non-null whenever a page can be tapped.
        final String link = slide.link;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                listener.onSlideClick(link);
            }
        });

        container.addView(v);
        return v;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public final int getCount() {
        // Reads the size on every call, because the constructor keeps the caller's list by
        // reference rather than copying it.
        return slides.size();
    }

    public interface OnSlideClickListener {
        void onSlideClick(String link);
    }

}
