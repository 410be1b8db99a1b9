package com.welmenex.irib.market.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.welmenex.irib.Await;
import com.welmenex.mobiletv.Saramad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    static ProductActivity open(int id) {
        ProductActivity a = Robolectric.buildActivity(ProductActivity.class, new Intent()
                .putExtra("productID", id).putExtra("productName", "name " + id)
                .putExtra("productThumbImage", "http://dl.media-app.example/app/products/" + id + ".png")).setup().get();
        Await.until(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter() != null);
        return a;
    }

    @Test
    public void explore() {
        ProductActivity pack = open(1005);
        for (int i = 0; i < 3; i++) System.out.println("TAB " + ((TabLayout) pack.findViewById(R.id.tabs)).getTabAt(i).getText());
        Await.until(() -> pack.getSupportFragmentManager().getFragments().size() >= 2);
        for (Fragment f : pack.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
        RecyclerView list = pack.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.base_list);
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        System.out.println("TITLE " + pack.getTitle() + " year " + ((TextView) pack.findViewById(R.id.product_year)).getText());
    }
}
