/*
 * Flattens one license record into fields and builds three child lists from nested JSON objects:
 * properties, product properties and agents. Keys such as License.Code and Product.SKU are dotted
 * names, and optString and its siblings read them as literal top-level keys, not as paths into
 * nested objects. When a key is missing, strings default to empty, numbers to NaN and flags to
 * false. Each list is created before it is filled, so every list getter returns a non-null list.
 */
package ch.miretec.ilp.base.license;

import java.util.ArrayList;

public class License {

    /**
     * Set only through setProductType, which the constructor calls with Product.Type. There is no
     * getter.
     */
    private String productType;

    private double id;

    private String validFrom;

    /**
     * Counts are held as doubles. If License.MaxDevices is absent this is NaN, and any arithmetic
     * with it, such as maxDevices - numRegisteredDevices, is also NaN.
     */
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

    /**
     * An absent License.ValidForDays gives NaN. A comparison such as validForDays > 0 is then
     * false.
     */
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

    public License(org.json.JSONObject jo) {
        this();
        // For input {"License.ID": 42}, id becomes 42.0. The nested form {"License": {"ID": 42}}
        // leaves id at NaN, because the dotted key is matched literally.
        this.id = jo.optDouble("License.ID");
        this.validFrom = jo.optString("License.ValidFrom");
        this.maxDevices = jo.optDouble("License.MaxDevices");
        this.validFromDue = jo.optBoolean("License.ValidFromDue");
        this.properties = new ArrayList<>();
        // The same list-or-single fallback is used for License.Properties, Product.Properties and
        // Product.Agents. If optJSONArray gives null, a non-null optJSONObject result becomes the only element. Null
        // entries are always skipped.
        org.json.JSONArray myarr_Properties = jo.optJSONArray("License.Properties");
        if (myarr_Properties != null) {
            int n = myarr_Properties.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Properties.optJSONObject(i);
                if (jo2 != null) {
                    properties.add(new LicenseProperty(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("License.Properties");
            if (jo1 != null)
                properties.add(new LicenseProperty(jo1));
        }
        this.activationDate = jo.optString("License.ActivationDate");
        this.activationDueDate = jo.optString("License.ActivationDueDate");
        this.productName = jo.optString("Product.Name");
        // Product.Type goes through the public setter rather than a direct assignment, so a later
        // call to setProductType replaces the value read here.
        setProductType(jo.optString("Product.Type"));
        this.sku = jo.optString("Product.SKU");
        // RegisterStatus and VerifyStatus are numeric codes stored as double. When absent they are
        // NaN, and NaN is never equal to any code.
        this.registerStatus = jo.optDouble("License.RegisterStatus");
        this.verifyStatus = jo.optDouble("License.VerifyStatus");
        this.dataHash = jo.optString("License.DataHash");
        this.validForDays = jo.optDouble("License.ValidForDays");
        this.revokeDueDate = jo.optBoolean("License.RevokeDueDate");
        // Dates are kept as the raw strings from the JSON. Nothing here parses them, so an absent
        // date is an empty string.
        this.expirationDate = jo.optString("License.ExpirationDate");
        this.revokeDate = jo.optString("License.RevokeDate");
        this.expirationDueDate = jo.optBoolean("License.ExpirationDueDate");
        this.productProperties = new ArrayList<>();
        org.json.JSONArray myarr_Product_Properties = jo.optJSONArray("Product.Properties");
        if (myarr_Product_Properties != null) {
            int n = myarr_Product_Properties.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Product_Properties.optJSONObject(i);
                if (jo2 != null) {
                    productProperties.add(new ProductProperty(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Product.Properties");
            if (jo1 != null)
                productProperties.add(new ProductProperty(jo1));
        }
        // Stored independently of maxDevices. Nothing here checks one against the other.
        this.numRegisteredDevices = jo.optDouble("License.NumRegisteredDevices");
        this.licensingStrategy = jo.optString("License.LicensingStrategy");
        this.code = jo.optString("License.Code");
        this.formattedCode = jo.optString("License.FormattedCode");
        this.agents = new ArrayList<>();
        org.json.JSONArray myarr_Product_Agents = jo.optJSONArray("Product.Agents");
        if (myarr_Product_Agents != null) {
            int n = myarr_Product_Agents.length();
            for (int i = 0; i < n; i++) {
                org.json.JSONObject jo2 = myarr_Product_Agents.optJSONObject(i);
                if (jo2 != null) {
                    agents.add(new Agent(jo2));
                }
            }
        } else {
            org.json.JSONObject jo1 = jo.optJSONObject("Product.Agents");
            if (jo1 != null)
                agents.add(new Agent(jo1));
        }
        this.lastVerification = jo.optString("License.LastVerfication");
        this.type = jo.optString("License.Type");
        // An absent Product.ID gives NaN.
        this.productId = jo.optDouble("Product.ID");
    }

    /**
     * Returns the live list built in the constructor, so adding to it changes this License.
     */
    public ArrayList<LicenseProperty> getProperties() {
        return this.properties;
    }

    public String getValidFrom() {
        return validFrom;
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

    /**
     * Returns the live product-property list. It is empty, never null, when Product.Properties is
     * missing.
     */
    public ArrayList<ProductProperty> getProductProperties() {
        return this.productProperties;
    }

    public String getLicensingStrategy() {
        return this.licensingStrategy;
    }

    public String getCode() {
        return this.code;
    }

    public String getFormattedCode() {
        return this.formattedCode;
    }

    /**
     * Returns the live agent list built from Product.Agents.
     */
    public ArrayList<Agent> getAgents() {
        return this.agents;
    }

    /**
     * Public setter, also called by the constructor for Product.Type. It stores null without
     * complaint.
     */
    public void setProductType(String productType) {
        this.productType = productType;
    }
}
