/*
 * Mutable tree node holding a category's id, name, item count and price, plus a list of child
 * nodes that callers fill through addChild; the adapter reads getChildren to flatten the tree for
 * display.
 */
package ru.ralbevel.ezcatalog_id00581.catalog;

import java.util.ArrayList;

public class Category implements CategoryNode {

    private long id;
    private String name = "";
    private int count = 0;
    private Double price = 0.0;
    private int depth;
    private ArrayList<CategoryNode> children;

    public Category(long id, String name, int depth, int count) {
        this.id = id;
        this.name = name;
        this.depth = depth;
        this.count = count;
        // Children start as an empty list, so getChildren never returns null here and a node with
        // no addChild calls shows as a leaf.
        this.children = new ArrayList<>();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setPrice(final Double price) { this.price = price; }

    public void addChild(CategoryNode category) {
        children.add(category);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ArrayList<CategoryNode> getChildren() {
        // Returns the live list, so a caller that changes it changes this node's children.
        return children;
    }

    @Override
    public Double getPrice() {
        return price;
    }
}
