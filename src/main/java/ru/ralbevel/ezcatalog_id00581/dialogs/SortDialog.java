/*
 * Lets the user pick the attribute to sort the product list by, and the direction. Rows come from
 * getAttributeSortOrder. Each row is shown by its "ftitle" column, and column 2 holds the field
 * name. The row whose field matches the current sort string is checked at open. Tapping a row
 * stores its field, and the Ascending and Descending buttons send it to the host's SortListener,
 * with " desc" added for descending.
 */
package ru.ralbevel.ezcatalog_id00581.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.R;

public class SortDialog extends DialogFragment {

	private AlertDialog.Builder builder;
	private String sortField;
	private Cursor sortCursor;
	 
	/**
	 * aSort is the current sort string in the form this dialog emits, either a field name or a
	 * field followed by " desc".
	 */
	public static SortDialog newInstance(String aSort) {

		SortDialog dialog = new SortDialog();
		Bundle args = new Bundle();
		args.putString("aSortFiels", aSort);
		dialog.setArguments(args);

		return dialog;

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		sortField = getArguments().getString("aSortFiels");
		// Keeps only the part before the first space. Example: "price desc" becomes "price".
		String[] sarr = sortField.split("\\ ");
		sortField = sarr[0];
		
		int initCheck = -1;
		int counter = 0;
		
		// The same cursor backs the choice list, so it stays open until onDestroy closes it.
		Cursor c = AppHelper.getInstance().getCatalogDatabase().getAttributeSortOrder();
		sortCursor = c;
		
		// initCheck stays -1, with no row checked, when no field matches. If several rows match,
		// the last one wins.
		while (c.moveToNext()) {

			if (sortField.equals(c.getString(2))) {

				initCheck = counter;

			}

			counter++;

		}
		
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.btn_sort)
				.setCancelable(true)
				.setSingleChoiceItems(c, initCheck, "ftitle", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						int counter = 0;

						// Queries a fresh cursor and counts rows up to which. This relies on both
						// queries returning rows in the same order.
						Cursor c = AppHelper.getInstance().getCatalogDatabase().getAttributeSortOrder();

						while (c.moveToNext()) {

							if (which == counter) {

								// Without a tap, sortField keeps the current field, so either
								// button resends it.
								sortField = c.getString(2);

							}

							counter++;

						}

						c.close();

					}

				});
						
		// Add action buttons
		builder.setNeutralButton(R.string.dialog_sort_asc, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						listener.onSortSelected(SortDialog.this, sortField);

                        dialog.cancel();

					}

				}).
                setPositiveButton(R.string.dialog_sord_desc,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								// Adds the " desc" suffix that onCreateDialog removes when the
								// dialog opens again.
								listener.onSortSelected(SortDialog.this, sortField + " desc");

                                dialog.cancel();

							}

				});

		return builder.create();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list is gone with the dialog: its cursor is released here
		if (sortCursor != null)
			sortCursor.close();
	}
	
    public interface SortListener {

    	public void onSortSelected(DialogFragment dialog, String sortField);

    }
    
    /**
     * Set in onAttach from the host activity and null before attach.
     */
    SortListener listener;
    
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (SortListener) activity;
        }
		catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }

    }

}
