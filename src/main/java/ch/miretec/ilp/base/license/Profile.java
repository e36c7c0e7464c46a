/*
 * Builds the account view from one JSON object: lists of coupons, profile properties, licenses and
 * devices, plus one user. Each list is created empty before parsing, so the getters never return
 * null. Each Device builds its own License list in the same way. The User key must hold an object,
 * because User reads from its argument without a null check.
 */
package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class Profile {

    private ArrayList<Coupon> coupons;

    private ArrayList<ProfileProperty> properties;

    private ArrayList<License> licenses;

    /**
     * Has no getter. It is filled from the User key.
     */
    private User user;

    private ArrayList<Device> devices;



    public Profile() {
        super();
    }

    public Profile(org.json.JSONObject jo) {
        this();
        this.coupons = new ArrayList<>();
        // Each list key may hold either a list or one object. If optJSONArray gives null, a non-null optJSONObject result
        // under the same key becomes the only element. Null entries are skipped in all four lists.
        org.json.JSONArray myarr_Coupons = jo.optJSONArray("Coupons");
        if (myarr_Coupons != null) {
            // For Coupons [{...}, 5, {...}], the non-object 5 gives null from optJSONObject and is
            // skipped, so the list ends with two entries.
            int n = myarr_Coupons.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Coupons.optJSONObject(i);
                if (jo2 != null) {
                    coupons.add(new Coupon(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Coupons");
            if (jo1 != null)
                coupons.add(new Coupon(jo1));
        }
        this.properties = new ArrayList<>();
        org.json.JSONArray myarr_Properties = jo.optJSONArray("Properties");
        if (myarr_Properties != null) {
            int n = myarr_Properties.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Properties.optJSONObject(i);
                if (jo2 != null) {
                    properties.add(new ProfileProperty(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Properties");
            if (jo1 != null)
                properties.add(new ProfileProperty(jo1));
        }
        // These licenses are attached directly to the profile. They are held apart from the
        // licenses each Device parses for itself.
        this.licenses = new ArrayList<>();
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
        // User is built from whatever optJSONObject gives for User. Unlike Sync's handling of Profile, there
        // is no presence check here.
        this.user = new User(jo.optJSONObject("User"));
        // Devices are parsed after User, so a missing User object ends construction with an
        // exception before any device is read.
        this.devices = new ArrayList<>();
        org.json.JSONArray myarr_Devices = jo.optJSONArray("Devices");
        if (myarr_Devices != null) {
            int n = myarr_Devices.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Devices.optJSONObject(i);
                if (jo2 != null) {
                    devices.add(new Device(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Devices");
            if (jo1 != null)
                devices.add(new Device(jo1));
        }
    }

    /**
     * The getters return the live lists. Coupons and user have no getter.
     */
    public ArrayList<ProfileProperty> getProperties() {
        return this.properties;
    }

    public ArrayList<License> getLicenses() {
        return this.licenses;
    }

    public ArrayList<Device> getDevices() {
        return this.devices;
    }


}
