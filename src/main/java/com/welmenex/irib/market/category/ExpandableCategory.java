/*
 * Adapts Category to the expandable list library: its subcategories become child rows, and every
 * category starts collapsed.
 */
package com.welmenex.irib.market.category;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.welmenex.irib.market.model.Category;

import java.util.List;

public final class ExpandableCategory extends Category implements ParentListItem {

	@Override
	public final List<?> getChildItemList() {
		return subcategories;
	}

	@Override
	public final boolean isInitiallyExpanded() {
		return false;
	}
}
