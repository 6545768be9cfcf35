/*
 * Shows the category list and routes a tapped category to its products, either in a details pane
 * beside the list or in a separate activity. onActivityCreated picks the mode by whether the
 * activity's details view exists and is visible, builds an adapter from the app-wide category list
 * and, in two-pane mode, marks the first row as selected. selectedId and selectedName record the
 * latest selection. When the app-wide category list is null, no adapter or click handling is set
 * up.
 */
package ru.ralbevel.ezcatalog_id00581.catalog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductListFragment;
import ru.ralbevel.ezcatalog_id00581.ProductList.ProductsActivity;
import ru.ralbevel.ezcatalog_id00581.R;

/**
 Тут все просто. Если видна панель деталей, то выведем два фрагмента, если все остальные варианты то только один.
 */

public class CategoryFragment extends Fragment {

    public CategoryAdapter adapter;
    ListView listView;
    boolean twoPane;                //Тут у нас режим отображения
    public long selectedId = -1;
    public String selectedName="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so selectedId and selectedName keep
        // their values.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //таким нехитрым образом определяемся с Фрагментом
        View detailsPane= getActivity().findViewById(R.id.details);
        twoPane = (detailsPane!=null?(detailsPane.getVisibility()==View.VISIBLE):false);
        if (AppHelper.getInstance().categories!=null) {
            adapter = new CategoryAdapter(getActivity(), AppHelper.getInstance().categories);

            listView = (ListView) getActivity().findViewById(R.id.listView);
            // Only a list with no adapter yet receives the new one.
            if (listView.getAdapter()==null) {
                listView.setAdapter(adapter);
            }

            // Preselects row 0 in two-pane mode; with no rows nothing is selected and selectedId
            // keeps its earlier value, -1 at first.
            if ((twoPane) && (adapter.getCount()>0)) {

                CategoryNode firstCat= (CategoryNode) adapter.getItem(0);
                adapter.setSelectedCategory(firstCat);
                selectedId = firstCat.getId();
                selectedName = firstCat.getName();
            }


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CategoryNode category = (CategoryNode) adapter.getItem(position);
                    adapter.setSelectedCategory(category);
                    // Need to notifyDataSetChanged so the selected row gets its highlight color
                    adapter.notifyDataSetChanged();

                    selectedId = category.getId();
                    selectedName = category.getName();


                    // Two-pane mode swaps the product list inside this activity; otherwise a new
                    // screen is opened.
                    if (twoPane) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                        ProductListFragment frag = (ProductListFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ProductsFragment");
                        // The details pane is replaced only when no product fragment is tagged yet
                        // or it shows another category; tapping the category already shown commits
                        // an empty transaction.
                        if ((frag == null)||(frag.getCategoryId()!=category.getId()) ) {
                            ft.replace(R.id.details, ProductListFragment.newInstanceForCategory(category.getId(), category.getName()), "ProductsFragment");
                        }
                        ft.commit();
                    } else {
                        // The product screen receives the id and name through the CategoryID and
                        // CategoryNAME extras.
                        Intent intent= new Intent(getActivity().getApplicationContext(),ProductsActivity.class);
                        intent.putExtra("CategoryID",category.getId());
                        intent.putExtra("CategoryNAME",category.getName());

                        startActivity(intent);

                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only inflates the layout; list setup waits for onActivityCreated because it finds views
     * through the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_catalog, container, false);
        return rootView;
    }
}
