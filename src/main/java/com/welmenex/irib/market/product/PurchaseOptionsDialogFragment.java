/*
 * Dialog offering single, subscription and full purchase options. Arguments read in onCreate
 * decide whether the subscription choice appears. Each click is forwarded to listener and then the
 * dialog is dismissed. listener is never assigned here, so the caller must set it before the user
 * can tap an option.
 */
package com.welmenex.irib.market.product;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.mobiletv.Saramad.R;

public final class PurchaseOptionsDialogFragment extends DialogFragment implements View.OnClickListener {
	boolean subEnabled;
	int providerID;
	PurchaseOptionsListener listener;

	/**
	 * A theme of 0 with STYLE_NORMAL keeps the default dialog theme.
	 */
	public static PurchaseOptionsDialogFragment newInstance() {
		PurchaseOptionsDialogFragment f = new PurchaseOptionsDialogFragment();
		f.setStyle(STYLE_NORMAL, 0);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_purchase_options, container, false);
		view.findViewById(R.id.purchase_single_btn_layout).setOnClickListener(this);
		// The subscription option gets a click handler and becomes visible only when the provider
		// allows subscriptions.
		if (subEnabled) {
			view.findViewById(R.id.purchase_sub_btn_layout).setOnClickListener(this);
			view.findViewById(R.id.purchase_sub_btn_layout).setVisibility(View.VISIBLE);
		}
		view.findViewById(R.id.purchase_full_btn_layout).setOnClickListener(this);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle d = getArguments();
		if (d != null) {
			providerID = d.getInt("providerID");
			subEnabled = d.getBoolean("providerSubEnabled");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.purchase_single_btn_layout:
				listener.onSingleClicked();
				break;
			case R.id.purchase_sub_btn_layout:
				listener.onSubscriptionClicked();
				break;
			case R.id.purchase_full_btn_layout:
				listener.onFullClicked();
				break;
		}
		// Dismissal follows every click, whichever option was chosen.
		dismiss();
	}

	public interface PurchaseOptionsListener {
		void onSubscriptionClicked();

		void onFullClicked();

		void onSingleClicked();
	}
}
