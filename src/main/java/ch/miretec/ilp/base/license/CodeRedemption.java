package ch.miretec.ilp.base.license;

public class CodeRedemption {

    private String code;

    private String redeemed;

    private ResponseMeta meta;



    public CodeRedemption() {
        super();
    }

    /**
     * Code and Redeemed are stored, but only the metadata has a getter.
     */
    public CodeRedemption(org.e.c_2 jo) {
        this();
        this.code = jo.p("Code");
        this.redeemed = jo.p("Redeemed");
        this.meta = new ResponseMeta(jo.o("meta"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
