/*
 * Reads ID, Email and PersId from a JSON object. The argument must be non-null, and no getters
 * exist.
 */
package ch.miretec.ilp.base.license;

public class User {

    private double id;

    private String email;

    private String persId;



    public User() {
        super();
    }

    public User(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.email = jo.optString("Email");
        this.persId = jo.optString("PersId");
    }


}
