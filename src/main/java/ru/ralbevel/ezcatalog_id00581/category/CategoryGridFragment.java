/*
 * Shows the subcategories of categoryId as a grid of named image cells and sends a tap on one to
 * its product list. Once the activity exists, setupGrid builds the adapter, wires the click
 * handler and starts loader 5. CategoryLoader queries getSubcategories off the main thread, and
 * its cursor reaches the adapter through onLoadFinished. CategoryAdapter reuses cells through a
 * ViewHolder that caches views and column indexes, and it fills each image through the shared
 * Volley image loader. categoryId must be set before the loader is created, because the loader
 * copies it.
 */
package ru.ralbevel.ezcatalog_id00581.category;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductsActivity;
import ru.ralbevel.ezcatalog_id00581.R;

/**
 * Category grid filled by the loader with id 5. Tapping a cell opens ProductsActivity for that
 * category, or on two panes shows its product list in the details pane.
 */
public class CategoryGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Parent category whose subcategories are listed. It is read only when onCreateLoader runs, so
     * a later change needs setupGrid or a loader restart to take effect.
     */
    public long categoryId = 0;

    private GridView gridView;

    private CategoryAdapter adapter;

    private Cursor cursor;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called by initLoader or restartLoader in setupGrid. The new loader keeps the categoryId
        // current at this moment.
        return new CategoryLoader(getActivity(), categoryId);
    }

    public void setupGrid() {

        // Maps the "fname" column to the cell's name view. bindView sets the same text itself
        // through the ViewHolder.
        String[] from = { "fname" };
        int[] to = { R.id.categorygridname };

        // Starts from the cursor field. The loaded rows arrive later through swapCursor in
        // onLoadFinished.
        adapter = new CategoryAdapter(getActivity(), R.layout.fragment_category_grid_cell, cursor, from,  to);
        // Looks the grid up in the activity's view tree, so the fragment's layout must already be
        // attached, which holds once onActivityCreated runs.
        gridView = (GridView) getActivity().findViewById(R.id.categorygrid);
        gridView.setAdapter(adapter);
        registerForContextMenu(gridView);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter returns its own cursor already moved to the tapped row, so the reads
                // below come from that row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);

                cursor.getInt(cursor.getColumnIndexOrThrow("subcategory"));
                // The row's _id becomes the category of the product list that opens next.
                long selectedId = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ));
                String catname = cursor.getString( cursor.getColumnIndexOrThrow( "fname" ));

                // ProductsActivity closes itself on two panes, so the list goes into details under
                // the tag that MainActivity's search and sort look it up by.
                if (getResources().getBoolean(R.bool.has_two_panes)) {
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.details,
                            ProductListFragment.newInstanceForCategory(selectedId, catname), "ProductsFragment").commit();
                    return;
                }

                // On one pane the tapped row's id and name travel as extras to ProductsActivity.
                Intent intent = new Intent(getActivity().getApplicationContext(), ProductsActivity.class);

                intent.putExtra("CategoryID", selectedId);
                intent.putExtra("CategoryNAME", catname);

                startActivity(intent);

            }

        };

        gridView.setOnItemClickListener(itemListener);

        // Loader 5 lives in the activity's loader manager and outlives this fragment. initLoader
        // would reuse an existing loader and its old categoryId, so an existing loader is
        // restarted, which builds a new CategoryLoader.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(5);

        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(5, null, this);
        }
        else {
            getActivity().getSupportLoaderManager().initLoader(5, null, this);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // The loader is about to drop its cursor, so the grid lets go of the adapter before that
        // cursor is closed.
        gridView.setAdapter(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the cursor it replaces. The loader owns its cursors and closes
        // them itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);

        // Runs here, not in onCreateView, because setupGrid finds the grid through the activity's
        // views.
        setupGrid();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category_grid, container, false);

        return view;
    }

    @Override
    public void onDestroy() {

        // Releases the cursor field if one was set. Cursors from the loader are closed by the
        // loader.
        if (cursor != null) {
            getActivity().stopManagingCursor(cursor);
            cursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Per-cell cache filled once in newView, so each rebind skips findViewById and column lookups.
     */
    static class ViewHolder {

        TextView  nameView;
        NetworkImageView imageView;
        int nameColumn;
        int idColumn;

    }

    /**
     * Overrides getView, newView and bindView so that cells reuse their ViewHolder and load images
     * over the network.
     */
    class CategoryAdapter extends SimpleCursorAdapter {

        ImageLoader imageLoader = AppHelper.getInstance().getImageLoader();

        public CategoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {

            super(context, layout, c, from, to);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the grid attaches the cell itself when getView returns
            // it.
            View v = inflater.inflate(R.layout.fragment_category_grid_cell, null);

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.categorygridname);
            holder.imageView = (NetworkImageView) v.findViewById(R.id.categorygridimg);

            // The placeholder shows while the image loads and again if the request fails.
            holder.imageView.setDefaultImageResId(R.mipmap.no_image);
            holder.imageView.setErrorImageResId(R.mipmap.no_image);

            // Column indexes come from the cursor at creation time. Every later cursor must keep
            // the same column order, or reused cells read the wrong columns.
            holder.nameColumn = cursor.getColumnIndexOrThrow("fname");
            holder.idColumn = cursor.getColumnIndexOrThrow("_id");

            v.setTag(holder);

            return v;

        }

        @Override
        public void bindView(View v, Context context, Cursor c) {

            ViewHolder holder = (ViewHolder) v.getTag();

            String name = c.getString(holder.nameColumn);

            holder.nameView.setText(name);

            // Fetched again if the loader was not available when the field was initialised.
            if (imageLoader == null) {
                imageLoader = AppHelper.getInstance().getImageLoader();
            }

            // The URL is built from the row's _id read as text, with the "category" kind.
            holder.imageView.setImageUrl(AppHelper.getInstance().buildImageUrl(holder.imageView, c.getString(holder.idColumn), "category", true), imageLoader);

        }

        /**
         * Same steps as the base getView. mDataValid is false when there is no cursor, and both
         * exceptions stop a bad position before newView or bindView read from the cursor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            }
            else {
                v = convertView;
            }

            bindView(v, mContext, mCursor);

            return v;

        }

    }

    /**
     * Overrides only loadInBackground, so the rows come from the catalog database instead of a
     * content provider query. CursorLoader still handles delivery and closing of the cursor.
     */
    static class CategoryLoader extends CursorLoader {

        long categoryId;

        /**
         * The category is fixed for the loader's lifetime. A different category needs a new loader
         * through restartLoader.
         */
        public CategoryLoader(Context context, long catId) {
            super(context);
            categoryId = catId;
        }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor = AppHelper.getInstance().getCatalogDatabase().getSubcategories(categoryId);

            return cursor;

        }

    }

}
