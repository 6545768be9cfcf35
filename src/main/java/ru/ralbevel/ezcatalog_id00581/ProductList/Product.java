/*
 * Holds one row of the list: a catalogue product, a category, an HTML description or a section
 * header, as chosen by type. Every field except type is set only by the constructor and read
 * through getters. The cart quantity is not stored and is read live instead.
 */
package ru.ralbevel.ezcatalog_id00581.ProductList;

import java.io.Serializable;

import ru.ralbevel.ezcatalog_id00581.AppHelper;

public class Product implements Serializable {
    private long productId;
    private String name;
    private String number;
    private String model;
    private Double minOrder;
    private String stateText;
    private String pricing;
    private Double basePrice;
    private Double price;
    private String description;
    /**
     * Selects the row layout in ProductAdapter.getView: 0 product, 1 category, 2 description, 3
     * header; other values pick none of these.
     */
    private int type = 0;

    public Product(long prodId,int prodType,String prodName,String prodNumber,String prodModel,String prodState,Double minorder,String prodPricing,Double prodBasePrice,Double prodPrice
                  ,String prodDescription)
    {
        productId = prodId;
        type = prodType;
        name = prodName;
        number = prodNumber;
        model = prodModel;
        minOrder = minorder;
        stateText = prodState;
        pricing = prodPricing;
        basePrice = prodBasePrice;
        price = prodPrice;
        description = prodDescription;
    }

    public long getId(){
        return productId;
    }

    public int getType() { return type; }

    public String getName(){
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getModel() { return model; }

    public Double getPrice() {
        return price;
    }

    public String getStateText() { return stateText;}

    public Double getBasePrice() { return basePrice; }

    /**
     * Each call asks the order database's cart for this productId. The result therefore follows
     * changes to the cart, and every call costs one lookup.
     */
    public Double getQuantity() { return AppHelper.getInstance().getOrderDatabase().getCartProductQty(productId);}

    public String getPricing() {
        return pricing;
    }

}
