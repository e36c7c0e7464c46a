package ch.miretec.ilp.base.license;

public class ProfileProperty {

    private double id;

    private String modified;

    private String value;

    private String key;



    public ProfileProperty() {
        super();
    }

    /**
     * Same keys as LicenseProperty and ProductProperty. Only Value and Key have getters.
     */
    public ProfileProperty(org.e.c_2 jo) {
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
