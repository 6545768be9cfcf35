/*
 * Contract for a category tree node: id, name, count, a settable price and child nodes.
 */
package ru.ralbevel.ezcatalog_id00581.catalog;

import java.util.ArrayList;

public interface CategoryNode {
    public String getName();
    public void setPrice(final Double price);
    public ArrayList<CategoryNode> getChildren();
    public Double getPrice();
    public long getId();
    public int getCount();

}
