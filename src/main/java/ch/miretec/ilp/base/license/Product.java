package ch.miretec.ilp.base.license;

public class Product {

    private double id;

    private String name;

    private String sku;



    public Product() {
        super();
    }

    /**
     * ID, Name and SKU are read but have no getters.
     */
    public Product(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.name = jo.p("Name");
        this.sku = jo.p("SKU");
    }


}
