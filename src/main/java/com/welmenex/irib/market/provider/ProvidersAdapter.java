/*
 * Binds a list of providers to grid rows showing each provider's name and avatar, and reports row
 * taps to a listener by adapter position. The adapter keeps the list reference it was given; each
 * view holder stores the same listener and forwards clicks from its whole row.
 */
package com.welmenex.irib.market.provider;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.model.Provider;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ProvidersAdapter extends RecyclerView.Adapter<ProvidersAdapter.ProviderViewHolder> {

    private List<Provider> providers;
    private Context context;
    private ProvidersAdapter.OnProviderClickListener listener;

    public ProvidersAdapter(Context context, List<Provider> providers, ProvidersAdapter.OnProviderClickListener listener) {
        this.context = context;
        this.providers = providers;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return providers != null ? providers.size() : 0;
    }

    @Override
    public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate layout view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.providers_row, parent, false);
        return new ProviderViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(ProviderViewHolder holder, int position) {
        Provider item = providers.get(position);
        // Set provider name
        holder.nameView.setText(item.name);

        // Image loading errors are only logged, so one bad avatar does not stop the row from
        // binding; the placeholder shows while loading.
        try {
            Glide.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.image_placeholder)
                    .into(holder.avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnProviderClickListener {
        void onProviderClick(int position);
    }

    /**
     * Providers recycler view holder
     */
    public static final class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView avatar;
        TextView nameView;
        public OnProviderClickListener listener;

        public ProviderViewHolder(View itemView, OnProviderClickListener listener) {
            super(itemView);
            // Initialize view
            avatar   = (ImageView) itemView.findViewById(R.id.provider_avatar);
            nameView = (TextView) itemView.findViewById(R.id.provider_name);
            // Save click listener
            this.listener = listener;

            // Prepare item click
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
            // changing, and that value is passed on as it is.
            listener.onProviderClick(getAdapterPosition());
        }
    }
}
