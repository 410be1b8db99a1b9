/*
 * Shows Product items as grid cards in a RecyclerView, using a price mode fixed at construction to
 * choose the card layout and what the price line shows. The adapter passes its own list reference
 * to every holder, so adapter and holders read the same items. On a click, the holder looks up the
 * product at its current adapter position and hands the icon view and the product details to the
 * OnProductClickListener. The transition name is read once from resources and set on the icon at
 * click time, so the caller can start a shared-element transition from that view.
 */
package com.welmenex.irib.market.product;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.model.Product;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ProductListAdapter extends RecyclerView.Adapter {
	public interface OnProductClickListener {
		void onProductClick(View view, final int productId, final String productName, final String thumbImage);
	}

	// Int constants selecting how the price line of a card is shown.
	public static final class PriceMode {
		public static final int MODE_PRICELESS = 1;
		public static final int MODE_FREE_OR_PRICED = 2;
		public static final int MODE_DISCOUNTED = 3;

		private static final int[] MODES = { MODE_PRICELESS, MODE_FREE_OR_PRICED, MODE_DISCOUNTED };

		protected PriceMode() {
		}
	}

	/**
	 * Binds one card, and the whole card view is the click target, not just the icon.
	 */
	public static final class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public OnProductClickListener listener;
		String transitionName;
		ImageView icon;
		TextView nameView;
		TextView priceView;
		/**
		 * This is the adapter's list object, so products the owner adds later are visible here
		 * without building a new holder.
		 */
		private List<Product> products;

		public ProductViewHolder(View view, OnProductClickListener listener, List<Product> products, String transitionName) {
			super(view);
			this.products = products;
			icon = view.findViewById(R.id.item_icon);
			nameView = view.findViewById(R.id.item_name);
			priceView = view.findViewById(R.id.item_price);
			this.listener = listener;
			view.setOnClickListener(this);
			this.transitionName = transitionName;
		}

		@Override
		public void onClick(View view) {
			// View.setTransitionName exists only from API 21 (Lollipop), so older devices skip it
			// and get no shared-element animation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				icon.setTransitionName(transitionName);
			Product product = products.get(getAdapterPosition());
			listener.onProductClick(icon, product.productId, product.name, product.thumbnail);
		}
	}

	private Context context;
	private List<Product> products;
	private OnProductClickListener listener;
	private int priceMode;
	private String transitionName;

	public ProductListAdapter(Context context, List<Product> products, OnProductClickListener listener, int priceMode) {
		this.context = context;
		this.products = products;
		this.listener = listener;
		this.priceMode = priceMode;
		transitionName = context.getString(R.string.transition_product_thumb_image);
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the adapter can be attached before any data has arrived.
		return products != null ? products.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// MODE_PRICELESS inflates a card layout without a price line; the other two modes use the
		// standard card.
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(priceMode == PriceMode.MODE_PRICELESS ? R.layout.products_card_item_priceless : R.layout.products_card_item, viewGroup, false);
		return new ProductViewHolder(view, listener, products, transitionName);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ProductViewHolder holder = (ProductViewHolder) viewHolder;
		Product product = products.get(position);
		holder.nameView.setText(product.name);
		// The drawable is set in both branches because holders are recycled, and a card reused
		// from a priced item would otherwise keep the coin icon. A price of 0 or less shows the
		// free label. MODE_DISCOUNTED shows the occupation field instead, and MODE_PRICELESS
		// leaves the price untouched.
		if (priceMode == PriceMode.MODE_FREE_OR_PRICED) {
			if (product.price > 0) {
				holder.priceView.setText(product.formattedPrice);
				holder.priceView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coins, 0, 0, 0);
			} else {
				holder.priceView.setText(context.getString(R.string.product_price_free));
				holder.priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else if (priceMode == PriceMode.MODE_DISCOUNTED)
			holder.priceView.setText(product.occupation);
		try {
			// The placeholder color fills the icon while the thumbnail loads, and any exception
			// from Glide is printed without stopping the bind.
			Glide.with(context).load(product.thumbnail).placeholder(product.placeholderColor).into(holder.icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
