/*
 * Supplies the pages of an order's detail pager: position 0 is an OrderInfoFragment and position 1
 * is the product list, both built for the same order id. It keeps public references to the two
 * fragments so callers can reach the live pages. These references are set both when getItem
 * creates a page and when instantiateItem returns one the fragment manager already held.
 */
package ru.ralbevel.ezcatalog_id00581.OrderDetail;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class OrderDetailPagerAdapter  extends FragmentStatePagerAdapter
{
    /**
     * Set by the caller; any position other than 0 or 1 makes getItem return null.
     */
    private int pageCount;
    private long orderId;

    public OrderInfoFragment orderInfoFragment;
    public OrderDetailFragment productsFragment;

    public OrderDetailPagerAdapter(FragmentManager supportFragmentManager, int pageCount, long orderId)
    {
        super(supportFragmentManager);
        this.pageCount = pageCount;
        this.orderId = orderId;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                // getItem runs only when no saved fragment exists for the position, which is why
                // instantiateItem also refreshes these fields.
                orderInfoFragment = OrderInfoFragment.newInstance(orderId);
                return orderInfoFragment;
            case 1:
                productsFragment = OrderDetailFragment.newInstance(orderId);
                return productsFragment;
            default:
                return null;
        }
    }

    /** A page that the fragment manager restored after a re-creation comes here, not through getItem. */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object page = super.instantiateItem(container, position);
        if (page instanceof OrderInfoFragment) orderInfoFragment = (OrderInfoFragment) page;
        if (page instanceof OrderDetailFragment) productsFragment = (OrderDetailFragment) page;
        return page;
    }
}
