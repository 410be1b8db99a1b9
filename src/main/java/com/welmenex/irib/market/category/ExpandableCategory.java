package com.welmenex.irib.market.category;

import com.welmenex.irib.market.model.Category;

import java.util.List;

public final class ExpandableCategory extends Category implements com.a.a.b.a_2 {

	@Override
	public final List<?> a() {
		return subcategories;
	}
}
