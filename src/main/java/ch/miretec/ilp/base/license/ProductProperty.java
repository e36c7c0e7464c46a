package ch.miretec.ilp.base.license;

public class ProductProperty {

    private double id;

    private String modified;

    private String value;

    private String key;



    public ProductProperty() {
        super();
    }

    /**
     * Same keys as LicenseProperty and ProfileProperty. Only Value and Key are exposed.
     */
    public ProductProperty(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.modified = jo.p("Modified");
        this.value = jo.p("Value");
        this.key = jo.p("Key");
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

}
