package ch.miretec.ilp.base.license;

public class AwsConfig {

    private ResponseMeta meta;

    private Session awsProperties;



    public AwsConfig() {
        super();
    }

    public AwsConfig(org.json.JSONObject jo) {
        this();
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        // Session accepts null. If optJSONObject gives null here, the result is still a Session whose fields
        // are all null.
        this.awsProperties = new Session(jo.optJSONObject("AWSProperties"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public Session getAwsProperties() {
        return this.awsProperties;
    }


}
