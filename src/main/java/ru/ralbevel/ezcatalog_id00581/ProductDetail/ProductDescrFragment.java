/*
 * Shows a product's HTML description in a WebView. The id given to newInstance is kept in the
 * arguments and restored in onCreate. Unless the app helper reports shutdown, onStart fetches the
 * description for that id from the catalog database and loads it as UTF-8 HTML.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductDescrFragment extends Fragment {

    private long productId;
    private ProductDetailActivity activity;
    private WebView descrWebView;

    public static ProductDescrFragment newInstance(long productId) {
        ProductDescrFragment fragment = new ProductDescrFragment();
        Bundle args = new Bundle();
        args.putLong("ProductID", productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getLong("ProductID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_productdetail_descr, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!AppHelper.getInstance().isShutdown()) {
            activity = (ProductDetailActivity) getActivity();
            String productText = AppHelper.getInstance().getCatalogDatabase().getProductDescription(productId);
            // The WebView is looked up through the activity, so it must already be in the
            // activity's view hierarchy when onStart runs.
            descrWebView = (WebView) activity.findViewById(R.id.product_descr);
            descrWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // loadDataWithBaseURL takes the HTML string as it is, without the URL encoding that
            // loadData needs for characters such as '#' or '%'.
            descrWebView.loadDataWithBaseURL(null,productText,"text/html", "utf-8", null);
        }
    }
}
