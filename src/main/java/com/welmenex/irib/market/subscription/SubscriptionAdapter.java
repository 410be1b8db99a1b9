/*
 * Lists subscription plans in a ListView adapter, one row per Stats item showing a duration label
 * and its price. Rows are recycled through convertView. The views found in a row are cached in a
 * SubscriptionViewHolder stored as the view's tag.
 */
package com.welmenex.irib.market.subscription;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenex.irib.market.model.Stats;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class SubscriptionAdapter extends BaseAdapter {
	private List<Stats> subscriptions;
	private LayoutInflater inflater;
	
	/**
	 * Caches the two TextViews so that recycled rows skip findViewById.
	 */
	static final class SubscriptionViewHolder {
	    TextView typeView;
	    TextView priceView;
	}

	public SubscriptionAdapter(Context context, List<Stats> subs) {
		subscriptions = subs;
		inflater = LayoutInflater.from(context);
	}
		
	private Stats getSubscription(int index) {
		return subscriptions.get(index);
	}

	@Override
	public final int getCount() {
		// subscriptions must not be null, since size() is called on it directly.
		return subscriptions.size();
	}

	@Override
	public final Object getItem(int position) {
		return getSubscription(position);
	}

	@Override
	public final long getItemId(int position) {
		// The row position doubles as the id, so ids change when the list changes.
		return position;
	}


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	SubscriptionViewHolder holder;
    	Stats sub = getSubscription(position);
        if (convertView == null) {
            holder = new SubscriptionViewHolder();
            convertView = inflater.inflate(R.layout.subscription_row, null);
            holder.typeView = (TextView)convertView.findViewById(R.id.sub_type);
            holder.priceView = (TextView)convertView.findViewById(R.id.sub_price);
            convertView.setTag(holder);
        } else {
        	// A recycled view carries the holder set when it was first inflated, so this cast
        	// matches.
        	holder = (SubscriptionViewHolder)convertView.getTag();
        }

        int type;
        // Only 3, 6 and 12 months have their own label. Any other number, including 0, falls back
        // to the one-month label.
        switch (sub.months) {
			case 3:
				type = R.string.subscription_type_three_months;
				break;		
			case 6:
				type = R.string.subscription_type_six_months;
				break;		
			case 12:
				type = R.string.subscription_type_one_year;
				break;		
			default:
				type = R.string.subscription_type_one_month;
				break;
		}
		// The int overload of setText takes a string resource id, which the switch above chose.
		holder.typeView.setText(type);
    	holder.priceView.setText(sub.price);
        return convertView;
    }
}
