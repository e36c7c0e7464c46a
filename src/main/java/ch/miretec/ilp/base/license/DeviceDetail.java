/*
 * Parses the same device fields as Device plus a nested meta object, building one License for each
 * JSON object under Licenses. The meta key must hold an object, because ResponseMeta reads from
 * its argument without a null check and optJSONObject yields null when the key is absent.
 */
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

    public DeviceDetail(org.json.JSONObject jo) {
        this();
        // An absent ID is stored as NaN.
        this.id = jo.optDouble("ID");
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        this.userAgent = jo.optString("UserAgent");
        this.licenses = new ArrayList<>();
        // If optJSONArray gives null, a single Licenses object becomes the only element. Null entries are
        // skipped, so the list is always non-null.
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
        // An absent DeviceId becomes an empty string. No getter exposes this field.
        this.deviceId = jo.optString("DeviceId");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public ArrayList<License> getLicenses() {
        return this.licenses;
    }


}
