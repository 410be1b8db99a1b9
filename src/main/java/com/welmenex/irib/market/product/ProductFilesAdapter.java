/*
 * Shows a list of media files, picking one of two row layouts for each file by its quality value.
 * A file with quality above zero gets a row with a title, a size text and a bitrate icon; any
 * other file gets a row with only a title. getItemViewType and getView use the same test, so a
 * recycled row handed back by the list was built from the layout its holder expects. Each row
 * keeps its view holder in its tag, so the child lookups happen only once per inflated row.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.market.model.MediaFile;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ProductFilesAdapter extends BaseAdapter {

  private List<MediaFile> items;
  private LayoutInflater inflater;

  public ProductFilesAdapter(Context context, List<MediaFile> items) {
    this.items = items;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getItemViewType(int position) {
    // The type must agree with the quality test in getView, because the list recycles rows by type
    // and getView casts and fills the holder as if the layout matched.
    return items.get(position).quality > 0 ? 1 : 0;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids are not stable if the list changes.
    return position;
  }

  static final class FileViewHolder {
    TextView title;
    ImageView bitrate;
    TextView size;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MediaFile file = items.get(position);
    int quality = file.quality;
    View view;
    FileViewHolder holder;
    // Rows from the simpler layout leave bitrate and size null; the quality test below keeps them
    // from being touched.
    if (convertView == null) {
      holder = new FileViewHolder();
      if (quality > 0) {
        view = inflater.inflate(R.layout.product_files_row, null);
        holder.bitrate = (ImageView) view.findViewById(R.id.product_file_bitrate);
        holder.size = (TextView) view.findViewById(R.id.product_file_size);
      } else view = inflater.inflate(R.layout.product_files_row_adaptive, null);
      holder.title = (TextView) view.findViewById(R.id.product_file_title);
      view.setTag(holder);
    }
    else {
      view = convertView;
      holder = (FileViewHolder) view.getTag();
    }

    // An empty title falls back to the quality label, so quality must be a valid index into
    // QUALITY_LABELS, and into QUALITY_ICONS when it is positive; for example, quality 0 with an
    // empty title shows QUALITY_LABELS[0].
    if (file.title.length() > 0) holder.title.setText(file.title);
    else holder.title.setText(MediaFile.QUALITY_LABELS[quality]);
    if (quality > 0) {
      holder.size.setText(file.size);
      holder.bitrate.setImageResource(MediaFile.QUALITY_ICONS[quality]);
    }

    return view;
  }
}
