/*
 * Feeds the payment options from server task 18 to the purchase screen's list, one row each with
 * title, description and icon. Rows are inflated once and reused: the ViewHolder stored as the
 * view's tag keeps the three child views, so a recycled row skips findViewById. A store row shows
 * the icon of that store's installed app, looked up by package name in MarketInfo.packageNames at
 * the same index the activity's MARKETS uses; a BANK row uses a bundled drawable. getItem returns
 * the PaymentOption itself, which the activity's click handler casts.
 */
package com.welmenex.irib.billing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.irib.billing.iab.PaymentOption;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.MarketInfo;

import java.util.List;

public final class PaymentOptionAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PaymentOption> gateways;

    public PaymentOptionAdapter(Context ctx, List<PaymentOption> gateways) {
        this.gateways = gateways;
        this.context = ctx;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public final int getCount() {
        return this.gateways.size();
    }

    @Override
    public final Object getItem(final int i) {
        return this.gateways.get(i);
    }

    @Override
    public final long getItemId(final int i) {
        // Position doubles as the id; the activity reads items with getItemAtPosition, not by id.
        return i;
    }

    static final class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup viewGroup) {
        final PaymentOption gateway = this.gateways.get(position);
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = this.inflater.inflate(R.layout.iab_gateway_row, null);
            viewHolder.title = (TextView) view.findViewById(R.id.iab_gateway_title);
            viewHolder.description = (TextView) view.findViewById(R.id.iab_gateway_desc);
            viewHolder.icon = (ImageView) view.findViewById(R.id.iab_gateway_icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.title.setText(gateway.title);
        viewHolder.description.setText(gateway.description);
        switch (gateway.type) {
            case MYKET:
                Drawable myketIcon;
                try {
                    // Index 2 is the MYKET entry, matching MARKETS; if that app is not installed
                    // the lookup throws and the icon is cleared.
                    myketIcon = context.getPackageManager().getApplicationIcon(MarketInfo.packageNames[2]);
                } catch (PackageManager.NameNotFoundException ignored) {
                    myketIcon = null;
                }
                viewHolder.icon.setImageDrawable(myketIcon);
                break;
            case IRANCELL:
                Drawable irancellIcon;
                try {
                    // Index 3 matches IRANCELL in MARKETS.
                    irancellIcon = context.getPackageManager().getApplicationIcon(MarketInfo.packageNames[3]);
                } catch (PackageManager.NameNotFoundException ignored) {
                    irancellIcon = null;
                }
                viewHolder.icon.setImageDrawable(irancellIcon);
                break;
            case BAZAAR:
                Drawable bazaarIcon;
                try {
                    // Index 0 matches BAZAAR in MARKETS.
                    bazaarIcon = context.getPackageManager().getApplicationIcon(MarketInfo.packageNames[0]);
                } catch (PackageManager.NameNotFoundException ignored) {
                    bazaarIcon = null;
                }
                viewHolder.icon.setImageDrawable(bazaarIcon);
                break;
            case BANK:
                viewHolder.icon.setImageResource(R.drawable.shaparak);
                break;
        }
        return view;
    }
}
