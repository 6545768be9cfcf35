/*
 * Fills the product info tab from the owning ProductDetailActivity's product map: the name, the
 * formatted price, an add-to-cart button and an image slider. onStart parses the category id,
 * price and minimum order from their string values and shows the name and price. It wires the
 * button to open AddToCartDialog and gives the ';'-split image names to a ProductImageAdapter tied
 * to a CirclePageIndicator. Only the product id comes from the arguments set by newInstance. Every
 * other value is read from the activity's map each time onStart runs.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;
import ru.ralbevel.ezcatalog_id00581.ImageSlider.CirclePageIndicator;
import ru.ralbevel.ezcatalog_id00581.R;

public class ProductInfoFragment extends Fragment {

    private ProductDetailActivity activity;
    private long productId;
    private long categoryId;
    private HashMap<String, String> productParams;
    private TextView nameView;
    private TextView priceView;
    private Button addToCartButton;
    private Double price;
    private Double minOrder;
    private String pack;
    private AddToCartDialog dialog;

    ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

    public static ProductInfoFragment newInstance(long productId) {
        ProductInfoFragment fragment = new ProductInfoFragment();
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
        return inflater.inflate(R.layout.fragment_productdetail_info, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing is shown once the app helper reports shutdown.
        if (!AppHelper.getInstance().isShutdown()) {
            activity = (ProductDetailActivity) getActivity();
            productParams = activity.product;
            // Each parsed key must be present and numeric. Long.parseLong and Double.parseDouble
            // throw on null or on text such as "abc".
            categoryId = Long.parseLong(productParams.get("fcategory_id"));
            String name = productParams.get("fname");
            String number = productParams.get("fnumber");
            String images = productParams.get("fimages");
            // A price of "12.5" becomes 12.5 before formatPrice turns it into display text.
            price = Double.parseDouble(productParams.get("fprice"));
            pack = productParams.get("fpack");
            minOrder = Double.parseDouble(productParams.get("fminorder"));
            nameView = (TextView) activity.findViewById(R.id.productdetailname);
            nameView.setText(name);
            priceView = (TextView) activity.findViewById(R.id.productdetailprice);
            priceView.setText(AppHelper.getInstance().formatPrice(price));
            addToCartButton = (Button) activity.findViewById(R.id.productdetailaddtocart);
            addToCartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fields are read at click time, so the dialog gets the values set by the
                    // most recent onStart.
                    dialog = AddToCartDialog.newInstance(0, productId, categoryId, price, minOrder, pack, minOrder);
                    dialog.show(getActivity().getSupportFragmentManager(), "AddToCartDialog");
                }
            });
            // "a.jpg;b.jpg" yields two slider pages. The unsplit string also goes to the adapter,
            // which passes it on to the full-screen viewer.
            String[] imageUrls = images.split("\\;");
            ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
            pager.setAdapter(new ProductImageAdapter(activity, imageUrls, images));
            CirclePageIndicator mIndicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);
            mIndicator.setViewPager(pager);
        }
    }

}
