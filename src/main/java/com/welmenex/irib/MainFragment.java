/*
 * Home screen fragment showing six featured tiles, each with an image loaded from the network by
 * app language and a bundled placeholder. It walks the parallel arrays in MainConstants and slides
 * the tiles in from alternating sides. Clicks reach the host activity through
 * MainFragmentCallbacks, which onAttach requires and onDetach clears; the clip tile instead starts
 * ProviderActivity itself.
 */
package com.welmenex.irib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.market.provider.ProviderActivity;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

public final class MainFragment extends BetterFragment implements View.OnClickListener {

	public interface MainFragmentCallbacks {
		public void openSection(int section);
	}

	private MainFragmentCallbacks callbacks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.fragment_main, container, false);
		String lang = AppUtils.getAppLanguage(getActivity());
		Animation slideFromLeft =
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_left_slow);
		Animation slideFromRight =
				AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_right_slow);
		// i moves in step with featuredIds so it indexes the matching image name and placeholder.
		int i = 0;
		for (int id : MainConstants.featuredIds) {

			ViewGroup componentView = (ViewGroup) root.findViewById(id);
			componentView.setOnClickListener(this);

			ImageView featuredImage = (ImageView) componentView.findViewById(R.id.main_featured_image);
			// The language code, such as "fa", is part of the path, so each language has its own
			// image set; the bundled drawable shows until the download completes.
			Glide.with(getActivity()).load("http://dl.media-portal.example/app/home6/" + lang + "/" +
							MainConstants.featuredImageNames[i])
					.placeholder(MainConstants.featuredDrawables[i])
					.into(featuredImage);

			// Portrait slides odd tiles from the left and even ones from the right, landscape the
			// reverse; portrait i=0 gives 0 != 1, so slideFromRight. One Animation object is
			// shared by all tiles of a side.
			boolean landscape = getResources().getBoolean(R.bool.landscape);

			// alternate the slide direction per tile; the starting side depends on orientation
			if (i % 2 == (landscape ? 0 : 1)) {
				componentView.startAnimation(slideFromLeft);
			} else {
				componentView.startAnimation(slideFromRight);
			}

			++i;
		}
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast fails at attach time, with a clear message, when the host does not implement
		// MainFragmentCallbacks.
		try {
			callbacks = (MainFragmentCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement MainFragmentCallbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Five tiles go through the host's openSection; clicks on ids not listed do nothing.
		switch (v.getId()) {
			case R.id.main_featured_learn:
				callbacks.openSection(MainActivity.Section.LEARNING);
				break;
			case R.id.main_featured_clip:
				Intent providerIntent = new Intent(getActivity(), ProviderActivity.class);
				providerIntent.putExtra("providerID", 6);
				startActivity(providerIntent);
				break;
			case R.id.main_featured_film:
				callbacks.openSection(MainActivity.Section.FILM);
				break;
			case R.id.main_featured_ziarat:
				callbacks.openSection(MainActivity.Section.WEBCAM);
				break;
			case R.id.main_featured_radio:
				callbacks.openSection(MainActivity.Section.RADIO);
				break;
			case R.id.main_featured_tv:
				callbacks.openSection(MainActivity.Section.TV);
				break;
		}
	}
}
