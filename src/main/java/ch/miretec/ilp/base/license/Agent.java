/*
 * Holds the ID and Name read from one JSON object. A missing ID becomes NaN and a missing Name
 * becomes an empty string.
 */
package ch.miretec.ilp.base.license;

public class Agent {

    private double id;

    private String name;



    public Agent() {
        super();
    }

    public Agent(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.name = jo.optString("Name");
    }

    public String getName() {
        return this.name;
    }


}
