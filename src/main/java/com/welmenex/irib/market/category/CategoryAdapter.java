/*
 * Binds categories to a two-level expandable list: each category is a parent row and its
 * subcategories are child rows. The library adapter drives creation and binding. Parent rows turn
 * an arrow on expand and collapse. A parent without subcategories, or any child row, reports a
 * click to the OnCategoryClickListener with its caption and id. Icons are loaded with Glide from
 * an address built from the category id, with a placeholder shown while loading.
 */
package com.welmenex.irib.market.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.model.Category;
import com.welmenex.mobiletv.Saramad.R;

import java.util.List;

public final class CategoryAdapter extends ExpandableRecyclerAdapter {
    public interface OnCategoryClickListener {
        void onCategoryClick(String caption, int categoryId);
    }

	public final class CategoryViewHolder extends ParentViewHolder {
		final ImageView arrowView;
        TextView captionView;
        TextView countView;
        ImageView iconView;
        
        /**
         * Set in onBindParentViewHolder; when false, a click reports the category instead of
         * toggling expansion.
         */
        boolean hasChildren;
        /**
         * Holds the category id, set in the group bind. Leaf clicks report it as the id.
         */
        int categoryId;


		public CategoryViewHolder(View view) {
			super(view);
			arrowView = (ImageView)view.findViewById(R.id.arrow_expand_imageview);
            captionView = (TextView)view.findViewById(R.id.cat_caption);
            countView = (TextView)view.findViewById(R.id.cat_count);
            iconView = (ImageView)view.findViewById(R.id.cat_icon);
		}

		@SuppressLint("NewApi")
		@Override
		public final void setExpanded(boolean expanded) {
			super.setExpanded(expanded);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (expanded) {
					arrowView.setRotation(180f);
				} else {
					arrowView.setRotation(0f);
				}
			}

		}

		@Override
		public final void onExpansionToggled(boolean isExpanding) {
			super.onExpansionToggled(isExpanding);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				RotateAnimation rotateAnimation;
				if (isExpanding) {
					rotateAnimation = new RotateAnimation(180f, 0f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				} else {
					rotateAnimation = new RotateAnimation(-180f, 0f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				}

				rotateAnimation.setDuration(200);
				rotateAnimation.setFillAfter(true);
				arrowView.startAnimation(rotateAnimation);
			}
		}

		@Override
		public final void onClick(View view) {
			// Only rows with subcategories pass the click to ParentViewHolder, which expands or
			// collapses them.
			if (hasChildren) {
				super.onClick(view);
			} else {
				listener.onCategoryClick(
						captionView.getText().toString(), categoryId);
			}
		}
	}

	public final class SubcategoryViewHolder extends
			ChildViewHolder implements android.view.View.OnClickListener{
		TextView captionView;
        TextView countView;
        ImageView iconView;
        
        int categoryId;

		public SubcategoryViewHolder(View view) {
			super(view);
            captionView = (TextView)view.findViewById(R.id.cat_caption);
            countView = (TextView)view.findViewById(R.id.cat_count);
            iconView = (ImageView)view.findViewById(R.id.cat_icon);
            // Child rows register their own click listener, and every tap reports the subcategory.
            view.setOnClickListener(this);
		}

		@Override
		public final void onClick(View view) {
			listener.onCategoryClick(
					captionView.getText().toString(), categoryId);
		}
	}

	OnCategoryClickListener listener;
    Context context;
    private LayoutInflater inflater;

	/**
	 * groups must hold Category items, because both bind methods cast each parent and child to
	 * Category.
	 */
	public CategoryAdapter(Context context, List<? extends ParentListItem> groups, OnCategoryClickListener listener) {
		super(groups);
		this.context = context;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final ParentViewHolder onCreateParentViewHolder(ViewGroup parent) {
		View v = inflater.inflate(R.layout.cat_row, parent, false);
		return new CategoryViewHolder(v);
	}

	@Override
	public final void onBindParentViewHolder(ParentViewHolder holder, int parentPosition,
			ParentListItem group) {
		CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
		Category category = (Category) group;
		
		// Every field is rewritten on each bind because holders are recycled between positions.
		categoryHolder.categoryId = category.categoryId;
		categoryHolder.hasChildren = category.hasSubcategories();
        categoryHolder.captionView.setText(category.name);
		// Parents set the count through AppUtils.setTextOrHide, while child rows set the count
		// text directly.
		AppUtils.setTextOrHide(categoryHolder.countView, category.count);
        Glide.with(context).load("http://dl.media-app.example/app/cats/" + category.categoryId + ".png")
        	.placeholder(R.drawable.image_placeholder)
            .into(categoryHolder.iconView);
		// The arrow is shown only on rows that can expand, matching the hasChildren flag used in
		// onClick.
		categoryHolder.arrowView.setVisibility(category.hasSubcategories() ? View.VISIBLE : View.GONE);
	}

	@Override
	public final ChildViewHolder onCreateChildViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.subcat_row, parent, false);
        return new SubcategoryViewHolder(v);
	}

	@Override
	public final void onBindChildViewHolder(ChildViewHolder holder, int childPosition,
			Object child) {
		SubcategoryViewHolder subcategoryHolder = (SubcategoryViewHolder) holder;
		Category subcategory = (Category) child;
		// The id is stored on the holder so onClick can report it without looking the item up
		// again.
		subcategoryHolder.categoryId = subcategory.categoryId;
        subcategoryHolder.captionView.setText(subcategory.name);
        subcategoryHolder.countView.setText(subcategory.count);
        Glide.with(context).load("http://dl.media-app.example/app/cats/" + subcategory.categoryId + ".png")
        	.placeholder(R.drawable.image_placeholder)
            .into(subcategoryHolder.iconView);
	}
}
