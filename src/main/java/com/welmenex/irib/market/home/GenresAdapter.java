/*
 * Shows a list of genre `Banner` objects as RecyclerView rows, each with a title, an optional
 * count and an icon that Glide loads from a path built from the genre id. `onCreateViewHolder`
 * gives every `GenreViewHolder` the listener passed to the adapter. The holder finds its row views
 * once and turns a row tap into a call to `onGenreClick` with the row's adapter position. A null
 * genre list counts as zero rows, so nothing is bound.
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
import com.welmenex.irib.market.model.Banner;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class GenresAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Kept by reference, so an adapter built on a list the owner later clears or refills shows
     * those changes on its next bind.
     */
    private List<Banner> genres;
    private GenreClickListener listener;

    public GenresAdapter(Context context, List<Banner> genres, GenreClickListener listener) {
        this.context = context;
        this.genres = genres;

        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so `onBindViewHolder` is never reached and never reads
        // the null list.
        if (genres != null)
            return genres.size();
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.genres_row, parent, false);
        return new GenreViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GenreViewHolder genreHolder = ((GenreViewHolder)holder);
        // The RecyclerView passes a position from 0 to `getItemCount() - 1`, which indexes this
        // same list.
        Banner banner = genres.get(position);

        genreHolder.captionText.setText(banner.title);
        // An empty count hides the count view.
        AppUtils.setTextOrHide(genreHolder.countText, banner.count);

        // The icon address is built from the genre id.
        Glide.with(context).load("http://dl.content-host.example/app/genres/" + banner.id + ".png")
                .into(genreHolder.icon);

    }

    public static final class GenreViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set once in the constructor with the adapter's listener, so every row reports to the
         * same receiver.
         */
        public GenreClickListener listener;

        TextView captionText;
        TextView countText;

        ImageView icon;

        public GenreViewHolder(View view, GenreClickListener listener) {
            super(view);

            countText = (TextView) view.findViewById(R.id.genre_count);
            captionText = (TextView) view.findViewById(R.id.genre_caption);
            icon = (ImageView) view.findViewById(R.id.genre_icon);

            this.listener = listener;

            // Makes the whole row a tap target, not only its caption or icon.
            view.setClickable(true);
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // Sends the row's current adapter position, and the listener uses it to index its own
            // genre list.
            listener.onGenreClick(getAdapterPosition());
        }

    }

    public interface GenreClickListener {
        void onGenreClick(int position);
    }

}
