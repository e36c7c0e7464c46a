package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class Profile {

    private ArrayList<Coupon> coupons;

    private ArrayList<ProfileProperty> properties;

    private ArrayList<License> licenses;

    private User user;

    private ArrayList<Device> devices;



    public Profile() {
        super();
    }

    /**
     * Builds four lists and a User. The argument must not be null. Every list is non-null
     * afterwards, though it may be empty.
     */
    public Profile(org.e.c_2 jo) {
        this();
        this.coupons = new ArrayList<>();
        // Each list key may hold either a list or one object. If n gives null, a non-null o result
        // under the same key becomes the only element. Null entries are skipped in all four lists.
        org.e.a_2 myarr_Coupons = jo.n("Coupons");
        if (myarr_Coupons != null) {
            int n = myarr_Coupons.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Coupons.g(i);
                if (jo2 != null) {
                    coupons.add(new Coupon(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Coupons");
            if (jo1 != null)
                coupons.add(new Coupon(jo1));
        }
        this.properties = new ArrayList<>();
        org.e.a_2 myarr_Properties = jo.n("Properties");
        if (myarr_Properties != null) {
            int n = myarr_Properties.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Properties.g(i);
                if (jo2 != null) {
                    properties.add(new ProfileProperty(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Properties");
            if (jo1 != null)
                properties.add(new ProfileProperty(jo1));
        }
        this.licenses = new ArrayList<>();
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
        // User is built from whatever o gives for User. Unlike Sync's handling of Profile, there
        // is no presence check here.
        this.user = new User(jo.o("User"));
        this.devices = new ArrayList<>();
        org.e.a_2 myarr_Devices = jo.n("Devices");
        if (myarr_Devices != null) {
            int n = myarr_Devices.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Devices.g(i);
                if (jo2 != null) {
                    devices.add(new Device(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Devices");
            if (jo1 != null)
                devices.add(new Device(jo1));
        }
    }

    /**
     * These getters return the internal lists, not copies. Coupons and user have no getters.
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
