/*
 * Hosts the cart screen. onCreate places a CartFragment in the content frame under the tag
 * "CartFragment", and both AddToCartDialog callbacks look the fragment up by that tag to forward
 * removals and quantity changes to it. The toolbar's up button and a shutdown flag checked in
 * onResume both close the activity.
 */
package ru.ralbevel.ezcatalog_id00581;

import androidx.fragment.app.DialogFragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ralbevel.ezcatalog_id00581.Helper.ThemedActivity;
import ru.ralbevel.ezcatalog_id00581.dialogs.AddToCartDialog;

public class CartActivity extends ThemedActivity implements AddToCartDialog.AddToCartListener {

    private Toolbar toolbar;

    /**
     * Called by the dialog when an item is removed. If no fragment is attached under the tag, the
     * lookup returns null and the removal is dropped without any message.
     */
    @Override
    public void onRemoveItem(DialogFragment dialog, long id) {
        CartFragment cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag("CartFragment");
        if (cartFragment != null) {
            cartFragment.removeItem(id);
        }
    }

    @Override
    public void onAddToCart(DialogFragment dialog, long productId, long categoryId, Double qty,
                            Double price, Double amount) {
        // Only the quantity and price reach the fragment. The categoryId and amount values are
        // ignored on this screen.
        CartFragment cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag("CartFragment");
        if (cartFragment != null) {
            cartFragment.updateQuantity(productId, qty, price);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        CartFragment cartFragment = new CartFragment();

        FragmentTransaction cartFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag given here must match the string used in both callbacks, or their lookups find
        // nothing. Because replace swaps out any fragment already in the frame, a recreated
        // activity still shows a single cart.
        cartFragmentTransaction.replace(R.id.cart_content_frame, cartFragment, "CartFragment");
        cartFragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This runs on every return to the screen, so the activity closes once AppHelper reports a
     * shutdown, even if the shutdown began while the activity was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppHelper.getInstance().isShutdown()){
            finish();
        }
    }
}
