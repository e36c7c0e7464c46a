package ch.miretec.ilp.base.license;

public class MetaHolder {

    private ResponseMeta meta;



    public MetaHolder() {
        super();
    }

    /**
     * Keeps only the response metadata found under the lowercase key meta.
     */
    public MetaHolder(org.e.c_2 jo) {
        this();
        this.meta = new ResponseMeta(jo.o("meta"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
