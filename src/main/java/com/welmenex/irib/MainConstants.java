/*
 * Static lookup tables for the home screen and tabbed sections: resource ids, image names, tab
 * titles and a color palette. featuredIds, featuredImageNames and featuredDrawables are parallel
 * arrays that MainFragment reads by one shared index, so their order and length must stay matched.
 * sectionCounts is computed from three title arrays when the class loads.
 */
package com.welmenex.irib;

import com.welmenex.mobiletv.Saramad.R;

import java.util.Random;

public final class MainConstants {

	public static final String[] sectionKeys = new String[]{"tv", "radio", "webcam", "provider"};

	/**
	 * Entry i here, in featuredImageNames and in featuredDrawables describe the same tile,
	 * starting with the film tile.
	 */
	public static int[] featuredIds = new int[]{
			R.id.main_featured_film,
			R.id.main_featured_learn,
			R.id.main_featured_clip,
			R.id.main_featured_radio,
			R.id.main_featured_tv,
			R.id.main_featured_ziarat
	};

	public static String[] featuredImageNames = new String[]{
			"movie.png",
			"learn.png",
			"clip.png",
			"radio.png",
			"tv.png",
			"ziarat.png"
	};

	public static int[] featuredDrawables = new int[]{
			R.drawable.movie_large,
			R.drawable.learn_large,
			R.drawable.clip_large,
			R.drawable.radio_large,
			R.drawable.tv_large,
			R.drawable.ziarat_large
	};

	public static int[] marketTabTitles = new int[]{
			R.string.market_section_home,
			R.string.market_section_categories,
			R.string.market_section_news,
			R.string.market_section_providers
	};

	/**
	 * Same four titles as marketTabTitles, but a separate array, so editing one leaves the other
	 * as it is.
	 */
	public static int[] learningTabTitles = new int[]{
			R.string.market_section_home,
			R.string.market_section_categories,
			R.string.market_section_news,
			R.string.market_section_providers
	};

	public static int[] profileSectionTitles = new int[]{
			R.string.profile_section_info,
			R.string.profile_section_purchases,
			R.string.profile_section_subscriptions,
			R.string.profile_section_favorites
	};

	public static int[] providerSectionTitles = new int[]{
			R.string.provider_section_categories,
			R.string.provider_section_products
	};

	public static int[] productSectionTitles = new int[]{
			R.string.product_section_desc,
			R.string.product_section_cast,
			R.string.product_section_related,
			R.string.product_section_review
	};

	/**
	 * Differs from productSectionTitles only at index 2, so both give four tabs in the same order.
	 */
	public static int[] productSectionTitlesWithPack = new int[]{
			R.string.product_section_desc,
			R.string.product_section_cast,
			R.string.product_section_pack_products,
			R.string.product_section_review
	};

	public static int[] personSectionTitles = new int[]{
			R.string.person_section_bio,
			R.string.person_section_gallery,
			R.string.person_section_activities
	};

	public static int[] tvSectionTitles = new int[]{
			R.string.tv_section_sarasari,
			R.string.tv_section_international,
			R.string.tv_section_ostani
	};

	public static int[] radioSectionTitles = new int[]{
			R.string.radio_section_sarasari,
			R.string.radio_section_international,
			R.string.radio_section_ostani
	};

	public static int[] webcamSectionTitles = new int[]{
			R.string.webcam_section_relegious
	};

	/**
	 * Static initializers run in text order, so this reads the three arrays above and gives {3, 3,
	 * 1}; placed above them it would hit null and fail at class load.
	 */
	public static int[] sectionCounts = new int[]{
			tvSectionTitles.length,
			radioSectionTitles.length,
			webcamSectionTitles.length
	};

	public static int[] channelSectionTitles = new int[]{
			R.string.channel_section_programs,
			R.string.channel_section_play,
			R.string.channel_section_about
	};

	/**
	 * Sixteen color resource ids, the pool for pickRandomColor.
	 */
	public static int[] materialColors = {
			R.color.md_red800,
			R.color.md_pink800,
			R.color.md_purple800,
			R.color.md_indigo800,
			R.color.md_lightblue800,
			R.color.md_cyan800,
			R.color.md_teal800,
			R.color.md_green800,
			R.color.md_lightgreen800,
			R.color.md_lime800,
			R.color.md_yellow800,
			R.color.md_orange800,
			R.color.md_deeporange800,
			R.color.md_brown800,
			R.color.md_grey800,
			R.color.md_bluegrey800
	};

	/**
	 * Picks from materialColors with the given Random; the bound is the length, so any of them,
	 * the last one too, can be the result.
	 */
	public static int pickRandomColor(Random rand) {
		return materialColors[rand.nextInt(materialColors.length)];
	}
}
