/*
 * Binds a list of channels to card views that show each name and icon, and reports taps by
 * position to an OnChannelClickListener. The list is kept by reference, so whatever the caller
 * changes in it is what later bindings read.
 */
package com.welmenex.irib.channel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.channel.model.Channel;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ChannelsAdapter extends RecyclerView.Adapter {
  private List<Channel> channels;
  private Context context;
  private OnChannelClickListener listener;

  public ChannelsAdapter(Context context, List<Channel> channels, OnChannelClickListener listener){
    this.context = context;
    this.channels = channels;
    this.listener = listener;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
    .inflate(R.layout.channels_card_item, parent, false);
    return new ChannelViewHolder(v, listener);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
    Channel channel = channels.get(i);
    viewHolder.nameView.setText(channel.name);
    // Glide loads channel.icon into the logo view of the recycled holder.
    Glide.with(context).load(channel.icon).into(viewHolder.logoView);
  }

  @Override
  public int getItemCount() {
    // A null list shows no items.
    return (channels != null ? channels.size() : 0);
  }

  public static final class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public OnChannelClickListener listener;
    ImageView logoView;
    TextView nameView;

    public ChannelViewHolder(View itemView, OnChannelClickListener listener) {
      super(itemView);
      logoView = (ImageView) itemView.findViewById(R.id.channel_logo);
      nameView = (TextView) itemView.findViewById(R.id.channel_name);
      this.listener = listener;
      // The whole card responds to taps, not just the logo or the name.
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition gives the holder's current place in the list, which the listener uses
      // as an index into the same channels.
      listener.onItemClick(getAdapterPosition());
    }
  }

  public interface OnChannelClickListener {
    /**
     * The position indexes the list that was given to the adapter.
     */
    public void onItemClick(int position);
  }
}
