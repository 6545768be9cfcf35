/*
 * Shows one order's header and lets the user edit it: client, quantity, formatted sum, delivery
 * address, annotation, and payment and shipping method choices. newInstance stores the order id in
 * the arguments, and onCreate reads it back. onStart looks up every view through the hosting
 * OrderDetailActivity and then calls fillForm, which reloads the order's string map from the order
 * database, fills the views and builds the method spinners from lookup lists. saveOrder reads the
 * fields and the spinner selections back and writes them with updateOrderInfo. Views come from the
 * activity's hierarchy, not from the inflated root, so fillForm and saveOrder depend on onStart
 * having assigned them.
 */
package ru.ralbevel.ezcatalog_id00581.OrderDetail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.Helper.LookupItem;
import ru.ralbevel.ezcatalog_id00581.R;

public class OrderInfoFragment  extends Fragment {
    private static final String ARG_PARAM1 = "OrderID";

    public Context context;
    private OrderDetailActivity activity;
    private long orderId;
    /**
     * Column-keyed values of the current order, such as "fnumber" and "famount". Both loadOrder
     * and fillForm replace this map.
     */
    public HashMap<String, String> orderData;
    private TextView clientView;
    private TextView qtyView;
    private TextView sumView;
    private TextView paymentLabelView;
    private TextView shippingLabelView;
    private TextView addressHintView;
    private TextView annotationLabelView;
    private EditText addressEdit;
    private EditText annotationEdit;
    private Spinner paymentSpinner;
    private Spinner shippingSpinner;

    public OrderInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The id is stored under "OrderID" and read back in onCreate; without arguments orderId stays
     * 0.
     */
    public static OrderInfoFragment newInstance(long orderId) {
        OrderInfoFragment fragment = new OrderInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM1, orderId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the payment lookup list to the payment spinner and preselects the item whose id equals
     * orderIndex. For example, with ids [3, 5, 7] and orderIndex 5, position 1 is selected. If no
     * id matches, setSelection is skipped and the spinner keeps its default position.
     */
    private void setupPaymentSpinner(int orderIndex){
        List paymentList = AppHelper.getInstance().getOrderDatabase().getPaymentMethodItems(); //Список способов оплаты
        int spinnerOperatorIndex = -1; //Найден способ оплаты или нет?
        // Linear scan in which the first matching id wins, because of the break.
        for(int p = 0; p < paymentList.size(); p++)
        {
            if(((LookupItem)paymentList.get(p)).getId() == orderIndex) {
                spinnerOperatorIndex = p; //Если нашли, то запоминаем индекс, чтобы сделать его активным в списке
                break;
            }
        }
        ArrayAdapter<LookupItem> adapter = new ArrayAdapter<LookupItem>(activity, android.R.layout.simple_spinner_item, paymentList);  // Создаем адаптер ArrayAdapter с помощью списка и стандартной разметки элемента spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Определяем разметку для использования при выборе элемента
        // Looks the spinner up again by the same id used in onStart and overwrites the field.
        paymentSpinner = (Spinner)activity.findViewById(R.id.orderpaymentmethod); // Получаем экземпляр Spinner
        paymentSpinner.setAdapter(adapter); // Присваиваем адаптер Spinner
        if(spinnerOperatorIndex != -1)
            paymentSpinner.setSelection(spinnerOperatorIndex); // Устанавливаем в списке найденный способ оплаты, если он был
        context = activity;
        // The listener only reads the chosen item and changes no state. The payment choice is
        // picked up later by saveOrder through the spinner's current position.
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                LookupItem item = (LookupItem) parent.getItemAtPosition(selectedItemPosition);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Works like setupPaymentSpinner, but on the shipping list. Its listener also controls whether
     * the address input is shown.
     */
    private void setupShippingSpinner(int orderIndex){
        List shippingList = AppHelper.getInstance().getOrderDatabase().getShippingMethodItems(); //Список способов доставки
        int spinnerOperatorIndex = -1; //Найден способ доставки или нет?
        for(int p = 0; p < shippingList.size(); p++)
        {
            if(((LookupItem)shippingList.get(p)).getId() == orderIndex) {
                spinnerOperatorIndex = p; //Если нашли, то запоминаем индекс, чтобы сделать его активным в списке
                break;
            }
        }
        ArrayAdapter<LookupItem> adapter = new ArrayAdapter<LookupItem>(activity, android.R.layout.simple_spinner_item, shippingList);  // Создаем адаптер ArrayAdapter с помощью списка и стандартной разметки элемента spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Определяем разметку для использования при выборе элемента
        shippingSpinner = (Spinner) activity.findViewById(R.id.ordershippingmethod); // Получаем экземпляр Spinner
        shippingSpinner.setAdapter(adapter); // Присваиваем адаптер Spinner
        if(spinnerOperatorIndex != -1)
            shippingSpinner.setSelection(spinnerOperatorIndex); // Устанавливаем в списке найденный способ доставки, если он был
        context = activity;
        shippingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                LookupItem item = (LookupItem) parent.getItemAtPosition(selectedItemPosition);
                // A type of 1 shows both the address field and its hint. Any other type hides them
                // with GONE, so they take no layout space. This listener is the only code here
                // that changes the address field's visibility.
                int type = item.getType();
                int visibility;
                if (type == 1) //Доставка по адресу
                    visibility = View.VISIBLE;
                else
                    visibility = View.GONE;
                addressEdit.setVisibility(visibility);
                addressHintView.setVisibility(visibility);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Only refreshes orderData and touches no view. fillForm performs the same fetch on its own.
     */
    public void loadOrder(){
        orderData = AppHelper.getInstance().getOrderDatabase().getOrderDetails(orderId);
    }

    public void fillForm(){
        // Fetches again on every call, so each onStart redraws the form from stored data.
        orderData = AppHelper.getInstance().getOrderDatabase().getOrderDetails(orderId);
        String orderNumber;					// Номер заказа
        String orderCustomerName;			// Имя клиента
        String orderCustomerCompany;		// Компания клиента
        String orderAddress;	            // Адрес доставки
        String orderPayment;				// Код способа оплаты
        String orderShipping;				// Код способа доставки
        String orderAnnotation;             // Аннотация

        // orderNumber and orderCustomerCompany are dereferenced below, so the map must contain
        // non-null values for these keys.
        orderNumber =  orderData.get("fnumber");
        orderCustomerName =  orderData.get("fcustomer_name");
        orderCustomerCompany =  orderData.get("fcustomer_company");
        orderAddress =  orderData.get("fcustomer_addr");
        orderPayment =  orderData.get("fpayment_id");
        orderShipping =  orderData.get("fshipping_id");
        orderAnnotation =  orderData.get("fannotation");

        qtyView.setText(orderData.get("fqty"));
        // famount must be a parseable number: it is parsed as a double and then formatted by
        // AppHelper.formatPrice. A non-numeric value throws NumberFormatException.
        sumView.setText(AppHelper.getInstance().formatPrice(Double.parseDouble(orderData.get("famount"))));
        addressEdit.setText(orderAddress);
        annotationEdit.setText(orderAnnotation);
        // A non-empty order number makes address and annotation read-only: disabled, not
        // focusable, no long-click menu and no cursor. An empty number leaves both fields
        // editable.
        if(!orderNumber.isEmpty()){
            addressEdit.setEnabled(false);
            addressEdit.setFocusable(false);
            addressEdit.setLongClickable(false);
            addressEdit.setCursorVisible(false);
            annotationEdit.setEnabled(false);
            annotationEdit.setFocusable(false);
            annotationEdit.setLongClickable(false);
            annotationEdit.setCursorVisible(false);
        }
        // The company name takes precedence and the person's name is the fallback. For example,
        // company "" and name "Ann" shows "Ann".
        if(!orderCustomerCompany.isEmpty())
            clientView.setText(orderCustomerCompany);
        else
            clientView.setText(orderCustomerName);
        /*
            Если выбор способа оплаты не включен, то выбор способа оплаты убираем
         */
        if(AppHelper.getInstance().showPaymentMethods == 1) {
            // fpayment_id is parsed to an int so it can be compared with LookupItem ids. A
            // non-numeric value throws before the spinner is built.
            int orderIndex = Integer.parseInt(orderPayment);
            setupPaymentSpinner(orderIndex);
            // Applies the same lock as the text fields: once the order has a number, the payment
            // choice is fixed.
            if(!orderNumber.isEmpty()){
                paymentSpinner.setEnabled(false);
                paymentSpinner.setFocusable(false);
                paymentSpinner.setClickable(false);
                paymentSpinner.setLongClickable(false);
            }
        }
        else{
            // Any showPaymentMethods other than 1 hides the payment selector and its label.
            paymentSpinner.setEnabled(false);
            paymentSpinner.setVisibility(View.GONE);
            paymentLabelView.setVisibility(View.GONE);
        }
        /*
            Если выбор способа доставки не включен, то выбор способа доставки убираем
         */
        if(AppHelper.getInstance().showShippingMethods == 1) {

            // Shipping uses the same rule, gated by showShippingMethods instead of
            // showPaymentMethods.
            int orderIndex = Integer.parseInt(orderShipping);
            setupShippingSpinner(orderIndex);
            if(!orderNumber.isEmpty()){
                shippingSpinner.setEnabled(false);
                shippingSpinner.setFocusable(false);
                shippingSpinner.setClickable(false);
                shippingSpinner.setLongClickable(false);
            }
        }
        else{
            // Any showShippingMethods value other than 1 hides the shipping selector and its
            // label.
            shippingSpinner.setEnabled(false);
            shippingSpinner.setVisibility(View.GONE);
            shippingLabelView.setVisibility(View.GONE);
        }
    }

    /**
     * Trims the two text fields and takes the item at each spinner's selected position. When a
     * spinner yields no item, id 0 and an empty name are written for that method.
     */
    public void saveOrder(){
        String address = addressEdit.getText().toString().trim();
        String annotation = annotationEdit.getText().toString().trim();
        int shippingIndex = 0, paymentIndex = 0;
        String shippingName = "", paymentName = "";
        LookupItem shipping = (LookupItem) shippingSpinner.getItemAtPosition(shippingSpinner.getSelectedItemPosition());
        if(shipping != null){
            shippingIndex = shipping.getId();
            shippingName = shipping.getName();
        }
        LookupItem payment = (LookupItem) paymentSpinner.getItemAtPosition(paymentSpinner.getSelectedItemPosition());
        if(payment != null){
            paymentIndex = payment.getId();
            paymentName = payment.getName();
        }
        // Writes the order's address, annotation, and the id and name of both methods in one call,
        // keyed by orderId.
        AppHelper.getInstance().getOrderDatabase().updateOrderInfo(orderId,
                paymentIndex, paymentName,
                shippingIndex, shippingName,
                address, annotation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, orderId keeps its default of 0.
        if (getArguments() != null) {
            orderId = getArguments().getLong(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false. The fields are found later through the activity, not
        // through this root.
        View root = inflater.inflate(R.layout.fragment_orderdetail_info, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart(){
        super.onStart();
        // The host must be an OrderDetailActivity, or this cast throws ClassCastException.
        activity = (OrderDetailActivity) getActivity();
        qtyView = activity.findViewById(R.id.orderqty);
        sumView = activity.findViewById(R.id.ordersum);
        paymentLabelView = activity.findViewById(R.id.txtorderpaymentmethod);
        shippingLabelView = activity.findViewById(R.id.txtordershippingmethod);
        clientView = (TextView) activity.findViewById(R.id.orderclient);
        addressEdit = activity.findViewById(R.id.orderdetail_address);
        addressHintView = activity.findViewById(R.id.txtorderdetail_address);
        annotationLabelView = activity.findViewById(R.id.txtorderdetail_annotation);
        annotationEdit = activity.findViewById(R.id.orderdetail_annotation);
        paymentSpinner = (Spinner)activity.findViewById(R.id.orderpaymentmethod); // Спиннер способов оплаты
        shippingSpinner = (Spinner) activity.findViewById(R.id.ordershippingmethod); // Спиннер способов доставки
        // Runs on every start, so text typed but not saved with saveOrder is replaced by the
        // stored values.
        fillForm();
    }
}
