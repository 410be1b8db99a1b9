package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list (linear or grid layout) that asks its pager for the next page when its last item shows.
 */
public class EndlessRecyclerView extends RecyclerView {

    public interface Pager {
        boolean canLoadMore();

        void loadNextPage();
    }

    private Pager pager;

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                int count = layoutManager.getItemCount();
                if (pager != null && count > 0 && layoutManager.findLastVisibleItemPosition() == count - 1
                        && pager.canLoadMore())
                    pager.loadNextPage();
            }
        });
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }
}
