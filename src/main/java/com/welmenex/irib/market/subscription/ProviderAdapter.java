/*
 * Shows the user's provider subscriptions in a RecyclerView, one row per ProviderPackage with
 * avatar, name, and start and end dates. Each holder passes a row tap to the
 * OnProviderClickListener with the adapter position. The listener uses that position to index the
 * same list it gave the adapter.
 */
package com.welmenex.irib.market.subscription;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.model.ProviderPackage;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.ProviderViewHolder> {

    public static interface OnProviderClickListener {
        void onProviderSelected(int position);
    }
    
    public static final class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView avatarView;
        TextView  nameView;
        TextView  startDateView;
        TextView  endDateView;
        
        public OnProviderClickListener listener;

        public ProviderViewHolder(View itemView, OnProviderClickListener listener) {
            super(itemView);
            avatarView = (ImageView)itemView.findViewById(R.id.provider_avatar);
            nameView = (TextView)itemView.findViewById(R.id.provider_name);
            startDateView = (TextView)itemView.findViewById(R.id.sub_start_date);
            endDateView = (TextView)itemView.findViewById(R.id.sub_end_date);
            this.listener = listener;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            // getAdapterPosition gives the row's position at click time, and RecyclerView returns
            // NO_POSITION (-1) while a row is being removed or not yet laid out.
            listener.onProviderSelected(getAdapterPosition());
        }
    }

    /**
     * The caller's list is held by reference, so the listener and the adapter index the same
     * entries.
     */
    private List<ProviderPackage> providers;
    private Context context;
    private OnProviderClickListener listener;

    public ProviderAdapter(Context c, List<ProviderPackage> subs, OnProviderClickListener l) {
        context = c;
        providers = subs;
        listener = l;
    }
    @Override
    public final int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data arrives.
        return providers != null? providers.size() : 0;
    }
    @Override
    public final ProviderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.provider_sub_row, viewGroup, false);
        return new ProviderViewHolder(v, listener);
    }
    @Override
    public final void onBindViewHolder(final ProviderViewHolder holder, int i) {
        ProviderPackage provider = providers.get(i);
        holder.nameView.setText(provider.name);
        // Each date is passed as the argument to its localized format string.
        holder.startDateView.setText(String.format(context.getString(R.string.subscription_start_date), provider.startDate));
        holder.endDateView.setText(String.format(context.getString(R.string.subscription_end_date), provider.endDate));
        // Any exception thrown while starting the image load is logged, so the text fields of the
        // row stay bound.
        try {
			Glide.with(context).load(provider.avatar)
	        .placeholder(R.drawable.image_placeholder)
	        .into(holder.avatarView);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
