package com.welmenex.irib.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list that can be pulled to refresh, shown in place or as a dialog.
 */
public abstract class RefreshableListFragment extends DialogFragment {

    /**
     * List type 1 is shown as a dialog without a title; 0 is a plain list.
     */
    private int listType;
    protected SwipeRefreshLayout swipeRefreshLayout;

    public void setListType(int listType) {
        this.listType = listType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listType == 1)
            setStyle(STYLE_NO_TITLE, 0);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    protected abstract void refreshList();

    protected void stopRefreshing() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }
}
