package ch.miretec.ilp.base.license;

public class AwsConfig {

    private ResponseMeta meta;

    private Session awsProperties;



    public AwsConfig() {
        super();
    }

    public AwsConfig(org.e.c_2 jo) {
        this();
        this.meta = new ResponseMeta(jo.o("meta"));
        // Session accepts null. If o gives null here, the result is still a Session whose fields
        // are all null.
        this.awsProperties = new Session(jo.o("AWSProperties"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public Session getAwsProperties() {
        return this.awsProperties;
    }


}
