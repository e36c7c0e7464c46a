package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class Coupon {

    private double id;

    private String couponCode;

    private String redeemed;

    private String status;

    private ArrayList<Product> products;



    public Coupon() {
        super();
    }

    /**
     * The argument must not be null, since it is read at once.
     */
    public Coupon(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.couponCode = jo.optString("CouponCode");
        this.redeemed = jo.optString("Redeemed");
        this.status = jo.optString("Status");
        this.products = new ArrayList<>();
        // Products may arrive as a list or as a single object. If optJSONArray gives null, optJSONObject's result under
        // the same key becomes the only element. Null entries are skipped, so the list is never
        // null but may be empty.
        org.json.JSONArray myarr_Products = jo.optJSONArray("Products");
        if (myarr_Products != null) {
            int n = myarr_Products.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Products.optJSONObject(i);
                if (jo2 != null) {
                    products.add(new Product(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Products");
            if (jo1 != null)
                products.add(new Product(jo1));
        }
    }


}
