package ch.miretec.ilp.base.license;

import java.util.ArrayList;

/**
 * Every key is passed as one string that includes its License. or Product. prefix. New fields must
 * keep that prefix to match the incoming keys.
 */
public class License {

    private String productType;

    /**
     * IDs, counts and statuses are doubles. Whole numbers stay exact up to 2^53
     * (9007199254740992).
     */
    private double id;

    private String validFrom;

    private double maxDevices;

    private boolean validFromDue;

    private ArrayList<LicenseProperty> properties;

    private String activationDate;

    private String activationDueDate;

    private String productName;

    private String sku;

    private double registerStatus;

    private double verifyStatus;

    private String dataHash;

    private double validForDays;

    private boolean revokeDueDate;

    private String expirationDate;

    private String revokeDate;

    private boolean expirationDueDate;

    private ArrayList<ProductProperty> productProperties;

    private double numRegisteredDevices;

    private String licensingStrategy;

    private String code;

    private String formattedCode;

    private ArrayList<Agent> agents;

    private String lastVerification;

    private String type;

    private double productId;



    public License() {
        super();
    }

    /**
     * The argument must not be null. Each list field ends up non-null, possibly empty.
     */
    public License(org.e.c_2 jo) {
        this();
        this.id = jo.l("License.ID");
        this.validFrom = jo.p("License.ValidFrom");
        this.maxDevices = jo.l("License.MaxDevices");
        this.validFromDue = jo.k("License.ValidFromDue");
        this.properties = new ArrayList<>();
        // The same list-or-single fallback is used for License.Properties, Product.Properties and
        // Product.Agents. If n gives null, a non-null o result becomes the only element. Null
        // entries are always skipped.
        org.e.a_2 myarr_Properties = jo.n("License.Properties");
        if (myarr_Properties != null) {
            int n = myarr_Properties.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Properties.g(i);
                if (jo2 != null) {
                    properties.add(new LicenseProperty(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("License.Properties");
            if (jo1 != null)
                properties.add(new LicenseProperty(jo1));
        }
        this.activationDate = jo.p("License.ActivationDate");
        this.activationDueDate = jo.p("License.ActivationDueDate");
        this.productName = jo.p("Product.Name");
        // This goes through the public setter rather than the field. If a subclass overrides
        // setProductType, the override runs during construction, before the fields below are
        // assigned.
        setProductType(jo.p("Product.Type"));
        this.sku = jo.p("Product.SKU");
        this.registerStatus = jo.l("License.RegisterStatus");
        this.verifyStatus = jo.l("License.VerifyStatus");
        this.dataHash = jo.p("License.DataHash");
        this.validForDays = jo.l("License.ValidForDays");
        this.revokeDueDate = jo.k("License.RevokeDueDate");
        this.expirationDate = jo.p("License.ExpirationDate");
        this.revokeDate = jo.p("License.RevokeDate");
        this.expirationDueDate = jo.k("License.ExpirationDueDate");
        this.productProperties = new ArrayList<>();
        org.e.a_2 myarr_Product_Properties = jo.n("Product.Properties");
        if (myarr_Product_Properties != null) {
            int n = myarr_Product_Properties.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Product_Properties.g(i);
                if (jo2 != null) {
                    productProperties.add(new ProductProperty(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Product.Properties");
            if (jo1 != null)
                productProperties.add(new ProductProperty(jo1));
        }
        this.numRegisteredDevices = jo.l("License.NumRegisteredDevices");
        this.licensingStrategy = jo.p("License.LicensingStrategy");
        this.code = jo.p("License.Code");
        this.formattedCode = jo.p("License.FormattedCode");
        this.agents = new ArrayList<>();
        org.e.a_2 myarr_Product_Agents = jo.n("Product.Agents");
        if (myarr_Product_Agents != null) {
            int n = myarr_Product_Agents.a();
            for (int i = 0; i < n; i++) {
                org.e.c_2 jo2 = myarr_Product_Agents.g(i);
                if (jo2 != null) {
                    agents.add(new Agent(jo2));
                }
            }
        } else {
            org.e.c_2 jo1 = jo.o("Product.Agents");
            if (jo1 != null)
                agents.add(new Agent(jo1));
        }
        this.lastVerification = jo.p("License.LastVerfication");
        this.type = jo.p("License.Type");
        this.productId = jo.l("Product.ID");
    }

    /**
     * The list getters return the internal lists themselves. A caller adding or removing entries
     * changes this License.
     */
    public ArrayList<LicenseProperty> getProperties() {
        return this.properties;
    }

    public String getActivationDate() {
        return this.activationDate;
    }

    public String getSku() {
        return this.sku;
    }

    public double getRegisterStatus() {
        return this.registerStatus;
    }

    public double getVerifyStatus() {
        return this.verifyStatus;
    }

    public double getValidForDays() {
        return this.validForDays;
    }

    public String getExpirationDate() {
        return this.expirationDate;
    }

    public ArrayList<ProductProperty> getProductProperties() {
        return this.productProperties;
    }

    /**
     * The strategy is returned exactly as read, with no check against known values.
     */
    public String getLicensingStrategy() {
        return this.licensingStrategy;
    }

    public String getCode() {
        return this.code;
    }

    public String getFormattedCode() {
        return this.formattedCode;
    }

    public ArrayList<Agent> getAgents() {
        return this.agents;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
