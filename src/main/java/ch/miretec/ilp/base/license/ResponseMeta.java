/*
 * Carries the shared response metadata that several response types build from their meta key:
 * timing, status, request ID and extra text.
 */
package ch.miretec.ilp.base.license;

public class ResponseMeta {

    /**
     * Stays 0.0 after the no-argument constructor, but becomes NaN when the JSON lacks
     * ExecutionTime. The same holds for status.
     */
    private double executionTime;

    private String additionalInfo;

    private double status;

    private String requestId;


    /**
     * Leaves both strings null and both numbers at 0.0.
     */
    public ResponseMeta() {
        super();
    }

    /**
     * Reads ExecutionTime and Status with optDouble, and AdditionalInfo and RequestID with optString. The
     * argument must not be null.
     */
    public ResponseMeta(org.json.JSONObject jo) {
        this();
        this.executionTime = jo.optDouble("ExecutionTime");
        this.additionalInfo = jo.optString("AdditionalInfo");
        this.status = jo.optDouble("Status");
        this.requestId = jo.optString("RequestID");
    }

    public double getExecutionTime() {
        return this.executionTime;
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    public double getStatus() {
        return this.status;
    }

    public String getRequestId() {
        return this.requestId;
    }


}
