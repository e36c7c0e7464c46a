/*
 * Maps one snake_case JSON object describing a downloadable file and its access flags to fields.
 * Only status, file and access_token have getters.
 */
package ch.miretec.ilp.base.license;

public class FileDownload {

    private double status;

    private String assetUrl;

    private boolean burnAfterReading;

    private String deviceId;

    private double expiresIn;

    private String file;

    private String licenseCode;

    private boolean lockIp;

    private String accessToken;

    private boolean lockDevice;



    public FileDownload() {
        super();
    }

    public FileDownload(org.json.JSONObject jo) {
        this();
        // status and expires_in are read as doubles, so an absent value gives NaN rather than 0.
        this.status = jo.optDouble("status");
        this.assetUrl = jo.optString("asset_url");
        // All three flags default to false when absent, so a missing lock_ip reads the same as an
        // explicit false.
        this.burnAfterReading = jo.optBoolean("burn_after_reading");
        this.deviceId = jo.optString("device_id");
        this.expiresIn = jo.optDouble("expires_in");
        this.file = jo.optString("file");
        this.licenseCode = jo.optString("license_code");
        this.lockIp = jo.optBoolean("lock_ip");
        this.accessToken = jo.optString("access_token");
        this.lockDevice = jo.optBoolean("lock_device");
    }

    public double getStatus() {
        return this.status;
    }

    public String getFile() {
        return this.file;
    }

    public String getAccessToken() {
        return this.accessToken;
    }


}
