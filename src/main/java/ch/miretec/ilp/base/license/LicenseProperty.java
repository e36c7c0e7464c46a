package ch.miretec.ilp.base.license;

public class LicenseProperty {

    private double id;

    private String modified;

    private String value;

    private String key;



    public LicenseProperty() {
        super();
    }

    /**
     * Keys ID, Modified, Value and Key match ProductProperty and ProfileProperty. Only Value and
     * Key have getters.
     */
    public LicenseProperty(org.e.c_2 jo) {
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
