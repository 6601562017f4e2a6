/*
 * Serves the license administration screens through static database access. It lists licenses
 * together with their first and second contact, support, product family, site-license and bundle
 * details, and reads property templates and evaluation periods. It sorts products and bundles, and
 * changes clients, licenses and support licenses. Each read builds an anonymous DBQuery whose
 * executeQuery sets a statement and a result set, and DBMgr.executeQueryAndRelease runs it and
 * returns its result. Writes load domain objects through DataService, change them and store them
 * back; support license changes run inside TransactionContext. The three license listings share
 * BASIS_REQUEST and turn rows into LicenseHandlingView objects through fillLicenseHandlingViews,
 * while mailing, upgrade generation and client creation go to LicenseGeneration and MailHandler.
 */
package com.valnevo.license.admin;

import com.valnevo.license.base.data.Bundle;
import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.data.dbquery.DBMgr;
import com.valnevo.license.base.data.dbquery.DBQuery;
import com.valnevo.license.base.data.transaction.ITransactionExecutable;
import com.valnevo.license.base.data.transaction.TransactionContext;
import com.valnevo.license.base.generation.LicenseGeneration;
import com.valnevo.license.base.generation.util.MailHandler;
import com.valnevo.license.base.support.impl.DefaultSupportDataService;
import com.valnevo.license.base.util.LoggerFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; every member is static, and the only mutable data is local to a single
 * call.
 */
public class AdminDataService {

    private static final Logger sLogger = LoggerFactory.getLogger(AdminDataService.class);

    static final String MISSING_KEYS = "Missing keys to update table ";

    /**
     * Ends in "where ", so every caller must append at least one complete condition. Product and
     * family are outer-joined, so licenses without a product still appear with null product and
     * family columns. The first client is inner-joined, so a license needs one to be listed. The
     * module and property joins pick up only the 'site-license' property. Rows are read back by
     * qualified labels such as "c1.email", so a column added here must keep a distinct qualified
     * name.
     */
    static final String BASIS_REQUEST = "select distinct product.id, product.name, product.version"
                                        + ", product.upgrade_product_id"
                                        + ", product_license.number, product_license.evaluation, support_license.autorenew, product_license.date_shipped"
                                        + ", product_license.valid, product_license.upgrade_license_number, product_license.bundle_license_id"
                                        + ", c1.id, c1.first_name, c1.last_name, c1.company, c1.address, c1.zip_city, c1.country"
                                        + ", c1.email, c1.tel, c1.fax, c1.remarks"
                                        + ", c2.id, c2.first_name, c2.last_name, c2.company, c2.address, c2.zip_city, c2.country"
                                        + ", c2.email, c2.tel, c2.fax, c2.remarks"
                                        + ", product_license.remarks"
                                        + ", support_license.number, support_license.date_shipped"
                                        + ", support_license.date_checked, support_license.validity_period, "
                                        + "support_license.remarks, support_license.allowed_address_list"
                                        + ", property.value, sup1.id, sup1.type"
                                        + ", family.id, family.type, family.name from "
                                        + "product_license left outer join (product inner join product_family family on product.product_family_id = family.id) on product_license.product_id = product.id "
                                        + "inner join client c1 on product_license.client_id = c1.id "
                                        + "left outer join client c2 on product_license.second_contact_id = c2.id "
                                        + "left outer join support_license on product_license.support_license_number = support_license.number "
                                        + "left outer join support sup1 on support_license.support_id = sup1.id "
                                        + "left outer join module on module.license_number = product_license.number "
                                        + "left outer join property on property.module_id = module.id and property.name = 'site-license' "
                                        + "where ";

    /**
     * Combines optional filters with "and". A null string, a null date, productId -1 or
     * onlyLastVersion false each leave their filter out. When licenseNumber is given, the
     * evaluation filter is dropped and the license number takes priority over productId and the
     * family type.
     */
    public static LicenseHandlingView[] getProductLicenseHandlingView(int evaluationValue, String licenseNumber, boolean onlyLastVersion, String productFamilyType, long productId, String clientEmail, String negClientEmailSubstring, String company, Date fromDate, Date toDate) throws Exception {
        // The comparison helpers append their bound values in the order of their placeholders.
        final List<String> parameters = new ArrayList<String>();
        // Every fragment except the last ends in "and ", and getMainSelector always returns a
        // condition, so it must stay last. Java evaluates the concatenation left to right, which
        // keeps the parameter list aligned with the placeholders in the text.
        String request = BASIS_REQUEST
                + getEvaluationComparison(evaluationValue, licenseNumber)
                + getClientEmailComparison(clientEmail, parameters)
                + getNegClientEmailStringComparison(negClientEmailSubstring, parameters)
                + getCompanyComparison(company, parameters)
                + getFromDateShippedComparison(null != fromDate ? fromDate.toString() : null)
                + getToDateShippedComparison(null != toDate ? toDate.toString() : null)
                + onlyLastVersionInTheUpgradeKey(onlyLastVersion)
                + getMainSelector(licenseNumber, productId, productFamilyType, parameters);

        sLogger.info("Request: " + request);
        // The request text and the filled parameter list are captured by the anonymous query and
        // used only when DBMgr runs it.
        DBQuery<LicenseHandlingView[]> query = new DBQuery<LicenseHandlingView[]>() {

            public LicenseHandlingView[] executeQuery() throws Exception {

                setStatement(DataService.getDBConnection().prepareStatement(request));
                // Every bound value is a string, including the LIKE patterns, and JDBC positions
                // start at 1, hence i + 1.
                for (int i = 0; i < parameters.size(); i++) {
                    getPreparedStatement().setString(i + 1, parameters.get(i));
                }
                setResultSet(getPreparedStatement().executeQuery());
                return fillLicenseHandlingViews(getResultSet());

            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Lists the licenses whose upgrade_license_number equals the given number. It applies no
     * evaluation or last-version filter.
     */
    public static LicenseHandlingView[] getUpgradedFromLicenseHandlingView(String licenseNumber) throws Exception {
        DBQuery<LicenseHandlingView[]> query = new DBQuery<LicenseHandlingView[]>() {

            public LicenseHandlingView[] executeQuery() throws Exception {

                String request = BASIS_REQUEST
                        + "upgrade_license_number = ?";

                setStatement(DataService.getDBConnection().prepareStatement(request));
                getPreparedStatement().setString(1, licenseNumber);
                setResultSet(getPreparedStatement().executeQuery());
                return fillLicenseHandlingViews(getResultSet());
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Turns each row into a LicenseHandlingView, filling the constructor fields first and then the
     * family, support, second contact, site license and bundle details. These helpers must run
     * before the next call to next(), because they read the current row. Because of the distinct
     * select, one license can still give several views when its joined rows differ.
     */
    private static LicenseHandlingView[] fillLicenseHandlingViews(ResultSet resultSet) throws Exception {
        final List<LicenseHandlingView> licenses = new ArrayList<LicenseHandlingView>();
        while (resultSet.next()) {
            // Null when no support license row was joined; the view then treats autorenew as true.
            String autorenew = resultSet.getString("support_license.autorenew");
            Long product = null;
            Long upgradeProduct = null;
            long productId = resultSet.getLong("product.id");
            // Reading product.id and checking wasNull tells a license with a joined product from
            // one without. Only in the first case are the product and upgrade product ids set, so
            // both stay null for licenses without a product.
            if (!resultSet.wasNull()) {
                product = productId;
                // getLong returns 0 for an SQL NULL, so a product without an upgrade product gets
                // 0 here, not null.
                upgradeProduct = resultSet.getLong("product.upgrade_product_id");
            }
            LicenseHandlingView licenseHandlingView = new LicenseHandlingView(
                    resultSet.getString("product_license.number"),
                    resultSet.getString("product_license.evaluation").equals("1"),
                    autorenew == null ? true : autorenew.equals("1"),
                    resultSet.getLong("c1.id"),
                    resultSet.getString("family.type"),
                    product,
                    resultSet.getString("product.version"),
                    upgradeProduct,
                    resultSet.getDate("product_license.date_shipped"),
                    resultSet.getString("product_license.upgrade_license_number"),
                    resultSet.getString("c1.first_name"),
                    resultSet.getString("c1.last_name"),
                    resultSet.getString("c1.company"),
                    resultSet.getString("c1.address"),
                    resultSet.getString("c1.zip_city"),
                    resultSet.getString("c1.country"),
                    resultSet.getString("c1.email"),
                    resultSet.getString("c1.tel"),
                    resultSet.getString("c1.fax"),
                    resultSet.getString("c1.remarks"),
                    resultSet.getString("product_license.remarks")
            );
            // The stored valid flag is "1" or another value; the view's dummy flag is its inverse,
            // so a license stored with valid "0" shows as a dummy.
            boolean valid = resultSet.getString("product_license.valid").equals("1");
            licenseHandlingView.setDummy(!valid);
            licenseHandlingView.setProductName(resultSet.getString("product.name"));
            addFamilyAndSupportLicenseInfo(licenseHandlingView, resultSet);
            addSecondContact(licenseHandlingView, resultSet);
            addSiteLicenseInformation(licenseHandlingView, resultSet);
            // Only licenses with a bundle_license_id cause a second query, made per row while this
            // result set is still open.
            final long bundleLicenseId = resultSet.getLong("bundle_license_id");
            if (!resultSet.wasNull()) {
                addBundle(licenseHandlingView, bundleLicenseId);
            }
            licenses.add(licenseHandlingView);
        }
        return licenses.toArray(new LicenseHandlingView[licenses.size()]);
    }

    /**
     * Looks up the bundle name for one bundle license and sets it on the view. If no row exists,
     * it throws, and that aborts the whole listing in progress.
     */
    private static void addBundle(final LicenseHandlingView licenseHandlingView, final long bundleLicenseId) throws Exception {
        DBQuery<String> query = new DBQuery<String>() {
            @Override
            protected String executeQuery() throws Exception {
                // The id is a long formatted with %d, so only digits enter the SQL text.
                final String sql = String.format("select name from bundle b, bundle_license bl where bl.id = %d and b.id = bl.bundle_id", bundleLicenseId);
                setStatement(DataService.createStatement());
                setResultSet(getStatement().executeQuery(sql));
                if (getResultSet().first()) {
                    return getResultSet().getString("name");
                } else {
                    throw new Exception(String.format("No entry found in 'bundle_license' table for bundle license id %d.", bundleLicenseId));
                }
            }
        };
        final String bundleName = DBMgr.executeQueryAndRelease(query);
        licenseHandlingView.setBundleName(bundleName);
    }

    /**
     * Returns the distinct name and value pairs of the property templates reachable from the
     * product's license template, for either evaluation or full licenses. Each pair is wrapped as
     * a CustomizableProperty with the given evaluation flag and true as its last argument.
     */
    public static CustomizableProperty[] retrieveCustomizableProperties(long productId, boolean evaluation) throws Exception {
        DBQuery<CustomizableProperty[]> query = new DBQuery<CustomizableProperty[]>() {

            public CustomizableProperty[] executeQuery() throws Exception {
                final String basisRequest = "select distinct property_template.name, property_template.value from "
                        + "((property_template inner join module_template on module_template_id = module_template.id) "
                        + "inner join license_template on module_template.license_template_id = license_template.id) "
                        + "inner join product on license_template.id = product.license_template_id "
                        + "where product.id = ?"
                        + " and property_template.evaluation = ?";
                setStatement(DataService.getDBConnection().prepareStatement(basisRequest));
                getPreparedStatement().setLong(1, productId);
                // The evaluation column holds the strings "1" and "0", not a boolean.
                getPreparedStatement().setString(2, evaluation ? "1" : "0");
                setResultSet(getPreparedStatement().executeQuery());
                final List<CustomizableProperty> customizablePropertyList = new ArrayList<CustomizableProperty>();
                while (getResultSet().next()) {
                    customizablePropertyList.add(new CustomizableProperty(getResultSet().getString("name"), getResultSet().getString("value"), evaluation, true));
                }
                return customizablePropertyList.toArray(new CustomizableProperty[customizablePropertyList.size()]);
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Returns the distinct template values stored for one property name and license kind. For
     * "instance-limit" the string "site-license" is appended after the database values, so it is
     * always the last entry.
     */
    public static String[] retrieveAllPropertyTemplateValues(String name, boolean evaluation) throws Exception {
        DBQuery<String[]> query = new DBQuery<String[]>() {

            public String[] executeQuery() throws Exception {
                final String basisRequest = "select distinct value from property_template where name = ? and evaluation = ?";
                setStatement(DataService.getDBConnection().prepareStatement(basisRequest));
                getPreparedStatement().setString(1, name);
                getPreparedStatement().setString(2, evaluation ? "1" : "0");
                setResultSet(getPreparedStatement().executeQuery());
                final List<String> propertyNamesList = new ArrayList<String>();
                while (getResultSet().next()) {
                    propertyNamesList.add(getResultSet().getString("value"));
                }
                // Runs after the loop, so the extra value comes after all database rows even when
                // there are none.
                addHardCodedPropertyValue(propertyNamesList, name);
                return propertyNamesList.toArray(new String[propertyNamesList.size()]);
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    private static void addHardCodedPropertyValue(List<String> propertyNamesList, String propertyname) {
        if (propertyname.equals("instance-limit")) {
            propertyNamesList.add("site-license");
        }
    }

    public static String generateUpgradeLicense(String extendedLicenseNumber, String commaSeparatedReceiverAddresses) throws Exception {
        return LicenseGeneration.generateUpgradeLicenseWithAdminPriority(extendedLicenseNumber, commaSeparatedReceiverAddresses);
    }

    public static void sendSimpleMessage(String to, String cc, String bcc, String subject, String text) throws Exception {
        MailHandler.sendSimpleMessage(to, cc, bcc, subject, text);
    }

    public static void resendLicense(String extendedLicenseNumber, String commaSeparatedReceiverAddresses) throws Exception {
        LicenseGeneration.resendLicense(extendedLicenseNumber, commaSeparatedReceiverAddresses);
    }

    /**
     * Sends one support change mail per license number, in array order. A failing load or send
     * stops the loop, and mails already sent stay sent.
     */
    public static void sendSupportChangeNotification(String[] licenseNumbers, String commaSeparatedReceiverAddresses) throws Exception {
        for (int i = 0; i < licenseNumbers.length; i++) {
            ProductLicense productLicense = DataService.loadLicense(licenseNumbers[i]);
            SupportLicense supportLicense = productLicense.getSupportLicense();
            MailHandler.sendSupportLicenseUpgradeMail(commaSeparatedReceiverAddresses, supportLicense, productLicense);
        }
    }

    /**
     * Lists only the newest license of each upgrade chain whose support license expires within
     * backDays days from today or has already expired. With a validity period of 365 and backDays
     * 30, a license matches once more than 335 days have passed since its support was shipped. A
     * negative backDays matches only licenses past their expiry. Licenses without a support
     * license give a null date, fail the comparison and are left out.
     */
    public static LicenseHandlingView[] retrieveExpiredSupportLicenses(int evaluationValue, final int backDays) throws Exception {

        DBQuery<LicenseHandlingView[]> query = new DBQuery<LicenseHandlingView[]>() {

            public LicenseHandlingView[] executeQuery() throws Exception {

                // onlyLastVersionInTheUpgradeKey(true) and the evaluation fragment both end in
                // "and ", so the date condition closes the where clause. adddate and curdate are
                // MySQL date functions.
                String request = BASIS_REQUEST
                        + onlyLastVersionInTheUpgradeKey(true)
                        + getEvaluationComparison(evaluationValue, null)
                        + " adddate(support_license.date_shipped, interval support_license.validity_period - " + backDays + " day) < curdate();";

                setStatement(DataService.createStatement());
                setResultSet(getStatement().executeQuery(request));

                return fillLicenseHandlingViews(getResultSet());
            }
        };
        return DBMgr.executeQueryAndRelease(query);

    }

    /**
     * Reads the 'evaluation-period' template value through the product's license template, module
     * templates and property templates. It uses only the first row and returns 0 when there is
     * none.
     */
    public static int getDefaultEvaluationValidity(long productId) throws Exception {
        DBQuery<Integer> query = new DBQuery<Integer>() {

            public Integer executeQuery() throws Exception {
                final String basisRequest = "select value from ((property_template inner join module_template on module_template_id = module_template.id) "
                        + "inner join license_template on module_template.license_template_id = license_template.id) "
                        + "inner join product on license_template.id = product.license_template_id "
                        + "where product.id = ? "
                        + "and property_template.name = 'evaluation-period'";

                setStatement(DataService.getDBConnection().prepareStatement(basisRequest));
                getPreparedStatement().setLong(1, productId);
                setResultSet(getPreparedStatement().executeQuery());
                // first() moves to the first row and returns false on an empty result, giving the
                // default of 0.
                if (getResultSet().first()) {
                    return getResultSet().getInt("value");
                }
                return 0;
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Reads the 'evaluation-period' property stored for the license's own modules, which may
     * differ from the product template default, and returns 0 when the license has none.
     */
    public static int getEvaluationValidity(String licenseNumber) throws Exception {
        DBQuery<Integer> query = new DBQuery<Integer>() {

            public Integer executeQuery() throws Exception {
                final String basisRequest = "select value from property, module "
                        + "where name = \"evaluation-period\" "
                        + "and property.module_id = module.id "
                        + "and module.license_number = ?";

                setStatement(DataService.getDBConnection().prepareStatement(basisRequest));
                getPreparedStatement().setString(1, licenseNumber);
                setResultSet(getPreparedStatement().executeQuery());
                if (getResultSet().first()) {
                    return getResultSet().getInt("value");
                }
                return 0;
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * The family id becomes null when the outer join found no product family.
     */
    private static void addFamilyAndSupportLicenseInfo(LicenseHandlingView licenseHandlingView, ResultSet resultSet) throws Exception {
        long familyId = resultSet.getLong("family.id");
        licenseHandlingView.setProductFamilyId(resultSet.wasNull() ? null : familyId);
        licenseHandlingView.setProductFamilyName(resultSet.getString("family.name"));
        final String supportLicenseNumber = resultSet.getString("support_license.number");
        // Support fields are copied only when a support license row was joined. Otherwise they
        // keep the view's defaults, and the view's support license number stays unset, which
        // addOrUpdateSupportLicense treats as "no support yet".
        if (supportLicenseNumber != null) {
            licenseHandlingView.setSupportLicenseNumber(supportLicenseNumber);
            licenseHandlingView.setSupportLicenseDateShipped(resultSet.getDate("support_license.date_shipped"));
            licenseHandlingView.setSupportLicenseDateChecked(resultSet.getDate("support_license.date_checked"));
            licenseHandlingView.setSupportLicenseValidityPeriod(resultSet.getInt("support_license.validity_period"));
            licenseHandlingView.setSupportLicenseRemarks(resultSet.getString("support_license.remarks"));
            licenseHandlingView.setSupportLicenseAllowedAdresses(resultSet.getString("allowed_address_list"));
            licenseHandlingView.setSupportLicenseType(resultSet.getString("sup1.type"));
            licenseHandlingView.setSupportId(resultSet.getLong("sup1.id"));
        }
    }

    private static void addSecondContact(LicenseHandlingView licenseHandlingView, ResultSet resultSet) throws SQLException {
        long secondContactId = resultSet.getLong("c2.id");
        // A missing second contact comes back as 0 from getLong on an SQL NULL. The check skips
        // it, as well as -1, so the second contact fields stay unset.
        if (secondContactId != -1 && secondContactId != 0) {
            licenseHandlingView.setSecondContactId(secondContactId);
            licenseHandlingView.setFirstName2(resultSet.getString("c2.first_name"));
            licenseHandlingView.setLastName2(resultSet.getString("c2.last_name"));
            licenseHandlingView.setCompany2(resultSet.getString("c2.company"));
            licenseHandlingView.setAddress2(resultSet.getString("c2.address"));
            licenseHandlingView.setZipCity2(resultSet.getString("c2.zip_city"));
            licenseHandlingView.setCountry2(resultSet.getString("c2.country"));
            licenseHandlingView.setEmail2(resultSet.getString("c2.email"));
            licenseHandlingView.setTel2(resultSet.getString("c2.tel"));
            licenseHandlingView.setFax2(resultSet.getString("c2.fax"));
            licenseHandlingView.setClientRemarks2(resultSet.getString("c2.remarks"));
        }
    }

    private static void addSiteLicenseInformation(LicenseHandlingView licenseHandlingView, ResultSet resultSet) throws SQLException {
        String siteLicenseValue = resultSet.getString("property.value");
        if (siteLicenseValue != null) {
            // The property value must be an integer string; any other text makes Integer.valueOf
            // throw, and that aborts the listing.
            licenseHandlingView.setSiteLicenseInfo(Integer.valueOf(siteLicenseValue));
        }
    }

    /**
     * Stores the client as given, with no check on its email.
     */
    public static void updateClientDataWithoutChangingEmail(Client client) throws Exception {
        DataService.storeClient(client);
    }

    /**
     * Refuses to store when any client is already stored under the client's email. It is meant for
     * the case where the email has changed; a client whose email is unchanged would find itself
     * here, and updateClientDataWithoutChangingEmail serves that case.
     */
    public static void updateClientDataWithChangedEmail(Client client) throws Exception {
        Client eventualExistingClient = DataService.loadClient(client.getEmail());
        if (eventualExistingClient != null) {
            throw new Exception("Trying to add the same email to a new client without check");
        }
        DataService.storeClient(client);
    }

    /**
     * Loads the stored license and overwrites only its remarks, its site-license property and its
     * two contacts from the view, then stores it. Other license data comes from the database, not
     * from the view.
     */
    public static void storeModifiableLicenseElements(LicenseHandlingView licenseHandlingView) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseHandlingView.getLicenseNumber());
        productLicense.setRemarks(licenseHandlingView.getLicenseRemarks());

        // A null site license value leaves the stored property unchanged rather than clearing it.
        if (licenseHandlingView.getSiteLicenseValue() != null) {
            productLicense.overwriteProperty(ProductLicense.SITE_LICENSE_PROPERTY, licenseHandlingView.getSiteLicenseValue().toString());
        }
        Client firstContact = DataService.loadClient(licenseHandlingView.getClientId());
        Client secondContact = null;
        // A second contact id of -1 makes the license's second contact null, which removes any
        // second contact stored before.
        if (licenseHandlingView.getSecondContactId() != -1) {
            secondContact = DataService.loadClient(licenseHandlingView.getSecondContactId());
        }
        productLicense.setClient(firstContact);
        productLicense.setSecondContact(secondContact);
        DataService.storeLicense(productLicense);
    }

    public static Client[] loadAllClients() throws Exception {
        DBQuery<Client[]> query = new DBQuery<Client[]>() {
            public Client[] executeQuery() throws Exception {
                setStatement(DataService.createStatement());
                setResultSet(getStatement().executeQuery("select id, last_name, first_name, company, address, zip_city, country, tel, fax, email, remarks from client"));
                final List<Client> results = new ArrayList<Client>();
                while (getResultSet().next()) {
                    results.add(DataService.readClientData(getResultSet()));
                }
                return results.toArray(new Client[results.size()]);
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * The TreeSet orders bundles by name. Because it treats a compare result of 0 as equal,
     * bundles sharing a name collapse to the first one added.
     */
    public static Bundle[] getAllBundles() throws Exception {
        Set<Bundle> set = new TreeSet<Bundle>(new Comparator<Bundle>() {
            public int compare(Bundle o1, Bundle o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        set.addAll(DataService.loadAllBundles());
        return set.toArray(Bundle.EMPTY_BUNDLE_ARRAY);
    }

    public static Product[] getAllMainProducts() throws Exception {
        return sort(DataService.loadAllMainProducts());
    }

    public static Product[] getAllPackages(long productId) throws Exception {
        return sort(DataService.loadPackagesWithBaseProduct(productId));
    }

    /**
     * Copies the set into an array and sorts it with the comparator below.
     */
    private static Product[] sort(Set<Product> products) {
        return sort(products.toArray(new Product[products.size()]));
    }

    /**
     * Sorts in place and returns the same array. Nulls come first, then orderable products, then
     * those without a parent, then by name.
     */
    private static Product[] sort(Product[] products) {
        Arrays.sort(products, new Comparator<Product>() {
            public int compare(Product product, Product product1) {
                // A null argument compares as smaller whichever side it is on, so null products
                // move to the front.
                if (product == null) {
                    return -1;
                }
                if (product1 == null) {
                    return 1;
                }
                // Criteria are applied in turn, and a later one decides only when all earlier ones
                // are equal. For example, an orderable product with a parent sorts before a
                // product that is not orderable and has no parent.
                if (product.isOrdable() != product1.isOrdable()) {
                    return product.isOrdable() ? -1 : 1;
                } else if ((product.getParent() == null) != (product1.getParent() == null)) {
                    return product.getParent() == null ? -1 : 1;
                } else {
                    return product.getName().compareTo(product1.getName());
                }
            }
        });
        return products;
    }

    /**
     * Maps each product family type to its name. When the table holds the same type twice, the row
     * read later overwrites the earlier one.
     */
    public static Map<String, String> getFamilyProductsTypeNamesMap() throws Exception {
        DBQuery<Map<String, String>> query = new DBQuery<Map<String, String>>() {
            public Map<String, String> executeQuery() throws Exception {
                Map<String, String> typeToNameMap = new HashMap();
                setStatement(DataService.getDBConnection().prepareStatement("select type, name from product_family"));
                setResultSet(getPreparedStatement().executeQuery());
                while (getResultSet().next()) {
                    String type = getResultSet().getString("type");
                    String name = getResultSet().getString("name");
                    typeToNameMap.put(type, name);
                }
                return typeToNameMap;
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

    /**
     * Each of these delete methods loads the license by number and passes the loaded object to the
     * matching DataService method. A failing load stops the call before anything is deleted.
     */
    public static void deleteSupportFromLicenseChain(String licenseNumber) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseNumber);
        DataService.deleteSupportFromLicenseChain(productLicense);
    }

    public static void deleteIsolatedLicense(String licenseNumber) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseNumber);
        DataService.deleteIsolatedLicense(productLicense);
    }

    public static void deleteOldestLicenseInUpgradeChain(String licenseNumber) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseNumber);
        DataService.deleteOldestLicenseInUpgradeChain(productLicense);
    }

    public static void deleteNewestLicenseInUpgradeChain(String licenseNumber, String previousInChainNumber) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseNumber);
        if (previousInChainNumber != null) {
            DataService.deleteNewestLicenseInUpgradeChain(productLicense, previousInChainNumber);
        } else {
            DataService.deleteNewestLicenseInUpgradeChain(productLicense, null);
        }
    }

    /**
     * Passes null as the previous license number in the chain.
     */
    public static void deleteNewestLicenseInUpgradeChain(String licenseNumber) throws Exception {
        deleteNewestLicenseInUpgradeChain(licenseNumber, null);
    }

    /**
     * A view without a support license number creates and attaches a new support license;
     * otherwise the existing one is updated. Each branch runs in its own TransactionContext.
     */
    public static void addOrUpdateSupportLicense(final LicenseHandlingView licenseHandlingView) throws Exception {
        if (licenseHandlingView.getSupportLicenseNumber() == null) {
            sLogger.info("Adding new support for license: " + licenseHandlingView.getExtendedLicenseNumber());
            TransactionContext.execute(new ITransactionExecutable<Void>() {
                public Void execute(Connection connection) throws Exception {
                    ProductLicense productLicense = DataService.loadLicense(licenseHandlingView.getLicenseNumber());
                    // The new support license gets a freshly created unique number, and its
                    // evaluation and autorenew flags come from the view. Its support is looked up
                    // by the product's family and the chosen support type, and the allowed
                    // addresses are split from the comma-separated text.
                    SupportLicense supportLicense = new SupportLicense(null,
                            DataService.createUniqueSupportLicenseNumber(),
                            licenseHandlingView.getSupportLicenseDateShipped(),
                            licenseHandlingView.getSupportLicenseValidityPeriod(),
                            licenseHandlingView.isEvaluation(),
                            licenseHandlingView.isAutorenew(),
                            licenseHandlingView.getSupportLicenseRemarks(),
                            DataService.loadSupport(productLicense.getProduct().getProductFamily(), licenseHandlingView.getSupportLicenseType()),
                            DataService.extractSingleCommaSeparatedAddresses(licenseHandlingView.getSupportLicenseAllowedAdresses()));
                    productLicense.setSupportLicense(supportLicense);
                    // The support license is stored before the product license that now refers to
                    // it, inside the same transaction.
                    DefaultSupportDataService.storeSupportLicense(supportLicense);
                    DataService.storeLicense(productLicense);
                    return null;
                }
            });
        } else {
            sLogger.info("Updating support for license: " + licenseHandlingView.getExtendedLicenseNumber());
            // Only the validity period, autorenew, remarks, support type and allowed addresses are
            // updated; the shipping date and the number stay as stored. The new support is looked
            // up in the family of the current support, not of the product.
            TransactionContext.execute(new ITransactionExecutable<Void>() {
                public Void execute(Connection connection) throws Exception {
                    SupportLicense supportLicense = DefaultSupportDataService.loadSupportLicense(licenseHandlingView.getSupportLicenseNumber());
                    sLogger.info("previous value: " + supportLicense.getSupport().getType());
                    supportLicense.setValidityPeriod(licenseHandlingView.getSupportLicenseValidityPeriod());
                    supportLicense.setAutorenew(licenseHandlingView.isAutorenew());
                    supportLicense.setRemarks(licenseHandlingView.getSupportLicenseRemarks());
                    supportLicense.setSupport(DataService.loadSupport(supportLicense.getSupport().getProductFamily(), licenseHandlingView.getSupportLicenseType()));
                    supportLicense.setAllowedAddressList(DataService.extractSingleCommaSeparatedAddresses(licenseHandlingView.getSupportLicenseAllowedAdresses()));
                    sLogger.info("next value: " + supportLicense.getSupport().getType());
                    DefaultSupportDataService.storeSupportLicense(supportLicense);
                    return null;
                }
            });
        }
    }

    /**
     * Toggles the stored valid flag, so a second call restores the first state; the listings show
     * an invalid license as a dummy.
     */
    public static void setUnsetLicenseAsDummy(String licenseNumber) throws Exception {
        ProductLicense productLicense = DataService.loadLicense(licenseNumber);
        productLicense.setValid(!productLicense.isValid());
        DataService.storeLicense(productLicense);
    }

    public static void createNewClient(String email, String lastName, String firstName, String address, String company, String zipCity, String country, String tel, String fax, String remarks) throws Exception {
        LicenseGeneration.createNewClient(email, lastName, firstName, address, company, zipCity, country, tel, fax, remarks);
    }

    /**
     * Restricts rows to licenses that have not been upgraded, meaning their upgrade_license_number
     * is null.
     */
    private static String onlyLastVersionInTheUpgradeKey(boolean onlyLastVersion) {
        if (onlyLastVersion) {
            return " product_license.upgrade_license_number is null and ";
        }
        return "";
    }

    private static String getEvaluationComparison(int evaluationValue, String licenseNumber) {
        // Applies only without a license number and for values below 2. For example, 0 or 1 filter
        // on that evaluation value, while 2 or more return no condition.
        if (licenseNumber == null && evaluationValue < 2) {
            return "product_license.evaluation = '" + evaluationValue + "' and ";
        }
        return "";
    }

    /**
     * The value is wrapped in % for a substring match and added twice, once for each contact's
     * company placeholder.
     */
    private static String getCompanyComparison(String company, List<String> parameters) {
        if (company != null) {
            parameters.add("%" + company + "%");
            parameters.add("%" + company + "%");
            return "(c1.company like ? or c2.company like ?) and ";
        }
        return "";
    }

    /**
     * Matches the substring in the email of either the first or the second contact.
     */
    private static String getClientEmailComparison(String clientEmail, List<String> parameters) {
        if (clientEmail != null) {
            parameters.add("%" + clientEmail + "%");
            parameters.add("%" + clientEmail + "%");
            return "(c1.email like ? or c2.email like ?) and ";
        }
        return "";
    }

    private static String getNegClientEmailStringComparison(String negClientEmailString, List<String> parameters) {
        if (negClientEmailString != null) {
            parameters.add("%" + negClientEmailString + "%");
            parameters.add("%" + negClientEmailString + "%");
            // isnull(c2.email) keeps licenses without a second contact, because "not like" on a
            // NULL email is neither true nor false and would drop those rows.
            return "(c1.email not like ? and (isnull(c2.email) or c2.email not like ?)) and ";
        }
        return "";
    }

    /**
     * Both date bounds are inclusive and inlined as quoted literals.
     */
    private static String getFromDateShippedComparison(String from) {
        if (from != null) {
            return "product_license.date_shipped >= '" + from + "' and ";
        }
        return "";
    }

    private static String getToDateShippedComparison(String to) {
        if (to != null) {
            return "product_license.date_shipped <= '" + to + "' and ";
        }
        return "";
    }

    /**
     * Returns the final condition without a trailing "and". The license number wins over
     * productId, and productId wins over the family type.
     */
    private static String getMainSelector(String licenseNumber, long productId, String productFamilyType, List<String> parameters) throws Exception {
        if (licenseNumber != null) {
            // Matches license numbers by prefix; for "AB12" the pattern is "AB12%".
            parameters.add(licenseNumber + "%");
            return "product_license.number like ?";
        } else if (productId != -1) {
            return "product.id = " + productId;
        } else if (productFamilyType != null) {
            parameters.add(productFamilyType);
            return "family.type = ?";
        }
        // When no selector is given, this condition still closes the where clause. Since a NULL
        // family type does not satisfy "<>", licenses without a product family are left out in
        // this case.
        return "family.type <> 'dummy value'";
    }
}
