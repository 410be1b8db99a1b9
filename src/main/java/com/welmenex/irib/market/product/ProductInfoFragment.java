/*
 * Fills a product detail page from the fragment's arguments: the year and length with localized
 * digits, an HTML description, a teaser button and two rows of tag chips for genres and tags. The
 * teaser button is visible only when the teaser string is non-empty, and tapping it plays that
 * stream under the product name. Tapping a chip opens a product list filtered by the chip's tag,
 * with a caption made of the section title and the chip title. The fragment is the chip listener
 * for both tag views and removes itself from them in onDestroyView.
 */
package com.welmenex.irib.market.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.KeyValue;
import com.welmenex.irib.market.model.ProductsParams;
import com.welmenex.irib.ui.widgets.TagView;
import com.welmenex.mobiletv.Saramad.R;

import ir.privavik.BetterFragment;

import java.util.ArrayList;
import java.util.List;

public final class ProductInfoFragment extends BetterFragment implements View.OnClickListener,
        TagView.OnTagClickListener {

        /**
         * Both are kept as fields because onClick reads them after onCreateView has returned.
         */
        String productName = "";
        String teaser = "";
    TagView genresView, tagsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_product_info, container, false);

        // These defaults apply only when no arguments bundle was set.
        String desc = "", year = "", length = "";
        ArrayList<KeyValue> genres = new ArrayList<>();
        ArrayList<KeyValue> tags = new ArrayList<>();

        Bundle args = getArguments();
        if (args != null) {
          productName = args.getString("productName");
          teaser = args.getString("productTeaser");
          desc = args.getString("productDesc");
          year = args.getString("productYear");
          length = args.getString("productLength");
          genres = args.getParcelableArrayList("productGenres");
          tags = args.getParcelableArrayList("productTags");
        }

        // The year and length pass through localizeDigits and are then placed into their format
        // strings.
        AppUtils.setTextById(view, R.id.product_year, String.format(getString(R.string.product_year), AppUtils.localizeDigits(getActivity(), year)));
        AppUtils.setTextById(view, R.id.product_length, String.format(getString(R.string.product_minutes), AppUtils.localizeDigits(getActivity(), length)));
        AppUtils.setTextById(view, R.id.product_description, android.text.Html.fromHtml(desc));
        // An empty teaser hides the button, so onClick is only reached when there is a stream to
        // play.
        view.findViewById(R.id.product_teaser_btn).setVisibility(teaser.isEmpty() ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.product_teaser_btn).setOnClickListener(this);

        // The list can be null when the bundle lacks the key; the chip row is then left unset.
        if (genres != null) {
          genresView = (TagView) view.findViewById(R.id.product_genres);
          List<TagView.TagItem> tagViews = new ArrayList<>();
          for (KeyValue kv : genres)
            tagViews.add(new TagView.TagItem(kv.value, kv.key,
                    getResources().getColor(R.color.theme_accent_alt)));
          genresView.setTags(tagViews, " ", getString(R.string.product_genres_title),
                  getResources().getColor(R.color.secondary_text_dark));
          // Setting this fragment as the listener routes chip taps to onTagClick; onDestroyView
          // clears it.
          genresView.tagClickListener = this;
        }

        if (tags != null) {
          tagsView = (TagView) view.findViewById(R.id.product_tags);
          List<TagView.TagItem> tagViews = new ArrayList<>();
          for (KeyValue kv : tags)
            tagViews.add(new TagView.TagItem(kv.value, kv.key,
                    getResources().getColor(R.color.theme_main_alt)));
          tagsView.setTags(tagViews, " ", getString(R.string.product_tags_title),
                  getResources().getColor(R.color.secondary_text_dark));
          tagsView.tagClickListener = this;
        }

        return view;
    }

    @Override
    public void onTagClick(int viewId, String tag, String title) {
      // The view id picks which section title starts the caption; a genre chip titled T gives
      // "<genres title> T", and an unknown id gives " T".
      String search = "";
      switch (viewId) {
        case R.id.product_genres: search = getString(R.string.product_genres_title); break;
        case R.id.product_tags: search = getString(R.string.product_tags_title); break;
      }

      Intent intent = new Intent(getActivity(), ProductsListActivity.class);
      intent.putExtra("caption", search + " " + title);

      ProductsParams params = new ProductsParams();
      // Only the tag filter is set; every other filter keeps its ProductsParams default.
      params.tag = tag;

      intent.putExtra("productsParams", params);
      startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_teaser_btn:
                AppUtils.playStream(getActivity(), productName, teaser);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // A tag view stays null when its list was absent, and the catch absorbs the resulting
        // exception.
        try {
            tagsView.tagClickListener = null;
            genresView.tagClickListener = null;
        } catch (Exception e) {
            // ignored
        }
        super.onDestroyView();
    }
}
