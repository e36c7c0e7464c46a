package ch.miretec.ilp.base.license;

public class MetaProperty {

    private double id;

    private ResponseMeta meta;

    private String modified;

    private String value;

    private String key;



    public MetaProperty() {
        super();
    }

    /**
     * Same key layout as LicenseProperty and ProductProperty, with meta added. Only meta and value
     * are exposed.
     */
    public MetaProperty(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.meta = new ResponseMeta(jo.o("meta"));
        this.modified = jo.p("Modified");
        this.value = jo.p("Value");
        this.key = jo.p("Key");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public String getValue() {
        return this.value;
    }


}
