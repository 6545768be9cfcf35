package ru.ralbevel.ezcatalog_id00581.ProductList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    private boolean loading;
    private LoadMoreListener listener;
    private ProductAdapter adapter;

    public View loadingView;
    /**
     * -1 means the total is not known yet.
     */
    private int totalCount = -1;

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }


    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void appendItems(List<Product> newItems,int count) {
        // Only the first positive count is kept; counts passed with later pages are ignored.
        if (totalCount==-1 && count>0) totalCount = count;
        removeFooterView(loadingView);
        if (newItems.size() != 0) {
            adapter.addAll(newItems);
            adapter.notifyDataSetChanged();
        }

        // Cleared even when the page was empty, so the next scroll to the end can request again.
        loading = false;
    }


    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        //set loading to true when the list reaches the scrolls end.

        if (loading) {
            return;
        }

        //If still waiting for the first page to be added.
        if (getAdapter() == null) return;
        if (getAdapter().getCount() == 0) return;

        //if the view has reached its end and we are not already loading.
        if ((firstVisible + visibleCount >= totalCount) && !loading) {
            // The parameter totalCount shadows the field and counts the list's rows.
            // this.totalCount is the total from appendItems. Requests continue while the total is
            // unknown (-1) or the row count is still below it.
            if (this.totalCount==-1 || (totalCount<this.totalCount)) {
                // Removes any footer already present so the loading view is never added twice.
                if (getFooterViewsCount() > 0) removeFooterView(loadingView);
                //add footer (loading view).
                addFooterView(loadingView);
                //set loading to true (prevents a whole heap loadMore() events from occurring.)
                loading = true;
                // The listener must be set before the first page fills the list. It must end with
                // appendItems, or loading stays true and no further pages are requested.
                listener.onLoadMore();
            }
        }

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setAdapter(ProductAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;  //we need to remember the adapter because getAdapter returns a wrapped adapter (for the footer view) and not an instance of ProductAdapter
    }

    public void setListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public void setLoadingView(int layoutIdToInflateIt) {
        LayoutInflater inflater = (LayoutInflater) super.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(layoutIdToInflateIt, null);
        // The footer is added here, before setAdapter is called.
        addFooterView(loadingView);
    }
}
