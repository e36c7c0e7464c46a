package ch.miretec.ilp.base.license;

public class ResponseMeta {

    private double executionTime;

    private String additionalInfo;

    private double status;

    private String requestId;


    public ResponseMeta() {
        super();
    }

    /**
     * Reads ExecutionTime and Status through l, and AdditionalInfo and RequestID through p. The
     * argument must not be null.
     */
    public ResponseMeta(org.e.c_2 jo) {
        this();
        this.executionTime = jo.l("ExecutionTime");
        this.additionalInfo = jo.p("AdditionalInfo");
        this.status = jo.l("Status");
        this.requestId = jo.p("RequestID");
    }

    public double getExecutionTime() {
        return this.executionTime;
    }

    public String getAdditionalInfo() {
        return this.additionalInfo;
    }

    /**
     * The status is a double, so compare it against whole-number codes, which are exact below
     * 2^53.
     */
    public double getStatus() {
        return this.status;
    }

    public String getRequestId() {
        return this.requestId;
    }


}
