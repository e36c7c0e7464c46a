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
    public Coupon(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.couponCode = jo.p("CouponCode");
        this.redeemed = jo.p("Redeemed");
        this.status = jo.p("Status");
        this.products = new ArrayList<>();
        // Products may arrive as a list or as a single object. If n gives null, o's result under
        // the same key becomes the only element. Null entries are skipped, so the list is never
        // null but may be empty.
        org.e.a_2 myarr_Products = jo.n("Products");
        if (myarr_Products != null) {
            int n = myarr_Products.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Products.g(i);
                if (jo2 != null) {
                    products.add(new Product(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Products");
            if (jo1 != null)
                products.add(new Product(jo1));
        }
    }


}
