/*
 * Builds the fragments for the product detail tabs. getItem reads a TabInfo from the tag of the
 * tab at the same position in tabLayout and picks the fragment by its type. Type 0 gives the info
 * fragment, 1 the attributes, 2 the description and 5 a product list for that tab's index; any
 * other type yields null. Fragments are cached by position in a list, and restoreState refills
 * that list from the fragments the FragmentManager restores, so later getItem calls reuse them.
 * The public tabLayout must be set, with tagged tabs, before the first getItem call.
 */
package ru.ralbevel.ezcatalog_id00581.ProductDetail;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;

public class ProductDetailPagerAdapter extends FragmentStatePagerAdapter {

    public TabLayout tabLayout;
    /**
     * Sparse cache indexed by page position; gaps hold null until getItem or restoreState fills
     * them.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final FragmentManager fragmentManager;
    /**
     * Fixed at construction. Each position below it needs a tab in tabLayout, since getItem reads
     * that tab's tag.
     */
    private int tabCount;
    private long productId;

    public ProductDetailPagerAdapter(FragmentManager fm, int tabCount, long productId) {
        super(fm);
        this.fragmentManager = fm;
        this.tabCount = tabCount;
        this.productId = productId;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // A cached non-null fragment is returned as it is; a null slot falls through and is
        // rebuilt.
        if (fragments.size() > position) {
            fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }
        fragment = null;
        ProductDetailActivity.TabInfo tabInfo = (ProductDetailActivity.TabInfo) tabLayout.getTabAt(position).getTag();
        switch (tabInfo.type) {
            case 0:
                fragment = ProductInfoFragment.newInstance(productId);
                break;
            case 1:
                fragment = ProductAttrFragment.newInstance(productId);
                break;
            case 2:
                fragment = ProductDescrFragment.newInstance(productId);
                break;
            case 5:
                fragment = ProductListFragment.newInstanceForProduct(productId, tabInfo.index);
                break;
            default:
                break;
        }
        // Pads with nulls so that set can reach the position. Building page 3 into an empty list
        // first adds four nulls, then fills index 3.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state != null) {
            Bundle bundle = (Bundle)state;
            // The loader is set on the bundle before any fragment is read from it.
            bundle.setClassLoader(loader);
            fragments.clear();
            // saved fragments are stored under keys "f" + position
            for (String key: bundle.keySet()) {
                if (key.startsWith("f")) {
                    // The key "f2" gives index 2, so the fragment restored for page 2 lands in
                    // slot 2.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        fragments.set(index, f);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
