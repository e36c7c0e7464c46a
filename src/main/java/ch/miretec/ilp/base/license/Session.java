package ch.miretec.ilp.base.license;

/**
 * Holds fields read from an AWSProperties object (see AwsConfig); only the token and the identity
 * id are exposed.
 */
public class Session {

    private String token;

    private String identityId;

    private double updated;

    private String requestId;



    public Session() {
        super();
    }

    /**
     * Unlike the other constructors here, this one accepts null and then leaves every field at its
     * default: null strings and updated 0.
     */
    public Session(org.e.c_2 jo) {
        this();
        if (jo != null) {
            this.token = jo.p("Token");
            this.identityId = jo.p("IdentityId");
            this.updated = jo.l("Updated");
            this.requestId = jo.p("RequestID");
        }
    }

    public String getToken() {
        return this.token;
    }

    public String getIdentityId() {
        return this.identityId;
    }


}
