/*
 * Holds either a simple lookup row or a pricing rule line; each constructor fills only its own
 * fields and leaves the others at their defaults.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

/**
 * A row of a lookup list (payment or shipping method: id, name, type), or one pricing rule line
 * read by PriceRules.
 */
public class LookupItem {
    private int id;
    private String name;
    private int type;

    public String groupCode;
    /**
     * Boxed Doubles, so a rule value passed as null stays null rather than becoming 0.
     */
    public Double minValue, maxValue;
    public String productNames, brandName, categoryName;
    public Double discountPercent, surcharge;

    public LookupItem(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    /**
     * A rule line: group code, its value range, the rule's title, the group's percent and
     * surcharge, product, brand and category names, then the client's percent and surcharge.
     */
    public LookupItem(String groupCode, Double minValue, Double maxValue, String title, Double discountPercent, Double surcharge,
                      String productNames, String brandName, String categoryName, Double clientPercent, Double clientSurcharge) {
        this.groupCode = groupCode;
        this.minValue = minValue;
        this.maxValue = maxValue;
        // The rule's title is kept as name, so getName and toString return it; id and type stay 0
        // for rule lines.
        this.name = title;
        this.discountPercent = discountPercent;
        this.surcharge = surcharge;
        this.productNames = productNames;
        this.brandName = brandName;
        this.categoryName = categoryName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Returning the name lets an ArrayAdapter or spinner show the item directly.
     */
    @Override
    public String toString() {
        return name;
    }
}
