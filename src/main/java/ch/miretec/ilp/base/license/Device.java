/*
 * Builds a device record from JSON, with ID, UserAgent and DeviceId as scalars and a list of
 * License objects, each parsed from its own JSON object. The getters hand out the live licenses
 * list, so changes a caller makes to it show up in this Device.
 */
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

    public Device(org.json.JSONObject jo) {
        this();
        // A missing ID gives NaN, not zero, so a test such as id == 0 is false when the ID is
        // absent.
        this.id = jo.optDouble("ID");
        this.userAgent = jo.optString("UserAgent");
        this.licenses = new ArrayList<>();
        // If optJSONArray gives null, a single object under Licenses is wrapped as the only element. Null
        // entries are skipped, so the list is always non-null.
        org.json.JSONArray myarr_Licenses = jo.optJSONArray("Licenses");
        if (myarr_Licenses != null) {
            int n = myarr_Licenses.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Licenses.optJSONObject(i);
                if (jo2 != null) {
                    licenses.add(new License(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Licenses");
            if (jo1 != null)
                licenses.add(new License(jo1));
        }
        // A missing DeviceId yields an empty string rather than null.
        this.deviceId = jo.optString("DeviceId");
    }

    public ArrayList<License> getLicenses() {
        return this.licenses;
    }

    public String getDeviceId() {
        return this.deviceId;
    }


}
