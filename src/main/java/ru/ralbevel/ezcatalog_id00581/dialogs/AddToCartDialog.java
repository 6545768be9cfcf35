/*
 * Asks for a product quantity, either for adding to the cart (mode 0) or for changing a cart line
 * (mode 1), and shows the running amount. newInstance packs the inputs into arguments, and
 * onCreateDialog reads them back and builds the AlertDialog. The plus and minus buttons step the
 * quantity by the pack size, with a floor at the minimum order, and each step rewrites the field
 * and the amount. OK reports the typed quantity and qty*price to the host through
 * AddToCartListener, and mode 1 also offers removal. The host activity must implement
 * AddToCartListener, which onAttach checks.
 */
package ru.ralbevel.ezcatalog_id00581.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.R;

public class AddToCartDialog extends DialogFragment {

	private int dialogMode;
	private AlertDialog.Builder builder;

	private Button incButton;
	private Button decButton;
	private EditText qtyEdit;
	private TextView amountView;

	private long productId = 0;
	private long categoryId = 0;
	private Double qty;
	private Double price;
	private Double amount;
	private Double packValue = 1.0;
	private Double minOrder = 1.0;
	
	/**
	 * Each Double argument is unboxed by putDouble, so a null one throws. aPackValue arrives as
	 * text and is parsed here: a null throws, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public static AddToCartDialog newInstance(int aDialogMode, long aProductId, long aCategoryId, Double aPriceValue, 
											  Double aQtyValue, String aPackValue, Double aMinOrderValue) {

		AddToCartDialog dialog = new AddToCartDialog();
		Bundle args = new Bundle();
		args.putInt("aDialogMode", aDialogMode);
		args.putLong("aProductId", aProductId);
		args.putLong("aCategoryId", aCategoryId);
		args.putDouble("aPriceValue", aPriceValue);
		args.putDouble("aQtyValue", aQtyValue);

		// An empty pack size counts as one unit, so "" is stored as 1.0.
		aPackValue = aPackValue.isEmpty() ? "1.0" : aPackValue;

		args.putDouble("aPackValue", Double.parseDouble(aPackValue));
		args.putDouble("aMinOrderValue", aMinOrderValue);

		dialog.setArguments(args);
		
		return dialog;

	}
	
	public Double getQty() {

		// An empty field or text that is not a number keeps the last quantity.
		try {
			return Double.parseDouble(qtyEdit.getText().toString());
		} catch (NumberFormatException e) {
			return qty;
		}

	}
	
	/**
	 * Writes qty back into the field, so the text always shows the stepped or clamped value.
	 * Example: qty 3.0 at price 2.5 gives amount 7.5.
	 */
	private void updateAmount() {

		qtyEdit.setText(qty.toString());
		
		amount = qty * price;
		amountView.setText(AppHelper.getInstance().formatPrice(amount));
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
		
		dialogMode = getArguments().getInt("aDialogMode");
		productId = getArguments().getLong("aProductId");
		categoryId = getArguments().getLong("aCategoryId");
		price = getArguments().getDouble("aPriceValue");
		qty = getArguments().getDouble("aQtyValue");
		packValue = getArguments().getDouble("aPackValue");
		minOrder = getArguments().getDouble("aMinOrderValue");
		
		builder = new AlertDialog.Builder(getActivity());
		
		if (dialogMode == 0) {

			builder.setTitle("Добавить в корзину");
			// When adding, a pack size that differs from the minimum order replaces the given
			// quantity. Example: pack 6, minimum 1, so qty starts at 6.0.
			if (!packValue.equals(minOrder)) {
				qty = packValue;
			}

		}
		else {

			builder.setTitle("Изменить количество");

		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContentView = inflater.inflate(R.layout.dialog_addtocart, null);

		builder.setView(dialogContentView);

		incButton = (Button) dialogContentView.findViewById(R.id.adtc_button_inc);
	    decButton = (Button) dialogContentView.findViewById(R.id.adtc_button_dec);
	    qtyEdit = (EditText) dialogContentView.findViewById(R.id.adtc_qty);
	    amountView = (TextView) dialogContentView.findViewById(R.id.adtc_amount);
		
	    updateAmount();

		incButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Starts from the field, so a typed quantity is stepped from instead of the last
				// stored one.
				qty = getQty();
				qty += packValue;
				
				updateAmount();

			}

		});
	  
	    decButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				qty = getQty();
				qty -= packValue;
				
				// Reaching or passing the minimum resets the quantity. Example: pack 6, minimum 1:
				// 6 - 6 = 0 ≤ 1, so qty returns to 6. Example: pack 1, minimum 1: 2 - 1 = 1 ≤ 1,
				// so qty stays at 1.
				if (qty <= minOrder) {

					if (!packValue.equals(minOrder)) {
						qty = packValue;
					}
					else {
						qty = minOrder;
					}

				}

				updateAmount();

			}

		});
		
		if (dialogMode == 1) {

			builder.setNeutralButton("Удалить", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Only the product id travels. The host decides what removal means.
					listener.onRemoveItem(AddToCartDialog.this, productId);

				}

			});

		}
		
		// Add action buttons
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Reads the field again so that a quantity typed without using the buttons
						// is the one sent. The total is computed here from that quantity, not
						// taken from the amount view.
						qty = getQty();

						listener.onAddToCart(AddToCartDialog.this, productId, categoryId, qty, price, qty*price);

					}

				}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Dismisses without calling the listener, so the cart is left as it was.
						dialog.cancel();
					}

				});

		return builder.create();

	}

    public interface AddToCartListener {

    	public void onRemoveItem(DialogFragment dialog, long aPid);
    	public void onAddToCart(DialogFragment dialog, long aPid, long aCid, Double aQty, Double aPrice, Double aTotal);

    }
    
    /**
     * Set in onAttach and null before the dialog is attached to an activity.
     */
    AddToCartListener listener;
    
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (AddToCartListener) activity;
        }
		catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }

    }

}
