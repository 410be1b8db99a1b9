/*
 * Callback a host activity implements so the fragment can send it to its products tab.
 */
package com.welmenex.irib.market.category;

public interface CategoryListener {
    void selectProductsTab();
}
