package ch.miretec.ilp.base.license;

public class Sync {

    private Profile profile;

    private ResponseMeta meta;

    private double syncSequence;



    public Sync() {
        super();
    }

    public Sync(org.json.JSONObject jo) {
        this();
        // profile is set only when optJSONObject gives a non-null value, so getProfile may return null. optJSONObject is
        // called twice for the same key.
        if (jo.optJSONObject("Profile") != null) {
            this.profile = new Profile(jo.optJSONObject("Profile"));
        }
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        this.syncSequence = jo.optDouble("SyncSequence");
    }

    public Profile getProfile() {
        return this.profile;
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
