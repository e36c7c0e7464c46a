package ch.miretec.ilp.base.license;

public class UserInfo {

    private String name;

    private String picture;

    private String zoneinfo;

    private String locale;

    private String birthdate;

    private String sub;

    private ResponseMeta meta;

    private String updatedAt;

    private String familyName;

    private String givenName;

    private String gender;

    private String email;



    public UserInfo() {
        super();
    }

    /**
     * Keys use snake_case claim names such as family_name and updated_at. meta is read from the
     * same object. The argument must not be null.
     */
    public UserInfo(org.e.c_2 jo) {
        this();
        this.name = jo.p("name");
        this.picture = jo.p("picture");
        this.zoneinfo = jo.p("zoneinfo");
        this.locale = jo.p("locale");
        this.birthdate = jo.p("birthdate");
        this.sub = jo.p("sub");
        this.meta = new ResponseMeta(jo.o("meta"));
        this.updatedAt = jo.p("updated_at");
        this.familyName = jo.p("family_name");
        this.givenName = jo.p("given_name");
        this.gender = jo.p("gender");
        this.email = jo.p("email");
    }

    /**
     * Only picture, the name parts, gender and meta have getters. The other claims are stored but
     * cannot be read from outside.
     */
    public String getPicture() {
        return this.picture;
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public String getFamilyName() {
        return this.familyName;
    }

    public String getGivenName() {
        return this.givenName;
    }

    public String getGender() {
        return this.gender;
    }


}
