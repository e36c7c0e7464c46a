/*
 * Stores the ID, Name and SKU of one product from JSON. It has no getters, and a missing ID
 * becomes NaN.
 */
package ch.miretec.ilp.base.license;

public class Product {

    private double id;

    private String name;

    private String sku;



    public Product() {
        super();
    }

    public Product(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.name = jo.optString("Name");
        this.sku = jo.optString("SKU");
    }


}
