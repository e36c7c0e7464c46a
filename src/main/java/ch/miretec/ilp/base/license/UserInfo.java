/*
 * Maps a user-profile reply with snake_case claims, such as given_name and family_name, plus a
 * meta object into string fields. Only picture, meta, family name, given name and gender have
 * getters.
 */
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

    public UserInfo(org.json.JSONObject jo) {
        this();
        // Each claim is read with optString, so an absent claim is an empty string, not null, and
        // a null test never detects it.
        this.name = jo.optString("name");
        this.picture = jo.optString("picture");
        this.zoneinfo = jo.optString("zoneinfo");
        this.locale = jo.optString("locale");
        this.birthdate = jo.optString("birthdate");
        this.sub = jo.optString("sub");
        // meta must be present as an object, because ResponseMeta reads from its argument without
        // a null check.
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        this.updatedAt = jo.optString("updated_at");
        this.familyName = jo.optString("family_name");
        this.givenName = jo.optString("given_name");
        this.gender = jo.optString("gender");
        this.email = jo.optString("email");
    }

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
