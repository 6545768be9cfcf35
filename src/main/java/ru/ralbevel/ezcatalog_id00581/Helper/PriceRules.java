/*
 * Loads pricing rules from text and looks up a product's price from them. loadRules parses either
 * a key/price table in price mode or tab-separated rule lines, and findPrice or getPriceByKey then
 * read that state. matched tells the caller whether the last lookup found a price. In price mode
 * rules stays null, so findPrice returns the default; outside it priceMap stays null, so
 * getPriceByKey returns 0.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PriceRules {
    public boolean noMinMax=false;  // флаг nominmax из первой строки правил
    public boolean noDiscount=false; // флаг nodiscount из первой строки правил
    public boolean priceMode=false; // флаг pricemode: цены берутся по ключу из priceMap

    public boolean matched=false; // true, если последний поиск нашёл цену

    private ArrayList<LookupItem> rules=null;
    private HashMap<String, Double> priceMap=null;

    /**
     * Pulls the G, PN, GN, BN and CN sections out of tags and tries each rule in turn. The first
     * rule whose group code has a non-zero value in the G section within its min and max, and
     * whose product, brand and category filters pass, returns that value adjusted by its percent
     * and surcharge. If nothing matches, or rules is null or tags is empty, default_price comes
     * back with matched false.
     */
    public Double findPrice(Double default_price, String tags, Double groupCodeValue, Double clientDiscount) {
        Double result=default_price;
        String productTags="";
        String productName="";
        String productParentName="";
        String productBrandName="";
        String productCategoryName="";
        matched=false;

        if(rules!=null && !tags.isEmpty()) {
            int pos_start = tags.indexOf("<G>");
            if (pos_start != -1) {
                int pos_end = tags.indexOf("</G>", pos_start + 1);
                if (pos_end > pos_start)
                    productTags = " " + tags.substring(pos_start + 3, pos_end) + " ";
            }

            pos_start = tags.indexOf("<PN>");
            if (pos_start != -1) {
                int pos_end = tags.indexOf("</PN>", pos_start + 1);
                if (pos_end > pos_start)
                    productName = tags.substring(pos_start + 4, pos_end);
            }

            pos_start = tags.indexOf("<GN>");
            if (pos_start != -1) {
                int pos_end = tags.indexOf("</GN>", pos_start + 1);
                if (pos_end > pos_start)
                    productParentName = tags.substring(pos_start + 4, pos_end);
            }

            pos_start = tags.indexOf("<BN>");
            if (pos_start != -1) {
                int pos_end = tags.indexOf("</BN>", pos_start + 1);
                if (pos_end > pos_start)
                    productBrandName = tags.substring(pos_start + 4, pos_end);
            }

            pos_start = tags.indexOf("<CN>");
            if (pos_start != -1) {
                int pos_end = tags.indexOf("</CN>", pos_start + 1);
                if (pos_end > pos_start)
                    productCategoryName = tags.substring(pos_start + 4, pos_end);
            }

            Double codeValue;
            String codeItem;
            Double minValue=0.0;
            Double maxValue=0.0;

            for(int i=0; i<rules.size(); i++){
                LookupItem item = rules.get(i);
                // The leading space and trailing equals sign stop code 5 from matching inside 15=.
                codeItem=" "+item.groupCode+"=";
                Integer codeIdx=productTags.indexOf(codeItem);
                codeValue=0.0;
                if(codeIdx!=-1){
                    Integer codeIdxEnd=productTags.indexOf(" ",codeIdx+1);
                    // For rule code 5 on " 5=100 7=0 " the value is "100"; commas are read as
                    // decimal points, and a non-numeric value throws NumberFormatException.
                    String findedValue=productTags.substring(codeIdx+codeItem.length(),codeIdxEnd);
                    if(!findedValue.isEmpty())
                        codeValue=Double.parseDouble(findedValue.replace(",","."));
                }

                if(codeValue!=0.0){ // Значение по этой категории должно быть ненулевым
                    minValue=item.minValue;
                    maxValue=item.maxValue;
                } else continue; // Если значение по этой категории нулевое значит правило не подходит

                if(codeValue!=0.0){
                    if(codeValue>=minValue && codeValue<=maxValue){
                        String ruleProductName="," + item.productNames + ",";
                        // The product filter passes when the rule lists no names, equals the
                        // product name exactly, or lists the parent group name among its
                        // comma-separated names.
                        if (item.productNames.isEmpty() || productName.contentEquals(item.productNames) || ruleProductName.indexOf("," + productParentName + ",") != -1 )
                        {
                            // An empty brand or category in a rule matches any product.
                            if(item.brandName.isEmpty() || productBrandName.contentEquals(item.brandName)){
                                if(item.categoryName.isEmpty() || productCategoryName.contentEquals(item.categoryName)){
                                    if(item.discountPercent!=0.0){
                                        // A negative percent lowers the price and a positive one
                                        // raises it: 100 with -10 becomes 90, and a surcharge of 5
                                        // then gives 95.
                                        if(item.discountPercent<0) {
                                            codeValue -= (codeValue / 100.0) * Math.abs(item.discountPercent);
                                        }else{
                                            codeValue += (codeValue / 100.0) * Math.abs(item.discountPercent);
                                        }
                                    }
                                    if(item.surcharge!=0.0){
                                        codeValue+=item.surcharge;
                                    }
                                    // A rule that brings the price to exactly zero is not taken,
                                    // and the loop goes on to the next rule.
                                    if(codeValue!=0.0) {
                                        matched=true;
                                        return codeValue;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public void reset() {
        noMinMax=false;
        noDiscount=false;
        priceMode=false;
        rules=null;
        priceMap=null;
    }

    /**
     * An optional first line containing flags: sets the three flags by substring, and data starts
     * after it. Lines of the wrong shape are skipped, but a malformed number, or a slash field
     * without two parts, throws and leaves the rules partly loaded.
     */
    public void loadRules(String src) {
        reset();
        String[] lines = src.split("\\r?\\n");
        int j=0;
        if(lines.length==0) return;
        if(lines[0].indexOf("flags:")!=-1) {
            if(lines[0].indexOf("nominmax")!=-1) noMinMax=true;
            if(lines[0].indexOf("nodiscount")!=-1) noDiscount=true;
            if(lines[0].indexOf("pricemode")!=-1) priceMode=true;
            j=1;
        }
        if(priceMode) {
            priceMap = new HashMap<String, Double>();
            for (int i = j; i < lines.length; i++) {
                // Price mode lines look like key/price, so A1/12,5 stores 12.5 under A1; lines
                // that don't split into exactly two parts are skipped.
                String[] values = lines[i].split("\\/");
                if (values.length != 2) continue;
                priceMap.put(values[0], Double.parseDouble(values[1].replace(",", ".")));
            }
        }
        else {
            rules = new ArrayList<LookupItem>(lines.length - j);
            for (int i = j; i < lines.length; i++) {
                String[] values = lines[i].split("\\t");
                // Rule lines need exactly nine tab-separated fields, and fields 4 and 8 each hold
                // two numbers joined by a slash.
                if (values.length != 9) continue;
                String[] group_values = values[4].split("\\/");
                String[] client_values = values[8].split("\\/");
                LookupItem item = new LookupItem(
                        values[0],
                        Double.parseDouble(values[1].replace(",", ".")),
                        Double.parseDouble(values[2].replace(",", ".")),
                        values[3],
                        Double.parseDouble(group_values[0].replace(",", ".")),
                        Double.parseDouble(group_values[1].replace(",", ".")),
                        values[5],
                        values[6],
                        values[7],
                        Double.parseDouble(client_values[0].replace(",", ".")),
                        Double.parseDouble(client_values[1].replace(",", "."))
                );
                rules.add(item);
            }
            // Reversing makes findPrice try the last line of the text first, so a later matching
            // rule wins over an earlier one.
            Collections.reverse(rules);
        }
    }

    /**
     * Only meaningful in price mode; an unknown key gives 0.0 with matched false, so callers must
     * check matched to tell a missing key from a stored zero price.
     */
    public Double getPriceByKey(String key) {
        Double result=0.0;
        matched=false;
        if(priceMap!=null && priceMap.containsKey(key)){
            result=priceMap.get(key);
            matched=true;
        }
        return result;
    }
}
