package ch.miretec.ilp.base.license;

public class TokenResponse {

    private String tokenType;

    private String scope;

    private String refreshToken;

    private ResponseMeta meta;

    private String idToken;

    private String accessToken;

    private double expiresIn;



    public TokenResponse() {
        super();
    }

    /**
     * Keys use snake_case token field names. meta is read from the same object as the tokens.
     */
    public TokenResponse(org.e.c_2 jo) {
        this();
        this.tokenType = jo.p("token_type");
        this.scope = jo.p("scope");
        this.refreshToken = jo.p("refresh_token");
        this.meta = new ResponseMeta(jo.o("meta"));
        this.idToken = jo.p("id_token");
        this.accessToken = jo.p("access_token");
        this.expiresIn = jo.l("expires_in");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public String getIdToken() {
        return this.idToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Returned exactly as stored, with no conversion to any time unit.
     */
    public double getExpiresIn() {
        return this.expiresIn;
    }


}
