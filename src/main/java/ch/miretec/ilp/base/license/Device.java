package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class Device {

    private double id;

    private String userAgent;

    private ArrayList<License> licenses;

    private String deviceId;



    public Device() {
        super();
    }

    /**
     * The argument must not be null. The Licenses handling matches DeviceDetail, so keep the two
     * in step.
     */
    public Device(org.e.c_2 jo) {
        this();
        this.id = jo.l("ID");
        this.userAgent = jo.p("UserAgent");
        this.licenses = new ArrayList<>();
        // If n gives null, a single object under Licenses is wrapped as the only element. Null
        // entries are skipped, so the list is always non-null.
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

    /**
     * Returns the internal list itself, so changes made by callers show up in this Device.
     */
    public ArrayList<License> getLicenses() {
        return this.licenses;
    }

    public String getDeviceId() {
        return this.deviceId;
    }


}
