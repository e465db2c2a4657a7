package com.cysaro.dronalite.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cysaro.dronalite.vo.UserListRow;

import java.util.List;

import app.category.UserListAdapter;

/**
 * User list that asks its listener for the next page when the last row scrolls into view; a
 * loading footer stays under the rows.
 */
public class EndlessUserListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener loadMoreListener;
    private UserListAdapter rowAdapter;
    private View footer;
    private boolean loading;

    public EndlessUserListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EndlessUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessUserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnScrollListener(this);
    }

    /**
     * The activity is the listener; it is asked again after the next appendRows.
     */
    public void setLoadMoreListener(Activity listener, Context context) {
        loadMoreListener = (OnLoadMoreListener) listener;
    }

    public void setRowAdapter(UserListAdapter adapter) {
        rowAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * Adds the footer layout; call before setRowAdapter.
     */
    public void showLoadingFooter(int layoutRes) {
        if (footer == null) {
            footer = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
            addFooterView(footer, null, false);
        }
    }

    public void appendRows(List<UserListRow> rows) {
        rowAdapter.rows.addAll(rows);
        rowAdapter.notifyDataSetChanged();
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loadMoreListener == null || rowAdapter == null || rowAdapter.getCount() == 0) {
            return;
        }
        if (!loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }
}
