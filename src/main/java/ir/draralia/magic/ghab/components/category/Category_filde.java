/*
 * Serializable record of one category, filled field by field from the server's JSON with every
 * value kept as a string; being Serializable lets CategoryReturn return it as an Intent extra.
 */
package ir.draralia.magic.ghab.components.category;

import java.io.Serializable;

public class Category_filde implements Serializable {
    public String rowid;
    public String parentrowid;
    public String title;
    public String img;
    public String state;
    public String description;
    public String countimg;
    public String orderitem;
    public String alert;
    public String holder_img;
    public String holder_title;
    public String holder_price;
    public String ismap;
    public String count_price;
    public String labelprice_one;
    public String labelprice_two;
    public String holder_price_two;
    public String keysearch;
    /**
     * Parsed as an integer, where a value above zero marks a category with children.
     */
    public String issub;
    public String catPath;

}
