package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class DeviceDetail {

    private double id;

    private ResponseMeta meta;

    private String userAgent;

    private ArrayList<License> licenses;

    private String deviceId;



    public DeviceDetail() {
        super();
    }

    /**
     * Parses the same keys as Device and also reads meta. The argument must not be null.
     */
    public DeviceDetail(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.meta = new ResponseMeta(jo.o("meta"));
        this.userAgent = jo.p("UserAgent");
        this.licenses = new ArrayList<>();
        // If n gives null, a single Licenses object becomes the only element. Null entries are
        // skipped, so the list is always non-null.
        org.e.a_2 myarr_Licenses = jo.n("Licenses");
        if (myarr_Licenses != null) {
            int n = myarr_Licenses.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Licenses.g(i);
                if (jo2 != null) {
                    licenses.add(new License(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Licenses");
            if (jo1 != null)
                licenses.add(new License(jo1));
        }
        this.deviceId = jo.p("DeviceId");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    /**
     * Returns the live list, so caller edits change this object.
     */
    public ArrayList<License> getLicenses() {
        return this.licenses;
    }


}
