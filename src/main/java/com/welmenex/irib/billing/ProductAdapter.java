/*
 * Shows the products kept from server task 30 as rows of title and price, reusing inflated rows
 * through a ViewHolder tag. getItem hands back the Product, which is how the activity's click
 * handler tells a product tap from a payment option tap.
 */
package com.welmenex.irib.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenex.irib.billing.iab.Product;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class ProductAdapter extends BaseAdapter {
    private List<Product> products;
    private LayoutInflater inflater;

    public ProductAdapter(final Context activity, final List<Product> products) {
        this.products = products;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public final int getCount() {
        return this.products.size();
    }

    @Override
    public final Object getItem(final int i) {
        return this.products.get(i);
    }

    @Override
    public final long getItemId(final int i) {
        // Position serves as the id.
        return i;
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup viewGroup) {
        final Product product = this.products.get(position);
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = this.inflater.inflate(R.layout.iab_sku_row, null);
            viewHolder.title = (TextView) view.findViewById(R.id.sku_title);
            viewHolder.price = (TextView) view.findViewById(R.id.sku_price);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Title and price come from the server's product list, not from the store's inventory.
        viewHolder.title.setText(product.title);
        viewHolder.price.setText(product.price);
        return view;
    }

    static final class ViewHolder {
        TextView title;
        TextView price;
    }
}
