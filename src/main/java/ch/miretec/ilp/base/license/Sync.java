package ch.miretec.ilp.base.license;

public class Sync {

    private Profile profile;

    private ResponseMeta meta;

    private double syncSequence;



    public Sync() {
        super();
    }

    public Sync(org.e.c_2 jo) {
        this();
        // profile is set only when o gives a non-null value, so getProfile may return null. o is
        // called twice for the same key.
        if (jo.o("Profile") != null) {
            this.profile = new Profile(jo.o("Profile"));
        }
        this.meta = new ResponseMeta(jo.o("meta"));
        this.syncSequence = jo.l("SyncSequence");
    }

    public Profile getProfile() {
        return this.profile;
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
