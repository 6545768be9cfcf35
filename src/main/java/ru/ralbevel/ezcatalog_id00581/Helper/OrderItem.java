package ru.ralbevel.ezcatalog_id00581.Helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import ru.ralbevel.ezcatalog_id00581.AppHelper;
import ru.ralbevel.ezcatalog_id00581.LoginActivity;

public class OrderItem {
    public static final int MODE_NONE = 0,
            MODE_SINGLE = 1,
            MODE_LIST = 2;
    // Start Customer info
    private long recordId = 0,
            syncId;
    private String number = "",
            name = "",
            email = "",
            city = "",
            phone = "",
            company = "",
            inn = "";
    private int rightLocked = 0;
    private String priceType = "fprice",
            pricing = "";
    private Double discount =0.0,
            groupDiscount= 0.0;
    // End customer info

    private ArrayList<Long> groupIds;
    private ArrayList<Double> groupDiscounts;

    // Customers available for selection in list mode
    public ArrayList<OrderItem> children;

    private Boolean modified = false;
    private PriceRules pricer = new PriceRules();

    /**
     * Constructor
     * @param load If true, load data from database, add children from dealers
     */
    public OrderItem(Boolean load) {
        // Only instances built with true get the lists. Children built with false leave them null
        // and are filled by load() alone.
        if (load) {
            this.children = new ArrayList<>();
            this.groupIds = new ArrayList<>();
            this.groupDiscounts = new ArrayList<>();
        } else return;

        if (getMode() == MODE_LIST)
            loadChildren(AppHelper.getInstance().dealerId);

        // A zero selectedCustomerId means no customer is selected yet. Single mode selects
        // singleCustomerId. List mode and none return without loading.
        if (AppHelper.getInstance().selectedCustomerId == 0) {
            switch (getMode()) {
                case MODE_SINGLE:
                    persistSelection(AppHelper.getInstance().singleCustomerId);
                    break;
                case MODE_LIST:
                    if (children.size() > 0)
                        selectById(children.get(0).getId());
                    return;
                case MODE_NONE:
                    return;
            }
        }
        // Reached when a selection already exists, or in single mode after it was just persisted.
        load(AppHelper.getInstance().selectedCustomerId);
        modified = true;
    }

    /**
     * Save or remove selected customer ID
     * @param id If greater than 0 save selected customer ID
     */
    private void persistSelection(long id) {
        AppHelper.getInstance().selectedCustomerId = id;
        // Stored under constant key 102 so the selection survives restarts. Zero is written too,
        // which clears it.
        AppHelper.getInstance().getOrderDatabase().setConstValue(102L, String.valueOf(AppHelper.getInstance().selectedCustomerId));
    }

    /**
     * Load customers at cursor into children
     * @param updateSyncId ID to load customers by
     */
    private void loadChildren(long updateSyncId) {
        // Column 0 of each row is taken as the customer record ID.
        Cursor customers = AppHelper.getInstance().getOrderDatabase().getCustomersByDealer(updateSyncId);
        if (customers != null) {
            while (customers.moveToNext()) {
                OrderItem child = new OrderItem(false);
                child.load(customers.getLong(0)); // Load customer data to child
                children.add(child);
            }
            customers.close();
        }
    }

    public int getMode() {
        // A non-zero singleCustomerId wins over dealerId.
        if (AppHelper.getInstance().singleCustomerId != 0)
            return MODE_SINGLE;
        if (AppHelper.getInstance().dealerId != 0)
            return MODE_LIST;

        return MODE_NONE;
    }

    /**
     * Look for customer with ID in children
     * @param id Customer ID
     * @return Customer index in children. If customer wasn't found return -1
     */
    public int selectById(long id) {
        // The first child with a matching ID is selected, persisted and reloaded into this object.
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId() == id) {
                persistSelection(children.get(i).getId());
                load(children.get(i).getId());
                modified = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * Find price from price list or pricing rules and apply discounts
     * @param priceRule Key in price list
     * @param pricingData Pricing rules
     * @param price Basic price
     * @param syncId Group ID for group discount
     * @return Resulting price
     */
    public Double calculatePrice(String priceRule, String pricingData, Double price, Long syncId) {
        Boolean noDiscount = false;
        Double newPrice;
        Double groupDiscount = 0.0;

        // A matched price-list entry replaces the base price and turns off every discount.
        if (pricer.priceMode) { // Calculate from price list
            newPrice = pricer.getPriceByKey(priceRule);
            if (pricer.matched) {
                price = newPrice;
                noDiscount = true;
            }
        } else { // Calculate price by rules
            // The rules result always replaces the price. Discounts are skipped only when a
            // matched rule sets noDiscount.
            price = pricer.findPrice(price, pricingData, 0.0, 0.0);
            if (pricer.matched) {
                if (pricer.noDiscount) {
                    noDiscount = true;
                }
            }
        }

        // The three discounts are summed and applied as a percent, signs kept. Example: price 200,
        // discount 5, customer group -10, product group 2 gives 200 + 2 * (-3) = 194.
        if ((discount != 0 || this.groupDiscount != 0 || groupIds.size() > 0) && !noDiscount) {
            // Products whose group is not listed, or a null syncId, give -1 and no group discount.
            int groupIndex = groupIds.indexOf(syncId);
            if (groupIndex != -1)
                groupDiscount = groupDiscounts.get(groupIndex);

            price += price / 100 * (discount + this.groupDiscount + groupDiscount);
        }
        return price;
    }

    public void setRightLocked(int rightLocked) {
        this.rightLocked = rightLocked;
        modified = true;
    }

    public void openLogin(Activity context, int backMode) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("backMode", backMode);
        context.startActivity(intent);
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
        modified = true;
    }

    /**
     * Set this customer discount and discounts per group
     * @param discount This customer discount
     * @param discountStr Discounts per group
     */
    public void setGroupDiscount(Double discount, String discountStr) {
        // Format is "id:discount;id:discount". For example "12:5;40:2.5" gives IDs [12, 40] and
        // discounts [5.0, 2.5]. An empty string only clears the lists.
        groupDiscount = discount;
        groupIds.clear();
        groupDiscounts.clear();
        if (discountStr.isEmpty()) return;
        String[] dataArray = discountStr.split("\\;");
        for (int i = 0; i < dataArray.length; i++) {
            // An item without a colon, or an empty item between two semicolons, throws here. Items
            // parsed before it stay in the lists.
            String[] itemArray = dataArray[i].split("\\:");
            Long groupId = Long.parseLong(itemArray[0]);
            Double groupDiscount = Double.parseDouble(itemArray[1]);
            groupIds.add(groupId);
            groupDiscounts.add(groupDiscount);
        }
    }

    public void setNumber(String number) {
        this.number = number;
        modified = true;
    }

    /**
     * Add customer record to database and select it
     * @param number Номер
     * @param name Имя
     * @param email E-mail
     * @param syncId Sync ID
     * @param city Город
     * @param phone Телефон
     * @param company Компания
     * @param inn ИНН
     * @param priceType Тип цены
     * @param pricingData Правила цен
     * @param discount Скидка
     * @param rightLocked Флаг right_locked
     * @param dealerId ID дилера
     */
    public void addRecord(String number, String name, String email, String syncId, String city,
                          String phone, String company, String inn, String priceType,
                          String pricingData, Double discount, int rightLocked, long dealerId) {
        // saveCustomer returns the new record ID. It is then selected and reloaded so the fields
        // match what was stored.
        long pId = AppHelper.getInstance().getOrderDatabase().saveCustomer(number, name, email, syncId, city, phone, company, inn, priceType, pricingData, discount, rightLocked, dealerId);
        persistSelection(pId);
        load(pId);
        modified = true;
    }

    /**
     * Save details to database
     */
    public void save() {
        AppHelper.getInstance().getOrderDatabase().updateCustomer(getId(), getNumber(), getName(), getEmail(), getCity(), getPhone(), getCompany(), getInn(), getPriceType(), getPricing(), getDiscount(), getRightLocked());
    }

    /**
     * Load details from database
     *
     * @param recordId ID записи покупателя.
     */
    public void load(long recordId) {
        // Missing or non-numeric fsync_id, lc or fdiscount_value make the parse calls throw. Group
        // discounts are not touched here.
        HashMap<String, String> hMap = AppHelper.getInstance().getOrderDatabase().getCustomer(recordId);

        this.recordId = recordId;
        number = hMap.get("fnumber");
        name = hMap.get("fname");
        email = hMap.get("femail");
        syncId = Long.parseLong(hMap.get("fsync_id"));
        city = hMap.get("fcity");
        phone = hMap.get("fphone");
        company = hMap.get("fcompany");
        inn = hMap.get("finn");
        priceType = hMap.get("fprice_type");
        rightLocked = Integer.parseInt(hMap.get("lc"));
        discount = Double.parseDouble(hMap.get("fdiscount_value"));
        // Kept last because it also reloads the pricing rules used by calculatePrice.
        setPricing(hMap.get("fpricing"));
    }

    public void setName(String name) {
        this.name = name;
        modified = true;
    }

    public long getId() {
        return recordId;
    }

    public void setEmail(String email) {
        this.email = email;
        modified = true;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setCity(String city) {
        this.city = city;
        modified = true;
    }

    public String getNumber() {
        return number;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        modified = true;
    }

    public int getRightLocked() {
        return rightLocked;
    }

    public void setCompany(String company) {
        this.company = company;
        modified = true;
    }

    public String getName() {
        return name;
    }

    public void setInn(String inn) {
        this.inn = inn;
        modified = true;
    }

    public Boolean hasCompany() { return !company.isEmpty(); }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
        modified = true;
    }

    public String getDisplayName() {
        if (hasCompany()) return getCompany();
        return getName();
    }

    public void setPricing(String pricing) {
        this.pricing = pricing;
        pricer.loadRules(this.pricing);
        modified = true;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    public String getInn() {
        return inn;
    }

    /**
     * Получить тип цены
     * @return Тип цены, по умолчанию fprice
     */
    public String getPriceType() {
        // A null or empty stored price type falls back to "fprice".
        if (priceType == null || priceType.isEmpty()) return "fprice";
        return priceType;
    }

    public String getPricing() {
        return pricing;
    }

    public Double getDiscount() {
        return discount;
    }

    public Boolean hasSelection() {
        // selectedCustomerId holds the selected record ID; zero means none.
        return AppHelper.getInstance().selectedCustomerId != 0;
    }


    public void resetSelection() {
        persistSelection(0);
    }
}
