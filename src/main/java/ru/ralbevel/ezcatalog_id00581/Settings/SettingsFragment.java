/*
 * Binds the settings controls to shared AppHelper state once the host activity exists: a checkbox
 * backed by syncEnabled and buttons that open customer details, the about screen and the discount
 * screen. The layout comes from onCreateView. onActivityCreated then finds its views through the
 * activity and sets their state and listeners. If AppHelper reports shutdown, nothing is bound and
 * the controls stay as inflated.
 */
package ru.ralbevel.ezcatalog_id00581.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import ru.ralbevel.ezcatalog_id00581.AboutActivity;
import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.CustomerDetailActivity;
import ru.ralbevel.ezcatalog_id00581.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class SettingsFragment extends Fragment {

    private String firstArgument;
    private String secondArgument;

    private CheckBox downloadImagesCheck;

    private Button customerDetailButton;
    private Button aboutButton;
    private Button customerDiscountButton;

    public SettingsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returning here leaves every control without a listener and with its inflated state.
        if (AppHelper.getInstance().isShutdown()) {
            return;
        }
        
        // Looking views up through getActivity works because the view returned by onCreateView is
        // already attached to the activity when onActivityCreated runs.
        downloadImagesCheck = (CheckBox) getActivity().findViewById(R.id.settings_download_images);
        // Only a value of exactly 1 counts as checked.
        downloadImagesCheck.setChecked (AppHelper.getInstance().syncEnabled == 1);
        downloadImagesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is kept as 1 or 0 and stored as the string "1" or "0" under constant
                // key 101 in the order database. resetQueues runs after every change, in either
                // direction.
                AppHelper.getInstance().syncEnabled = (isChecked?1:0);
                AppHelper.getInstance().getOrderDatabase().setConstValue(101L, String.valueOf(AppHelper.getInstance().syncEnabled));
                AppHelper.getInstance().resetQueues();
            }
        });

        customerDetailButton = (Button) getActivity().findViewById(R.id.settings_btn_customerdetail);
        // The details button appears only when a customer is selected; with no selection it is
        // hidden and gets no click listener.
        if (!AppHelper.getInstance().getCustomer().hasSelection()) {
            customerDetailButton.setVisibility(View.GONE);
        }
        else {
            customerDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), CustomerDetailActivity.class);
                    // DataMode 0 is passed to CustomerDetailActivity as an int extra.
                    intent.putExtra("DataMode", 0);
                    startActivity(intent);
                }
            });
        }

        aboutButton = (Button) getActivity().findViewById(R.id.settings_btn_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        customerDiscountButton = (Button) getActivity().findViewById(R.id.setting_btn_customerdiscount);
        customerDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), CustomerDiscountActivity.class);
                startActivity(intent);
            }
        });
        // Any positive discountSettingsMode shows the discount screen, but that screen shows the
        // category tree only for mode 2.
        if (AppHelper.getInstance().discountSettingsMode > 0) {
            customerDiscountButton.setVisibility(View.VISIBLE);
        }
        else {
            customerDiscountButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate (R.layout.fragment_settings, container, false);
    }
}
