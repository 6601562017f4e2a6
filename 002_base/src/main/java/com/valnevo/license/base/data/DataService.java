/*
 * Maps license-management records between JDBC rows and domain objects: product licenses with
 * their modules and properties, clients, products with their upgrade and parent trees, bundles,
 * supports, templates and generation logs. Each public call wraps its SQL in an anonymous DBQuery.
 * The query body sets its statement and result set, and the DBQuery is then run through
 * DBMgr.executeQueryAndRelease or DBMgr.executeAndRelease. Those bodies get their connection from
 * getDBConnection, so they only work while TransactionContext holds a connection. Multi-step
 * deletes and bundle writes open TransactionContext.execute themselves. Loading is eager and
 * nested: building one row triggers further queries for every object it references.
 */
package com.valnevo.license.base.data;

import com.valnevo.license.base.data.dbquery.DBMgr;
import com.valnevo.license.base.data.dbquery.DBQuery;
import com.valnevo.license.base.data.transaction.ITransactionExecutable;
import com.valnevo.license.base.data.transaction.TransactionContext;
import com.valnevo.license.base.generation.templates.LicenseTemplate;
import com.valnevo.license.base.generation.templates.ModuleTemplate;
import com.valnevo.license.base.support.impl.DefaultSupportDataService;
import com.valnevo.license.shared.CheckedExceptionTunnel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class DataService {

	/**
	 * Shared by both random license-number generators; every candidate number string is built from
	 * one of its nextLong values.
	 */
	private static final Random sRandom = new Random();
	/**
	 * Upper bound of the per-millisecond counter in createUniqueId. Its digit count (4) sets the
	 * zero-padded width of the id suffix, and the counter wraps from 9999 back to 0.
	 */
	protected static final long MAX_PRECISION_COUNTER = 9999;
	/**
	 * Column list shared by all support loaders. It ends in a space, so each caller can append its
	 * where clause directly; createSupport reads these columns back by their bare names.
	 */
	private static final String LOAD_SUPPORT_COMMON_QUERY =
			"select id, type, name, description, scope, license_required, initial_validity_period, " +
			"renewal_validity_period, evaluation_validity_period," +
			"mailing_list_address,mailing_list_archive_url,mailing_list_info_url, product_family_id from support ";
	/**
	 * Running count behind getPrecisionCounter; it is only changed inside that synchronized
	 * method.
	 */
	private static long sPrecisionCounter = 0;
	
	/**
	 * Table-qualified column list for every product_license select. createLicense reads the
	 * columns back by bare name ("number", "client_id" and so on), so a column added here needs a
	 * matching read there.
	 */
	protected static final String PRODUCT_LICENSE_COLUMNS = "product_license.number, product_license.product_id, " +
			"product_license.support_license_number, product_license.evaluation, product_license.client_id, " +
			"product_license.second_contact_id, product_license.date_shipped, product_license.upgrade_license_number, " +
			"product_license.valid, product_license.remarks, product_license.eval_followed_up, product_license.bundle_license_id";
	
	/**
	 * The class holds only static members, so no instances are made.
	 */
	private DataService(){}

	/**
	 * Builds a ProductLicense from the current row, issuing further queries for each reference:
	 * client and second contact (an id of -1 gives null through loadClient), product, support
	 * license, upgrade license and modules. The upgrade license goes through loadLicense, which
	 * calls this method again, so loading one license also loads every license its upgrade chain
	 * leads to. The row must hold the PRODUCT_LICENSE_COLUMNS, and the cursor is not moved here.
	 */
	private static ProductLicense createLicense(ResultSet resultSet, boolean withBundleLicense) throws Exception {
		Client client = loadClient(resultSet.getLong("client_id"));
		Client secondContact = loadClient(resultSet.getLong("second_contact_id"));
		Product product = loadProduct(resultSet.getLong("product_id"));
		// The client and product lookups run before this constructor; a client id other than -1
		// that matches no row throws before the license object exists.
		ProductLicense productLicense = new ProductLicense(resultSet.getString("number"), product, client, secondContact);
		// The support license is loaded through DefaultSupportDataService only when the row names
		// one; otherwise it stays null.
		productLicense.setSupportLicense(resultSet.getString("support_license_number") == null ? null
				: DefaultSupportDataService.loadSupportLicense(resultSet.getString("support_license_number")));
		productLicense.setEvaluation(resultSet.getBoolean("evaluation"));
		productLicense.setEvalFollowedUp(resultSet.getDate("eval_followed_up"));
		productLicense.setDateShipped(resultSet.getDate("date_shipped"));
		// Resolves the license named by upgrade_license_number through loadLicense, which recurses
		// along the chain; a NULL column leaves it null.
		productLicense.setUpgradeLicense(resultSet.getString("upgrade_license_number") == null ? null
				: loadLicense(resultSet.getString("upgrade_license_number")));
		productLicense.setValid(resultSet.getBoolean("valid"));
		productLicense.setRemarks(resultSet.getString("remarks"));
		// Modules are attached before the site-license property is read below; loadModules needs
		// only the license number, which the constructor already set.
		productLicense.setModules(loadModules(productLicense));
		Integer intSiteLicenseValue = null;
		String siteLicenseValue = productLicense.getProperty(ProductLicense.SITE_LICENSE_PROPERTY);
		if (siteLicenseValue != null){
			// A non-numeric property value throws NumberFormatException and aborts loading the
			// whole license. When the property is absent, the site license value stays unset.
			intSiteLicenseValue = Integer.parseInt(siteLicenseValue);
			productLicense.setSiteLicenseValue(intSiteLicenseValue);
		}
		// getLong returns 0 for SQL NULL, so the null test relies on wasNull. wasNull refers to
		// the column read last, so it must stay directly after this read.
		long bundleLicenseId = resultSet.getLong("bundle_license_id");
		// the bundle license is only loaded if the column is not null
		if (!resultSet.wasNull() && withBundleLicense){
			// withBundleLicense is false only when the caller is filling a bundle license's own
			// list (loadProductLicenses(BundleLicense)), so licenses loaded that way get no bundle
			// license set here.
			productLicense.setBundleLicense(loadBundleLicense(bundleLicenseId));
		}
		return productLicense;
	}

	/**
	 * Default path: the bundle license named by the row is loaded as well, but through
	 * loadBundleLicense, without its own product list.
	 */
	private static ProductLicense createLicense(ResultSet resultSet) throws Exception {
		return createLicense(resultSet, true);
	}

	// --------- product licenses bundled as bundle license -----------------------

    public static BundleLicense loadBundleLicenseWithProductLicenses(final long bundleLicenseId) throws Exception {
        // Loads the bundle license row with its Bundle, then fills its product list from the
        // product_license rows that point at it; an unknown id throws. The listed licenses are
        // built without a reference back to the bundle license.
        DBQuery<BundleLicense> query = new DBQuery<BundleLicense>(){
            public BundleLicense executeQuery() throws Exception {
                setStatement(createStatement());
                setResultSet(getStatement().executeQuery("select id, bundle_id from bundle_license where id = " + bundleLicenseId));
                // first() returns false on an empty result, and that case becomes the not-found
                // exception below.
                if (getResultSet().first()){
                    BundleLicense bundleLicense = createBundleLicense(getResultSet());
                    loadProductLicenses(bundleLicense);
                    return bundleLicense;
                } else {
                    throw new Exception(String.format("Bundle license not found with id = %d.", bundleLicenseId));
                }
            }
        };
        return DBMgr.executeQueryAndRelease(query);
    }

	private static BundleLicense loadBundleLicense(final long bundleLicenseId) throws Exception {
		// Loads just the bundle license and its Bundle, including that bundle's products; the list
		// of product licenses is not filled. createLicense uses this form, so a product license's
		// bundle license does not load its sibling licenses.
		DBQuery<BundleLicense> query = new DBQuery<BundleLicense>(){

			public BundleLicense executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id, bundle_id from bundle_license where id = " + bundleLicenseId));
				if (getResultSet().first()){
					return createBundleLicense(getResultSet());
				} else {
					throw new Exception(String.format("Bundle license not found with id = %d.", bundleLicenseId));
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/*
	 * for use within TransactionContext only
	 * 
	 * (the method retrieves the connection from TransactionContext)
	 */
	public static Connection getDBConnection() throws Exception{
		// Every query body here that calls createStatement or getDBConnection depends on this
		// lookup. Outside TransactionContext.execute it throws IllegalStateException instead of
		// opening a connection.
		Connection connection = TransactionContext.getConnection();
		if (connection != null){
			return connection;
		} else {
			throw new IllegalStateException("DataServce.getDBConnection() must only be invoked from within TransactionContext.execute()");
		}
	}

	public static Statement createStatement() throws Exception {
		// Plain statement on the transaction's connection; callers pass it to setStatement so the
		// DBQuery holds it.
		return getDBConnection().createStatement();
	}
	
	/**
	 * Synchronized on the DataService class, so it never runs at the same time as any other
	 * synchronized static method of this class.
	 */
	public static synchronized String createUniqueProductLicenseNumber() throws Exception{
		return createUniqueNumberForLicense("product_license");
	}

	/**
	 * Same generator, but each candidate is checked against the support_license table.
	 */
	public static synchronized String createUniqueSupportLicenseNumber() throws Exception{
		return createUniqueNumberForLicense("support_license");
	}

	/**
	 * Draws random longs until one is not found in the number column of the given table. A
	 * negative draw is written as "1" followed by its absolute value, and a positive one as is:
	 * -42 gives "142", 42 gives "42". The two callers pass fixed table names.
	 */
	private static String createUniqueNumberForLicense(final String tableName) throws Exception{
		DBQuery<String> query = new DBQuery<String>(){
			public String executeQuery() throws Exception {
				setStatement(createStatement());
				String licenseNumber;
				do {
					long random = sRandom.nextLong();
					licenseNumber = (random < 0 ? "1" : "") + Math.abs(random);
					// Each pass reruns the select on the statement the DBQuery holds. A hit means
					// the number is taken and the loop draws again.
					setResultSet(getStatement().executeQuery("select number from " + tableName + " where number = '" + licenseNumber + "';"));
				} while (getResultSet().first());
				return licenseNumber;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}


	/**
	 * checks if provided license number is unique and if not it creates another unique number and returns it
	 * @param alreadyAssignedNumber
	 * @return confirmed license number
	 * @throws Exception
	 */
	public static synchronized String confirmUniqueLicenseNumber(final String alreadyAssignedNumber) throws Exception{
		// Checks product_license only. If the given number is taken, random replacements are drawn
		// with the same sign-to-"1" scheme until the select returns nothing. Each retry reuses the
		// prepared statement with a new parameter.
		DBQuery<String> query = new DBQuery<String>(){

			public String executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select number from product_license where number = ?"));

				// check if provided license number is unique
				getPreparedStatement().setString(1, alreadyAssignedNumber);
				// The first lookup uses the given number, so when it is free the loop below never
				// runs and the number comes back unchanged.
				setResultSet(getPreparedStatement().executeQuery());
				String usedNumber = alreadyAssignedNumber;
		
				// check if new license number is unique
				while (getResultSet().first()) {
					System.out.println("License number already in use: " + usedNumber);
					long random = sRandom.nextLong();
					usedNumber = (random < 0 ? "1" : "") + Math.abs(random);
					getPreparedStatement().setString(1, usedNumber);
					setResultSet(getPreparedStatement().executeQuery());
				}
				// A replacement is logged to standard output only when one was needed. The
				// conflicting numbers were already printed inside the loop.
				if (!usedNumber.equals(alreadyAssignedNumber)){
					// non unique number found
					System.out.println("=> New Generated number: " + usedNumber);
				}
				return usedNumber;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	
	/**
	 * Concatenates the current millisecond time with the 4-digit counter and parses the result:
	 * time 1000 and counter 7 give "1000" + "0007", i.e. 10000007. A 13-digit time plus 4 digits
	 * makes 17 digits, within the 19 a long holds. Within one millisecond, up to 10000 calls get
	 * different suffixes before the counter wraps to 0.
	 */
	public static long createUniqueId(){
		long timestamp = System.currentTimeMillis();
		long precisionCounter = getPrecisionCounter();
		return Long.parseLong(String.valueOf(timestamp) + toFixLengthString(precisionCounter, MAX_PRECISION_COUNTER));
	}

	/**
	 * Writes the license row (an insert if its number is new, otherwise an update), then each
	 * module with its properties, then its bundle license. These are separate DBMgr calls, so a
	 * failure in a later step leaves the earlier writes to whatever TransactionContext the caller
	 * runs in.
	 */
	public static void storeLicense(final ProductLicense productLicense) throws Exception {
		
		DBQuery<Void> query = new DBQuery<Void>(){

			public void execute() throws Exception {
				// existsLicense runs as its own DBQuery before either statement is prepared, and
				// it decides between insert and update by number.
				if (!existsLicense(productLicense)){
					// Both statements bind the same 12 leading parameters in the same order. The
					// update adds a 13th, the current number, for its where clause, so the number
					// column is rewritten to the same value.
					setStatement(getDBConnection().prepareStatement("insert into product_license (number, product_id, evaluation, client_id, date_shipped, upgrade_license_number, valid, remarks, second_contact_id, support_license_number, eval_followed_up, bundle_license_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
				} else {
					setStatement(getDBConnection().prepareStatement("update product_license set number = ?, product_id = ?, evaluation = ?, client_id = ?, date_shipped = ?, upgrade_license_number = ?, valid = ?, remarks = ?, second_contact_id = ?, support_license_number = ?, eval_followed_up = ?, bundle_license_id = ? where number = ?"));
					getPreparedStatement().setString(13, productLicense.getNumber());
				}
				getPreparedStatement().setString(1, productLicense.getNumber());
				Product product = productLicense.getProduct();
				if (product == null){
					// setNull with BIGINT keeps product_id NULL rather than 0 when the license has
					// no product.
					getPreparedStatement().setNull(2, java.sql.Types.BIGINT);
				} else {
					getPreparedStatement().setLong(2, product.getId());
				}
				// Booleans are stored as the strings "1" and "0"; the loaders filter with
				// evaluation = '0' or '1' to match.
				getPreparedStatement().setString(3, productLicense.isEvaluation() ? "1" : "0");
				// A missing client or second contact is stored as -1, the value loadClient maps
				// back to null.
				getPreparedStatement().setLong(4, productLicense.getClient() == null ? -1 : productLicense.getClient().getId());
				// all licenses must have date_shipped
				getPreparedStatement().setDate(5, new Date(productLicense.getDateShipped().getTime()));
				getPreparedStatement().setString(6, productLicense.getUpgradeLicense() == null ? null : productLicense.getUpgradeLicense().getNumber());
				getPreparedStatement().setString(7, productLicense.isValid() ? "1" : "0");
				getPreparedStatement().setString(8, productLicense.getRemarks());
				getPreparedStatement().setLong(9, productLicense.getSecondContact() == null ? -1 : productLicense.getSecondContact().getId());
				getPreparedStatement().setString(10, productLicense.getSupportLicense() == null ? null : productLicense.getSupportLicense().getNumber());
				// eval_followed_up stays NULL until it is set; loadExpiringEvalLicenses only picks
				// licenses where it is NULL.
				getPreparedStatement().setDate(11, productLicense.getEvalFollowedUp() == null ? null : new Date(productLicense.getEvalFollowedUp().getTime()));
	            BundleLicense bundleLicense = productLicense.getBundleLicense();
	            // A NULL here is what createLicense detects with wasNull, and it then skips
	            // loading a bundle license.
	            if (bundleLicense == null){
	                getPreparedStatement().setNull(12, java.sql.Types.BIGINT);
                } else {
                    getPreparedStatement().setLong(12, bundleLicense.getId());
	            }

				getPreparedStatement().execute();
			}

		};
		DBMgr.executeAndRelease(query);

		// Each module is inserted or updated by its id, with license_number set to this license's
		// number. Modules that are no longer in the array are not removed here.
		Module[] modules = productLicense.getModules();
		for (int i = 0; i < modules.length; i++) {
			storeModule(modules[i], productLicense);
		}
		
		BundleLicense bundleLicense = productLicense.getBundleLicense();
		// storeBundleLicense runs its own TransactionContext.execute call. It also points every
		// product license in the bundle's list at this bundle license.
		if (bundleLicense != null){
			storeBundleLicense(bundleLicense);
		}		
	}

	/**
	 * Returns only licenses whose upgrade_license_number is NULL, i.e. the end of each upgrade
	 * chain, for the given support license. The array is empty when none match.
	 */
	public static ProductLicense[] loadLicenses(final SupportLicense supportLicense) throws Exception {
		DBQuery<ProductLicense[]> query = new DBQuery<ProductLicense[]>(){

			public ProductLicense[] executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where support_license_number = ? and upgrade_license_number is null"));
				getPreparedStatement().setString(1, supportLicense.getNumber());
				setResultSet(getPreparedStatement().executeQuery());
				List<ProductLicense> result = new ArrayList<ProductLicense>();
				// Rows are read with next(), so every match is collected in the order the database
				// returns them.
				while(getResultSet().next()){
					result.add(createLicense(getResultSet()));
				}
				return result.toArray(new ProductLicense[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * loads the first not upgraded ProductLicense for the given SupportLicense
	 * 
	 * @param supportLicense
	 * @return - not upgraded ProductLicense for the given SupportLicense
	 * @throws Exception
	 */
	public static ProductLicense loadLicense(SupportLicense supportLicense) throws Exception {
		// Takes index 0 of loadLicenses. With no match this throws ArrayIndexOutOfBoundsException.
		// With several matches the row order of the database decides, since the query has no ORDER
		// BY.
		return loadLicenses(supportLicense)[0];
	}

	public static ProductLicense loadLicense(final String licenseNumber) throws Exception{
		// Loads one license by number, and an unknown number throws. createLicense resolves
		// upgrade licenses through this method, so the call recurses along the chain.
		DBQuery<ProductLicense> query = new DBQuery<ProductLicense>(){

			public ProductLicense executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where number = ?"));
				getPreparedStatement().setString(1, licenseNumber);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createLicense(getResultSet());
				} else {
					throw new Exception("License not found with number : " + licenseNumber);
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

    /**
     * loads all ProductLicense instances bundled into the given BundleLicense instance
     *
     * @param bundleLicense
     * @throws Exception
     */
    public static void loadProductLicenses(final BundleLicense bundleLicense) throws Exception {

        // Replaces the bundle license's product list with a fresh list built from the rows
        // pointing at its id, empty when none do. createLicense is called with false, so these
        // licenses do not load the bundle license again.
        DBQuery<Void> query = new DBQuery<Void>(){

            public Void executeQuery() throws Exception {

            	setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where bundle_license_id = ?"));
                getPreparedStatement().setLong(1, bundleLicense.getId());
                setResultSet(getPreparedStatement().executeQuery());

                List<ProductLicense> result = new ArrayList<ProductLicense>();
                while(getResultSet().next()){
                    result.add(createLicense(getResultSet(), false));
                }

                bundleLicense.setProductLicenses(result);
                return null;
            }
        };

        DBMgr.executeQueryAndRelease(query);
    }

	public static List<ProductLicense> loadProductLicenses(final Client client) throws Exception {

		// Returns only the client's non-evaluation licenses (evaluation = '0'), upgraded ones
		// included; an empty list rather than null when none match.
		DBQuery<List<ProductLicense>> query = new DBQuery<List<ProductLicense>>(){

			protected List<ProductLicense> executeQuery() throws Exception {
				List<ProductLicense> result = new ArrayList<ProductLicense>();
				setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where client_id = ? and evaluation = '0'"));
				getPreparedStatement().setLong(1, client.getId());
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					result.add(createLicense(getResultSet()));
				}
				return result;
			}

		};

		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * All product licenses of a client for the given product.
	 * 
	 * @param product
	 * @param client
	 * @param evaluation - Evaluation or production license
	 * @return
	 * @throws Exception
	 */
	public static ProductLicense[] loadProductLicenses(final Product product, final Client client, final boolean evaluation) throws Exception {

			// Matches client, product and evaluation flag; the flag is mapped to "1" or "0", as
			// storeLicense writes it.
			DBQuery<ProductLicense[]> query = new DBQuery<ProductLicense[]>(){

				protected ProductLicense[] executeQuery() throws Exception {
					List<ProductLicense> result = new ArrayList<ProductLicense>();
					setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where client_id = ? and evaluation = ? and product_id = ?"));
					getPreparedStatement().setLong(1, client.getId());
					getPreparedStatement().setString(2, evaluation ? "1" : "0");
					getPreparedStatement().setLong(3, product.getId());
					setResultSet(getPreparedStatement().executeQuery());
					while(getResultSet().next()){
						result.add(createLicense(getResultSet()));
					}
					return result.toArray(new ProductLicense[result.size()]);
				}

			};

			return DBMgr.executeQueryAndRelease(query);
		}

	public static ProductLicense[] loadExpiringEvalLicenses(final int expiringWithinDays) throws Exception {
		// Selects evaluation licenses not yet followed up whose module carries an
		// evaluation-period property, counted in days, that ends within the next
		// expiringWithinDays days. Shipped on day 0 with a period of 30 and expiringWithinDays 7,
		// a license qualifies from day 23 through day 30 and drops out on day 31. Only products
		// without a parent count. "distinct" collapses licenses that have several matching
		// modules.
		DBQuery<ProductLicense[]> query = new DBQuery<ProductLicense[]>(){

			public ProductLicense[] executeQuery() throws Exception {
				List<ProductLicense> result = new ArrayList<ProductLicense>();
				setStatement(getDBConnection().prepareStatement(
																												new StringBuilder()
				.append("select distinct ")
				.append(PRODUCT_LICENSE_COLUMNS)
				.append(" from property, module, product_license, product where property.name = 'evaluation-period'" + 
						" and property.module_id = module.id and module.license_number = product_license.number and product_license.evaluation ='1' and eval_followed_up is null")
				.append(" and adddate(product_license.date_shipped, interval property.value - " + expiringWithinDays + " day) <= curdate() and ")
				.append("adddate(product_license.date_shipped, interval property.value day ) >= curdate()")
				.append(" and product_license.product_id = product.id and product.parent is null;")
				.toString()
				));
				// The statement takes no parameters; expiringWithinDays is already part of the SQL
				// text.
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					result.add(createLicense(getResultSet()));
				}
				// toArray with the shared empty array returns that same array when nothing
				// matched, and a new array otherwise.
				return result.toArray(ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public static ProductLicense[] loadAllLicenses(final boolean evaluation) throws Exception{
		// Every license with the given evaluation flag, each loaded in full with its chain,
		// modules and bundle license, so the cost grows with the number of rows.
		DBQuery<ProductLicense[]> query = new DBQuery<ProductLicense[]>(){

			public ProductLicense[] executeQuery() throws Exception {
				List<ProductLicense> result = new ArrayList<ProductLicense>();
				setStatement(getDBConnection().prepareStatement("select " + PRODUCT_LICENSE_COLUMNS + " from product_license where evaluation = ?"));
				getPreparedStatement().setString(1, evaluation ? "1" : "0");
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					ProductLicense productLicense = createLicense(getResultSet());
					result.add(productLicense);
				}
				return result.toArray(new ProductLicense[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public static void storeClient(final Client client) throws Exception{
		
		// existsClient decides between insert and update by id. Both statements bind the same
		// eleven parameters in the same order.
		DBQuery<Void> query = new DBQuery<Void>(){

			public void execute() throws Exception {
				if (existsClient(client)){
					// The where clause uses the id already in the object, which is also parameter
					// 1, so the update never changes a client's id.
					setStatement(getDBConnection().prepareStatement("update client set id = ?, last_name = ?, "
							+ "first_name = ?, company = ?, address = ?, zip_city = ?, country = ?, tel = ?, fax = ?, email = ?, remarks = ? where id = " + client.getId()));
				} else {
					setStatement(getDBConnection().prepareStatement("insert into client (id, last_name, first_name, company, address, zip_city, country, tel, fax, email, remarks) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
				}
				getPreparedStatement().setLong(1, client.getId());
				getPreparedStatement().setString(2, client.getLastName());
				getPreparedStatement().setString(3, client.getFirstName());
				getPreparedStatement().setString(4, client.getCompany());
				getPreparedStatement().setString(5, client.getAddress());
				getPreparedStatement().setString(6, client.getZipCity());
				getPreparedStatement().setString(7, client.getCountry());
				getPreparedStatement().setString(8, client.getTel());
				getPreparedStatement().setString(9, client.getFax());
				getPreparedStatement().setString(10, client.getEmail());
				getPreparedStatement().setString(11, client.getRemarks());
				getPreparedStatement().execute();
			}

		};
		DBMgr.executeAndRelease(query);
	}

	public static Client loadClient(final long clientId) throws Exception{
		// -1 is the marker storeLicense writes for a missing client or second contact, so it
		// returns null without a query. Any other id that matches no row throws.
		if (clientId == -1) {
			return null;
		} else {
			DBQuery<Client> query = new DBQuery<Client>(){

				public Client executeQuery() throws Exception {
					setStatement(createStatement());
					setResultSet(getStatement().executeQuery("select id, last_name, first_name, company, address, zip_city, country, tel, fax, email, remarks from client where id = " + clientId));
					if (getResultSet().first()){
						return readClientData(getResultSet());
					} else {
						throw new Exception("Client not found with id = " + clientId);
					}
				}

			};

			return DBMgr.executeQueryAndRelease(query);
		}
	}

    /**
     * searches client with given email (exactly this address, so provide one WITHOUT any aliases)
     * 
     * @param clientEmail
     * @return client with provided email or null
     * @throws Exception
     */
	public static Client loadClient(final String clientEmail) throws Exception{

		// Exact match on the email column; returns null when no row matches, and the first row
		// when several do.
		DBQuery<Client> query = new DBQuery<Client>(){

			public Client executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select id, last_name, first_name, company, address, zip_city, country, tel, fax, email, remarks from client where email = ?"));
				getPreparedStatement().setString(1, clientEmail);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return readClientData(getResultSet());
				} else {
					return null;
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public static Client loadClientForToken(final String token) throws Exception {
	    // Finds the client_id linked to a client property named 'token' with the given value. It
	    // then loads that client in a nested query while this result set is still open, and
	    // returns null when no link exists.
	    DBQuery<Client> query = new DBQuery<Client>() {
	        
	        public Client executeQuery() throws Exception {
	            setStatement(getDBConnection().prepareStatement("select client_id from client_client_property ccp inner join client_property cp on ccp.client_property_id = cp.id where cp.name = 'token' and value = ?"));
	            getPreparedStatement().setString(1, token);
	            setResultSet(getPreparedStatement().executeQuery());
	            if (getResultSet().first()) {
	                return loadClient(getResultSet().getLong("client_id"));
	            }
	            return null;
	        }
	        
	    };
	    
	    return DBMgr.executeQueryAndRelease(query);
	}

	public static void storeLicenseGenerationLog(final LicenseGenerationLog licenseGenerationLog) throws Exception{
		// Insert only. The log's client and license must be non-null, since their id and number
		// are read directly. The timestamp keeps its time of day, unlike the date columns of
		// product_license.
		DBQuery<Void> query = new DBQuery<Void>(){

			public void execute() throws Exception {
				setStatement(getDBConnection().prepareStatement("insert into license_generation_log (id, client_id, license_number, ip_address, timestamp) values (?, ?, ?, ?, ?)"));
				getPreparedStatement().setLong(1, licenseGenerationLog.getId());
				getPreparedStatement().setLong(2, licenseGenerationLog.getClient().getId());
				getPreparedStatement().setString(3, licenseGenerationLog.getLicense().getNumber());
				getPreparedStatement().setString(4, licenseGenerationLog.getIPAddress());
				getPreparedStatement().setTimestamp(5, new Timestamp(licenseGenerationLog.getTimestamp().getTime()));
				getPreparedStatement().execute();
			}

		};
		DBMgr.executeAndRelease(query);
	}

	public static LicenseGenerationLog loadLicenseGenerationLog(final long licenseGenerationLogId) throws Exception{
		// Rebuilds a log entry and loads its client and its full license. A missing row throws
		// here, and a client id that matches no row throws in loadClient.
		DBQuery<LicenseGenerationLog> query = new DBQuery<LicenseGenerationLog>(){

			public LicenseGenerationLog executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id, client_id, license_number, ip_address, timestamp from license_generation_log where id = " + licenseGenerationLogId));
				if (getResultSet().first()){
					// The stored timestamp must be non-null, because getTime is called on it
					// directly.
					return new LicenseGenerationLog(getResultSet().getLong("id"),
									loadClient(getResultSet().getLong("client_id")),
									loadLicense(getResultSet().getString("license_number")),
									getResultSet().getString("ip_address"),
									new java.util.Date(getResultSet().getTimestamp("timestamp").getTime()));
				} else {
					throw new Exception("License generation log not found with id = " + licenseGenerationLogId);
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static void storeBundleLicense(final BundleLicense bundleLicense) throws Exception {
        // The assert only runs when assertions are enabled; otherwise a null argument fails later
        // at getId.
        assert(bundleLicense != null) : "Unspecified bundle license.";

        // Runs the bundle_license write and the product_license updates inside one
        // TransactionContext.execute call. The executable receives the connection as a parameter.
        TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(final Connection connection) throws Exception {

				DBQuery<Void> query = new DBQuery<Void>(){

					public void execute() throws Exception {
						// existsBundleLicense decides between insert and update by id. The update
						// rewrites id to the same value and sets bundle_id from the Bundle.
						if (!existsBundleLicense(bundleLicense)){
							setStatement(connection.prepareStatement("insert into bundle_license (id, bundle_id) values (?, ?)"));
						} else {
							setStatement(getDBConnection().prepareStatement(String.format("update bundle_license set id = ?, bundle_id = ? where id = %d", bundleLicense.getId())));
						}
						getPreparedStatement().setLong(1, bundleLicense.getId());
						getPreparedStatement().setLong(2, bundleLicense.getBundle().getId());

						getPreparedStatement().execute();
					}

				};
				DBMgr.executeAndRelease(query);


				// Each listed product license gets bundle_license_id set to this bundle license,
				// one DBQuery per license. Licenses that already point at it but are missing from
				// the list keep their link.
				List<ProductLicense> productLicenses = bundleLicense.getProductLicenses();
				for (final ProductLicense productLicense: productLicenses){

					query = new DBQuery<Void>(){

						public void execute() throws Exception {

							setStatement(connection.prepareStatement("update product_license set bundle_license_id = ? where number = ?"));
							getPreparedStatement().setLong(1, bundleLicense.getId());
							getPreparedStatement().setString(2, productLicense.getNumber());
							getPreparedStatement().execute();
						}

					};
					DBMgr.executeAndRelease(query);

				}
				return null;
			}

        });

	}
	/**
	 * Inserts or updates the module row by id under the license's number, then writes its
	 * properties. Properties stored earlier but absent from the module's map stay in the table.
	 */
	static void storeModule(final Module module, final ProductLicense productLicense) throws Exception {
		DBQuery<Void> query = new DBQuery<Void>(){

			public void execute() throws Exception {
				if (!existsModule(module)){
					setStatement(getDBConnection().prepareStatement("insert into module (id, type, license_number) values (?, ?, ?)"));
				} else {
					setStatement(getDBConnection().prepareStatement("update module set id = ?, type = ?, license_number = ? where id = " + module.getId()));
				}
				getPreparedStatement().setLong(1, module.getId());
				getPreparedStatement().setString(2, module.getType());
				getPreparedStatement().setString(3, productLicense.getNumber());
				getPreparedStatement().execute();
			}

		};
		DBMgr.executeAndRelease(query);
		storeProperties(module);
	}

	
	static Module[] loadModules(final ProductLicense productLicense) throws Exception {

		// For each module row, a nested DBQuery reads the module's name/value properties while the
		// outer result set is still open. The module joins the list only after its properties are
		// read, and the array keeps row order.
		DBQuery<Module[]> query = new DBQuery<Module[]>(){

			public Module[] executeQuery() throws Exception {
				final List<Module> modules = new ArrayList<Module>();
				setStatement(getDBConnection().prepareStatement("select id, type from module where license_number = ?"));
				getPreparedStatement().setString(1, productLicense.getNumber());
				setResultSet(getPreparedStatement().executeQuery());
				while (getResultSet().next()){

					// The module keeps its database id, so a later storeModule updates its row
					// instead of inserting a new one.
					final Module module = new Module(getResultSet().getLong("id"), getResultSet().getString("type"));
				
					DBQuery<Module> internalQuery = new DBQuery<Module>(){

						public void execute() throws Exception {
							setStatement(createStatement());
							setResultSet(getStatement().executeQuery("select name, value from property where module_id = " + module.getId()));
							while (getResultSet().next()){
								module.addProperty(getResultSet().getString("name"), getResultSet().getString("value"));
							}
							modules.add(module);
						}

					};
					DBMgr.executeAndRelease(internalQuery);

				}
				return modules.toArray(new Module[modules.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	

	/**
	 * Reads the client columns by bare name, so the result set must include all eleven columns of
	 * loadClient's select.
	 */
	public static Client readClientData(ResultSet resultSet) throws SQLException {
		Client client = new Client(resultSet.getLong("id"), 
				resultSet.getString("last_name"), 
				resultSet.getString("first_name"), 
				resultSet.getString("email"));
		client.setCompany(resultSet.getString("company"));
		client.setAddress(resultSet.getString("address"));
		client.setZipCity(resultSet.getString("zip_city"));
		client.setCountry(resultSet.getString("country"));
		client.setTel(resultSet.getString("tel"));
		client.setFax(resultSet.getString("fax"));
		client.setRemarks(resultSet.getString("remarks"));
		return client;
	}
	
	
	/**
	 * Collects the products whose parent is parentId, plus each one's chain of upgrade products.
	 * createProduct calls this method for every product it builds, so loading one product loads
	 * its whole subtree and the upgrade chains inside it. The parent and upgrade links must form
	 * no cycle for this to finish. The set drops entries that Product's equals treats as the same.
	 */
	public static Set<Product> loadChildren(final long parentId) throws Exception {
		DBQuery<Set<Product>> query = new DBQuery<Set<Product>>(){

			public Set<Product> executeQuery() throws Exception {
				Set<Product> result = new HashSet<Product>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
																				+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p WHERE p.parent = " +parentId));
				ResultSet resultSet = getResultSet();
				while(resultSet.next()){
					Product child = createProduct(resultSet);
					result.add(child);
					// createProduct has already loaded each child's upgrade chain, so walking
					// getUpgradeProduct here needs no further queries.
					while(child.getUpgradeProduct() != null) {
						result.add(child.getUpgradeProduct());
						child = child.getUpgradeProduct();
					}
				}
				return result;
			}

		};
		
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * Returns the product with id parentId together with its direct children, without following
	 * upgrade chains. Unlike loadChildren, the base product itself is in the set.
	 */
	public static Set<Product> loadPackagesWithBaseProduct(final long parentId) throws Exception {
		DBQuery<Set<Product>> query = new DBQuery<Set<Product>>(){

			public Set<Product> executeQuery() throws Exception {
				Set<Product> result = new HashSet<Product>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
						+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p WHERE p.parent = " +parentId
						+ " OR p.id = " + parentId));
				ResultSet resultSet = getResultSet();
				while(resultSet.next()){
					Product product = createProduct(resultSet);
					result.add(product);
				}
				return result;
			}

		};
		
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * Throws when no product has the id. createProduct also loads the product's upgrade product,
	 * family, children and ordable flags.
	 */
	public static Product loadProduct(final long productId) throws Exception{
		DBQuery<Product> query = new DBQuery<Product>(){

			public Product executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
						+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id from product p "
						+ "where p.id = " + productId));
				if (getResultSet().first()){
					Product product = createProduct(getResultSet());

					return product;
				} else {
					throw new Exception("Product not found with id = " + productId);
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	/**
	 * Every bundle, each with its product set loaded through product_bundle.
	 */
	public static Set<Bundle> loadAllBundles()  throws Exception{
		DBQuery<Set<Bundle>> query = new DBQuery<Set<Bundle>>(){

			public Set<Bundle> executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select b.id, b.name, b.webshop_id, "
						+ "b.description, b.price, b.support_webshop_id, b.support_price from bundle b"));
				ResultSet resultSet = getResultSet();

				Set<Bundle> result = new HashSet<Bundle>();
				while(resultSet.next()){
					result.add(createBundle(resultSet));
				}
				return result;
			}

		};

		return DBMgr.executeQueryAndRelease(query);
	}

    public static Bundle loadBundle(final long bundleId) throws Exception {
        // An unknown bundle id throws rather than returning null.
        DBQuery<Bundle> query = new DBQuery<Bundle>(){

            public Bundle executeQuery() throws Exception {
                setStatement(createStatement());
                setResultSet(getStatement().executeQuery("select b.id, b.name, b.webshop_id, "
                        + "b.description, b.price, b.support_webshop_id, b.support_price from bundle b where id = " + bundleId));
                if (getResultSet().first()){
                    return createBundle(getResultSet());
                } else {
                    throw new Exception("Bundle not found with id = " + bundleId);
                }
            }

        };
        return DBMgr.executeQueryAndRelease(query);
    }
	
	
	/**
	 * Sets the ordable flag when at least one commercial_offer row for the product has ordable
	 * '1', and the evaluation flag the same way from evaluation_offer. Each count runs in its own
	 * DBQuery. count(*) always yields one row, which is read by the label "count(*)".
	 */
	private static void setOrdableFlags(final Product product) throws Exception {

		DBQuery<Void> query = new DBQuery<Void>(){
			public void execute() throws Exception {
				setStatement(getDBConnection().prepareStatement("select count(*) from commercial_offer where product_id = ? and ordable = '1'"));
				getPreparedStatement().setLong(1, product.getId());
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					product.setOrdable(getResultSet().getInt("count(*)") > 0);
				}
			}
		};
		DBMgr.executeAndRelease(query);
		
		DBQuery<Void> query2 = new DBQuery<Void>(){
			public void execute() throws Exception {
				setStatement(getDBConnection().prepareStatement("select count(*) from evaluation_offer where product_id = ? and ordable = '1'"));
				getPreparedStatement().setLong(1, product.getId());
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					product.setEvalOrdable(getResultSet().getInt("count(*)") > 0);
				}
			}
		};
		DBMgr.executeAndRelease(query2);
	}

	public static ProductFamily[] loadAllProductFamilies() throws Exception {
		DBQuery<ProductFamily[]> query = new DBQuery<ProductFamily[]>(){

			public ProductFamily[] executeQuery() throws Exception {
				List<ProductFamily> result = new ArrayList<ProductFamily>();
				setStatement(getDBConnection().prepareStatement("select id, name, priority, type from product_family"));
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					result.add(createProductFamily(getResultSet()));
				}
				// Sorts by ascending priority: priorities 3 and 1 compare as 3 - 1 = 2, so the
				// family with priority 1 comes first.
				Collections.sort(result, new Comparator<ProductFamily>(){
					public int compare(ProductFamily o1, ProductFamily o2) {
						return o1.getPriority() - o2.getPriority();
					}

				});
				return result.toArray(new ProductFamily[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Support loadSupport(final long supportId)throws Exception {
		DBQuery<Support> query = new DBQuery<Support>(){

			public Support executeQuery() throws Exception {
				// Appends the where clause to the shared column list. An unknown id throws,
				// whereas loadSupportWithMailingList returns null.
				setStatement(getDBConnection().prepareStatement(LOAD_SUPPORT_COMMON_QUERY + " where id = ?"));
				getPreparedStatement().setLong(1, supportId);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createSupport(getResultSet());
				} else {
					throw new Exception("Support not found with id = " + supportId);
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Support loadSupport(final ProductFamily family, final String type) throws Exception {
		// Matches type and family id. It throws with both values in the message when no row is
		// found, and returns the first row otherwise.
		DBQuery<Support> query = new DBQuery<Support>(){

			public Support executeQuery() throws Exception {
				final long familyId = family.getId();
				setStatement(getDBConnection().prepareStatement(LOAD_SUPPORT_COMMON_QUERY + " where type = ? and product_family_id = ?"));
				getPreparedStatement().setString(1, type);
				getPreparedStatement().setLong(2, familyId);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createSupport(getResultSet());
				} else {
					throw new Exception(String.format("Support not found with type '%s' and product family '%s'.", type, family));
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Support[] loadSupportFromFamily(final long familyId) throws Exception {
		// Every support of the family, or an empty array when there are none.
		DBQuery<Support[]> query = new DBQuery<Support[]>(){
			public Support[] executeQuery() throws Exception {
				List<Support> result = new ArrayList<Support>();
				setStatement(getDBConnection().prepareStatement(LOAD_SUPPORT_COMMON_QUERY + " where product_family_id = ?"));
				getPreparedStatement().setLong(1, familyId);
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					result.add(createSupport(getResultSet()));
				}
				return result.toArray(new Support[result.size()]);
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Support loadSupportWithMailingList(final String mailingList) throws Exception {
		// Exact match on mailing_list_address; returns null when no support uses that address.
		DBQuery<Support> query = new DBQuery<Support>(){
			public Support executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement(LOAD_SUPPORT_COMMON_QUERY + " where mailing_list_address = ?"));
				getPreparedStatement().setString(1, mailingList);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createSupport(getResultSet());
				}
				return null;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Product[] loadProductsByProductFamily(final long familyId) throws Exception{
		// Every product of the family. Their upgrade chains are loaded inside each product but are
		// not added to the array.
		DBQuery<Product[]> query = new DBQuery<Product[]>(){

			public Product[] executeQuery() throws Exception {
				List<Product> result = new ArrayList<Product>();
				setStatement(getDBConnection().prepareStatement("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id from product p where p.product_family_id = ?"));
				getPreparedStatement().setLong(1, familyId);
				setResultSet(getPreparedStatement().executeQuery());
				while(getResultSet().next()){
					result.add(createProduct(getResultSet()));
				}
				return result.toArray(new Product[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static synchronized Product[] loadAllProducts() throws Exception {
		DBQuery<Product[]> query = new DBQuery<Product[]>(){

			// Finds the roots of upgrade chains: the left join keeps a product p only when no
			// other product b names p as its upgrade_product_id. Each root is followed by its
			// upgrades. For A upgrading to B and B upgrading to C, only A matches, and the array
			// is A, B, C. Child products are included when they are roots.
			public Product[] executeQuery() throws Exception {
				List<Product> result = new ArrayList<Product>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
						+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p "
						+ "LEFT JOIN product b ON p.id=b.upgrade_product_id WHERE b.upgrade_product_id IS NULL"));
				while(getResultSet().next()){
					// possible upgrade chain of main product
					Product rootProduct = createProduct(getResultSet());
					result.add(rootProduct);
					

					while (rootProduct.getUpgradeProduct() != null) {
						// add upgrades
						result.add(rootProduct.getUpgradeProduct());
						rootProduct = rootProduct.getUpgradeProduct();
					}
				}
				return result.toArray(new Product[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public static synchronized Product[] loadAllMainProducts() throws Exception {
		DBQuery<Product[]> query = new DBQuery<Product[]>(){

			// Same walk as loadAllProducts, but restricted to roots that have no parent.
			public Product[] executeQuery() throws Exception {
				List<Product> result = new ArrayList<Product>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
						+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p "
						+ "LEFT JOIN product b ON p.id = b.upgrade_product_id WHERE b.upgrade_product_id IS NULL and p.parent IS NULL"));
				while(getResultSet().next()){
					// possible upgrade chain of main product
					Product rootProduct = createProduct(getResultSet());
					result.add(rootProduct);
					

					while (rootProduct.getUpgradeProduct() != null) {
						// add upgrades of main product as well 
						result.add(rootProduct.getUpgradeProduct());
						rootProduct = rootProduct.getUpgradeProduct();
					}
				}
				return result.toArray(new Product[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public static synchronized Product loadOrdableProduct(final String productName) throws Exception{
		assert(productName != null) : "Unspecified product name.";

		// Returns the first product with that name that has an ordable commercial offer, or null.
		DBQuery<Product> query = new DBQuery<Product>(){

			public Product executeQuery() throws Exception {
				String sql = "select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, p.scope, " +
						"p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p " +
						"INNER JOIN commercial_offer co ON co.product_id = p.id WHERE p.name = ? AND co.ordable = '1'";
				setStatement(getDBConnection().prepareStatement(sql));
				getPreparedStatement().setString(1, productName);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createProduct(getResultSet());
				} else {
					return null;
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static synchronized Product loadProduct(final String productName, final String productVersion) throws Exception{
		assert(productName != null) : "Unspecified product name.";
		assert(productVersion != null) : "Unspecified product version.";

		// Exact match on both name and version; returns null when none matches.
		DBQuery<Product> query = new DBQuery<Product>(){

			public Product executeQuery() throws Exception {
				String sql = "select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, p.scope, " +
						"p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id FROM product p " +
						"WHERE p.name = ? AND p.version = ?";
				setStatement(getDBConnection().prepareStatement(sql));
				getPreparedStatement().setString(1, productName);
				getPreparedStatement().setString(2, productVersion);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()){
					return createProduct(getResultSet());
				} else {
					return null;
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	public static Set<Product> loadAllProducts(final long bundleId) throws Exception {
		// Products linked to the bundle through product_bundle. Their upgrades and children are
		// loaded inside each product, not added to the set. createBundle calls this for every
		// bundle it builds.
		DBQuery<Set<Product>> query = new DBQuery<Set<Product>>(){

			public Set<Product> executeQuery() throws Exception {
				Set<Product> result = new HashSet<Product>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select p.id, p.name, p.normalized_name, p.version, p.webshop_id, p.description, "
						+ "p.scope, p.upgrade_product_id, p.free_upgrade_period, p.release_date, p.price, p.product_family_id from product_bundle pb " +
						"inner join product p on pb.product_id = p.id where pb.bundle_id = " + bundleId));
				while (getResultSet().next()){
					Product product = createProduct(getResultSet());

					result.add(product);
				}
				return result;
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * Filters loadAllProducts, so upgrade chains are included. isOrdable reflects commercial
	 * offers as setOrdableFlags set them.
	 */
	public static Product[] loadOrdableProducts() throws Exception{
		List<Product> result = new ArrayList<Product>();
		Product[] allProducts = loadAllProducts();
		for (int i = 0; i < allProducts.length; i++){
			if (allProducts[i].isOrdable()){
				result.add(allProducts[i]);
			}
		}
		return  result.toArray(new Product[result.size()]);
	}
	public static ProductFamily loadProductFamily(final long id)throws Exception{

		// Returns null rather than throwing when the id is unknown; createProduct and
		// createSupport pass that null on.
		DBQuery<ProductFamily> query = new DBQuery<ProductFamily>(){
			public ProductFamily executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id,name,priority,type from product_family where id = " + id));
				if (getResultSet().first()){
					return createProductFamily(getResultSet());
				} else {
					return null;
				}
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	
	}

	/**
	 * Reads id, name, priority and type by bare name; both family loaders use it.
	 */
	public static ProductFamily createProductFamily(ResultSet resultSet) throws SQLException {
		return new ProductFamily(resultSet.getLong("id"), resultSet.getString("name"), resultSet.getInt("priority"), resultSet.getString("type"));
	}

	/**
	 * Loads the license template with the given id, including its module templates.
	 * 
	 * @param licenseTemplateId
	 * @throws Exception
	 */
	public static LicenseTemplate loadLicenseTemplate(final long licenseTemplateId) throws Exception {	
		// Throws when the id is unknown. The module templates come from loadModuleTemplates, which
		// also throws when there are none.
		DBQuery<LicenseTemplate> query = new DBQuery<LicenseTemplate>(){

			public LicenseTemplate executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id, name from license_template where id = " + licenseTemplateId));
				if (getResultSet().first()){
					LicenseTemplate licenseTemplate = new LicenseTemplate(getResultSet().getLong("id"), getResultSet().getString("name"));
					licenseTemplate.setModuleTemplates(loadModuleTemplates(licenseTemplate));
					return licenseTemplate;	
				} else {
					throw new Exception(String.format("No license template found for id %d.", licenseTemplateId));
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * Loads the license template assigned to the given product, including its module templates.
	 * 
	 * @param product
	 * @throws Exception
	 */
	public static LicenseTemplate loadLicenseTemplate(final Product product) throws Exception {
		// Follows product.license_template_id; a product with no matching template throws with the
		// product's name in the message.
		DBQuery<LicenseTemplate> query = new DBQuery<LicenseTemplate>(){

			public LicenseTemplate executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select license_template.id, license_template.name from license_template inner join" +
						" product on license_template.id = product.license_template_id where product.id = " + product.getId()));
				if (getResultSet().first()){
					LicenseTemplate licenseTemplate = new LicenseTemplate(getResultSet().getLong("id"), getResultSet().getString("name"));
					licenseTemplate.setModuleTemplates(loadModuleTemplates(licenseTemplate) );
					return licenseTemplate;	
				} else {
					throw new Exception("No license template found for product '" + product.getName() + "'");
				}
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/*
	 * this method deletes the highest product license of an upgrade license chain.
	 * the previous license in the chain becomes the next upgrade-able license
	 * and gets the support license of the deleted product license.
	 * 
	 * @param productLicense - license to be deleted
	 * @param previousLicenseNumberInUpgradeChain - can be NULL, then the support license is deleted
	 *                          via DefaultSupportDataService.deleteSupportLicenseWithCondition
	 * 
	 * @throws Exception
	 */
	public static void deleteNewestLicenseInUpgradeChain(final ProductLicense productLicense, final String previousLicenseNumberInUpgradeChain) throws Exception {
		// Only the end of a chain, a license with no upgrade license, may be removed. The check
		// uses the in-memory object, not the database.
		if (productLicense.getUpgradeLicense() != null){
			throw new Exception(new StringBuffer()
							.append("Cannot be deleted, because it is in the middle of an upgrade chain. \n")
							.append("Upgrade license: ")
							.append(productLicense.getUpgradeLicense().getExtendedNumber())
							.toString());
		} 

		// In one transaction, references are cleared, the license is deleted with its modules and
		// logs, and its support license is handed back or removed. Clearing the references first
		// leaves no row naming the deleted number.
		TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(Connection connection) throws Exception{
				// Runs before the delete, so no remaining license still names the removed number
				// as its upgrade license.
				updateToNullUpgradeDependencies(productLicense);
				deleteLicense(productLicense);
				if (previousLicenseNumberInUpgradeChain != null){
					// assign support license to the previous license
					ProductLicense previousInChainProductLicense = loadLicense(previousLicenseNumberInUpgradeChain);
					// The previous license takes over the deleted license's support license and is
					// written back in full through storeLicense, modules and bundle license
					// included.
					previousInChainProductLicense.setSupportLicense(productLicense.getSupportLicense());
					storeLicense(previousInChainProductLicense);		
				} else {
					// no previous license, so the support license can be deleted
					DefaultSupportDataService.deleteSupportLicenseWithCondition(productLicense.getSupportLicense(), productLicense);
				}
				return null;
			}
			
		});
	}

	public static void deleteSupportFromLicenseChain(final ProductLicense startingProductLicense) throws Exception{
		// Walks backward from the given license. At each step it clears the support license,
		// stores the license, then moves to the license whose upgrade license it is, until none is
		// found. loadPreviousLicense matches by number, so storing first does not change the next
		// lookup.
		TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(Connection connection) throws Exception{
				ProductLicense currentProductLicense = startingProductLicense;
				// The loop ends when loadPreviousLicense finds no license upgrading to the current
				// one, i.e. at the start of the chain.
				while (currentProductLicense != null){
					currentProductLicense.setSupportLicense(null);
					storeLicense(currentProductLicense);
					currentProductLicense = loadPreviousLicense(currentProductLicense);
				}
				return null;
			}
		});
	}

	public static void deleteSupportLicenseFromProductLicenseChain(final ProductLicense startingProductLicense) throws Exception{
		// Same backward walk as deleteSupportFromLicenseChain, run in its own
		// TransactionContext.execute call.
		TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(Connection connection) throws Exception{
				ProductLicense currentProductLicense = startingProductLicense;
				while (currentProductLicense != null){
					currentProductLicense.setSupportLicense(null);
					storeLicense(currentProductLicense);
					currentProductLicense = loadPreviousLicense(currentProductLicense);
				}
				return null;
			}
		});
	}

	/*
	 * this method deletes the oldest license in an upgrade chain:
	 * 	1. there must be no previous license that is upgraded to it
	 * 	2. the support license is deleted via DefaultSupportDataService.deleteSupportLicenseWithCondition
	 *  
	 * @param productLicense - product license to be deleted
	 * @throws Exception
	 */
	public static void deleteOldestLicenseInUpgradeChain(final ProductLicense productLicense) throws Exception{
		// Refuses when another stored license upgrades to this one. Its own forward upgrade link
		// is not checked, because that reference sits in the row being deleted.
		ProductLicense previousProductLicense = loadPreviousLicense(productLicense);
		if (previousProductLicense != null){
			throw new Exception("Cannot be deleted, because it is the upgrade license of " + previousProductLicense.getExtendedNumber());
		}

		TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(Connection connection) throws Exception{
				// deleteSupportLicenseWithCondition receives the license being deleted as well as
				// its support license.
				deleteLicense(productLicense);
				DefaultSupportDataService.deleteSupportLicenseWithCondition(productLicense.getSupportLicense(), productLicense);
				return null;
			}
			
		});
	}
	
	/*
	 * this method deletes a license that is not part of an upgrade chain
	 * 	 
	 * @param productLicense - 
	 *   singular license to be deleted with related support license
	 * 
	 * @throws Exception - when the license has an upgrade license or is the upgrade license of another one
	 */
	public static void deleteIsolatedLicense(final ProductLicense productLicense) throws Exception{
		// Both checks must pass: the object has no upgrade license, and no stored license upgrades
		// to it.
		if (productLicense.getUpgradeLicense() != null){
			throw new Exception("Cannot be deleted, because it is in the middle of an upgrade chain. \nUpgrade license: "
							+ productLicense.getUpgradeLicense().getExtendedNumber());
		}
		ProductLicense previousProductLicense = loadPreviousLicense(productLicense);
		if (previousProductLicense != null){
			throw new Exception("Cannot be deleted, because it is the upgrade license of " + previousProductLicense.getExtendedNumber());
		}

		TransactionContext.execute(new ITransactionExecutable<Void>(){
			public Void execute(Connection connection) throws Exception{
				deleteLicense(productLicense);
				// Unlike the chain deletions, the support license is deleted here without a
				// condition.
				DefaultSupportDataService.deleteSupportLicense(productLicense.getSupportLicense());
				return null;
			}
			
		});
	}

	public static void deleteLicense(final ProductLicense productLicense) throws Exception {
		// A null license is ignored. Modules and their properties go first. For a bundle member,
		// the member count is read before the product_license row is deleted. A count of 1 then
		// means this license was the last member, and the bundle_license row is deleted too.
		if (productLicense != null){
			Module[] modules = productLicense.getModules();
			for (int i = 0; i < modules.length; i++){
				deleteModule(modules[i]);
			}
			
			final BundleLicense bundleLicense = productLicense.getBundleLicense();
			
			int bundleLicenseCount = 0;
			if (bundleLicense != null){
				DBQuery<Integer> query = new DBQuery<Integer>(){
					public Integer executeQuery() throws Exception {
						// The count includes this license, since its row still exists at this
						// point.
						PreparedStatement pstmt = getDBConnection().prepareStatement("select count(number) from product_license where bundle_license_id = ?");
						pstmt.setLong(1, bundleLicense.getId());
						setStatement(pstmt); 
						setResultSet(pstmt.executeQuery());
						if (getResultSet().first()){
							return getResultSet().getInt(1);
						} else {
							return 0;
						}
					}
				};
				bundleLicenseCount = DBMgr.executeQueryAndRelease(query);
			}
			final int count = bundleLicenseCount;
			
			
			DBQuery<Void> query = new DBQuery<Void>(){
				public void execute() throws Exception {
					setStatement(createStatement());

					// Rows in license_generation_log and webshop_relation that name this number
					// are removed before the license row itself.
					deleteByLicenseNumber("delete from license_generation_log where license_number = ?", productLicense.getNumber());
					deleteByLicenseNumber("delete from webshop_relation where license_number = ?", productLicense.getNumber());

					deleteByLicenseNumber("delete from product_license where number = ?", productLicense.getNumber());

					// count stays 0 when the license has no bundle license, so bundleLicense is
					// only dereferenced when it is non-null.
					if (count == 1){
						getStatement().executeUpdate(String.format("delete from bundle_license where id = %d", bundleLicense.getId()));
					}	
				}
			};
			DBMgr.executeAndRelease(query);
		}
	}

	/**
	 * Runs a single-parameter update and closes the statement in finally, even on failure, because
	 * no DBQuery holds this statement.
	 */
	private static void deleteByLicenseNumber(String sql, String licenseNumber) throws Exception {
		PreparedStatement statement = getDBConnection().prepareStatement(sql);
		try {
			statement.setString(1, licenseNumber);
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/**
	 * Not wrapped in a transaction here; callers that need both deletes to succeed together run it
	 * inside TransactionContext.execute.
	 */
	public static void deleteProductAndAndSupportLicense(ProductLicense productLicense) throws Exception{
		deleteLicense(productLicense);
		DefaultSupportDataService.deleteSupportLicenseWithCondition(productLicense.getSupportLicense(), productLicense);
	}


	/**
	 * Deletes the properties of the given module and then the module itself.
	 * @param module
	 * @throws Exception
	 */
	public static void deleteModule(final Module module) throws Exception {
		// Properties are deleted before their module row, both through the same statement.
		if (module != null){
			DBQuery<Void> query = new DBQuery<Void>(){
				public void execute() throws Exception {
					setStatement(createStatement());
					getStatement().executeUpdate("delete from property where module_id = " + module.getId());
					getStatement().executeUpdate("delete from module where id = " + module.getId());

				}
			};
			DBMgr.executeAndRelease(query);

		}
	}

	/**
	 * Checks whether the domain of the given address is a known free mail domain.
	 * 
	 * @param address
	 * @return - whether client uses a free mail address
	 * @throws Exception 
	 */
	public static boolean isFreeMailAdress(String address) throws Exception {
		// Takes the text after the first '@' when there is one that is not the last character;
		// otherwise the whole string is looked up. "x@y" gives "y", "y" stays "y", and "x@" is
		// looked up unchanged. A null address throws NullPointerException.
		final int atPosition = address.indexOf("@");
		String domainOrAddress = address;
		// address can be a full email address or a domain name
		if ( (atPosition != -1) && (atPosition < (domainOrAddress.length() - 1)) ) {
			// email address provided
			domainOrAddress = domainOrAddress.substring(atPosition + 1);
		}
		final String domain = domainOrAddress;

		DBQuery<Boolean> query = new DBQuery<Boolean>(){
			public Boolean executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select id from freemail_domains where domain_name = ?"));
				getPreparedStatement().setString(1, domain);
				setResultSet(getPreparedStatement().executeQuery());
				// Returns true when any freemail_domains row matches the domain exactly.
				return getResultSet().first();
			}
		};
		return DBMgr.executeQueryAndRelease(query).booleanValue();
	}

	/**
	 * 
	 * @param nextProductLicense - license the upgrade license number refers TO
	 * @return - the license whose upgrade license is nextProductLicense, or null
	 * @throws Exception
	 */
	private static ProductLicense loadPreviousLicense(final ProductLicense nextProductLicense) throws Exception {
		if (nextProductLicense != null){
			// Finds a license whose upgrade_license_number is this license's number and loads it
			// in full. Returns null for null input or no match, and the first row when several
			// match.
			DBQuery<ProductLicense> query = new DBQuery<ProductLicense>(){

				public ProductLicense executeQuery() throws Exception {
					setStatement(getDBConnection().prepareStatement("select number from product_license where upgrade_license_number = ?"));
					getPreparedStatement().setString(1, nextProductLicense.getNumber());
					setResultSet(getPreparedStatement().executeQuery());
					if (getResultSet().first()){
						String licenseNumber = getResultSet().getString("number");
						return loadLicense(licenseNumber);
					} else {
						return null;
					}
				}

			};
			return DBMgr.executeQueryAndRelease(query);
		}
		return null;
	}

	
	private static void updateToNullUpgradeDependencies(final ProductLicense nextProductLicense) throws Exception{
		// Sets upgrade_license_number to NULL on every license that points at the given one, so
		// deleting it afterwards leaves no reference to its number.
		if (nextProductLicense != null){
			DBQuery<Void> query = new DBQuery<Void>(){

				public void execute() throws Exception {
					setStatement(getDBConnection().prepareStatement("update product_license set upgrade_license_number = NULL where upgrade_license_number = ?"));
					getPreparedStatement().setString(1, nextProductLicense.getNumber());
					getPreparedStatement().executeUpdate();
				}

			};
			DBMgr.executeAndRelease(query);
		}
	}

	/**
	 * Stores all key-value pairs of the given module.
	 * 
	 * @param module
	 * @throws Exception
	 */
	private static void storeProperties(final Module module) throws Exception {
		Map<String, String> properties = module.getProperties();
		Iterator<String> iterator = properties.keySet().iterator();
		// Each property gets its own DBQuery, in which a select on module id and name chooses
		// between update and insert. Entries are written in the map's iteration order.
		while (iterator.hasNext()){
			final String name = iterator.next();
			final String value = properties.get(name);

			DBQuery<Void> query = new DBQuery<Void>(){
				public void execute() throws Exception {
					boolean exists;
					// This select statement is closed in finally, because only the later insert or
					// update statement is handed to setStatement.
					PreparedStatement selectStatement = getDBConnection().prepareStatement("select * from property where module_id = ? and name = ?");
					try {
						selectStatement.setLong(1, module.getId());
						selectStatement.setString(2, name);
						ResultSet resultSet = selectStatement.executeQuery();
						exists = resultSet.first();
					} finally {
						selectStatement.close();
					}
					if (exists){
						setStatement(getDBConnection().prepareStatement("update property set value = ? where module_id = ? and name = ?"));
						getPreparedStatement().setString(1, value);
						getPreparedStatement().setLong(2, module.getId());
						getPreparedStatement().setString(3, name);
						getPreparedStatement().execute();
					} else {

						setStatement(getDBConnection().prepareStatement("insert into property (module_id, name, value) values (?, ?, ?)"));
						getPreparedStatement().setLong(1, module.getId());
						getPreparedStatement().setString(2, name);
						getPreparedStatement().setString(3, value);
						getPreparedStatement().execute();
					}
				}

			};
			DBMgr.executeAndRelease(query);
		}
	}

	/**
	 * Creates a list of module templates accessible via a given license template.
	 * 
	 * @param licenseTemplate
	 * @return - An array of known module templates.
	 * @throws Exception
	 */
	private static ModuleTemplate[] loadModuleTemplates(final LicenseTemplate licenseTemplate) throws Exception {
		// For each module template row, a nested query reads its property templates with name,
		// value and evaluation flag. The template is added after its properties are read.
		DBQuery<ModuleTemplate[]> query = new DBQuery<ModuleTemplate[]>(){

			public ModuleTemplate[] executeQuery() throws Exception {
				final List<ModuleTemplate> result = new ArrayList<ModuleTemplate>();
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id, type from module_template where license_template_id = " + licenseTemplate.getId()));
				while (getResultSet().next()){

					final ModuleTemplate moduleTemplate = new ModuleTemplate(getResultSet().getLong("id"), getResultSet().getString("type"));

					DBQuery<Void> internalQuery = new DBQuery<Void>(){

						public void execute() throws Exception {
							setStatement(createStatement());
							setResultSet(getStatement().executeQuery("select name, value, evaluation from property_template where module_template_id = " 
									+ moduleTemplate.getId()));
							while (getResultSet().next()){
								moduleTemplate.addProperty(getResultSet().getString("name"), getResultSet().getString("value"), getResultSet().getBoolean("evaluation"));
							}
							result.add(moduleTemplate);
						}

					};
					DBMgr.executeAndRelease(internalQuery);


				}
				// A license template with no module templates counts as an error instead of
				// yielding an empty array.
				if (result.size() == 0){
					throw new Exception("No module template found for license template '" + licenseTemplate.getName() + "'");
				}
				return result.toArray(new ModuleTemplate[result.size()]);
			}

		};
		return DBMgr.executeQueryAndRelease(query);
	}

	/**
	 * Existence checks that the store methods use to choose between insert and update; each
	 * returns whether its select finds a row.
	 */
	private static boolean existsClient(final Client client) throws Exception {
		DBQuery<Boolean> query = new DBQuery<Boolean>(){
			public Boolean executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id from client where id = " + client.getId()));		
				return getResultSet().first();
			}
		};
		return DBMgr.executeQueryAndRelease(query).booleanValue();
	}

	private static boolean existsBundleLicense(final BundleLicense bundleLicense) throws Exception {
		// Looks up the bundle_license row by id only.
		DBQuery<Boolean> query = new DBQuery<Boolean>(){

			public Boolean executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id from bundle_license where id = " + bundleLicense.getId()));
				return getResultSet().first();
			}

		};
		return DBMgr.executeQueryAndRelease(query).booleanValue();
	}

	private static boolean existsModule(final Module module) throws Exception {
		// Looks up the module row by id only; storeModule relies on this to choose between insert
		// and update.
		DBQuery<Boolean> query = new DBQuery<Boolean>(){
			public Boolean executeQuery() throws Exception {
				setStatement(createStatement());
				setResultSet(getStatement().executeQuery("select id from module where id = " + module.getId()));
				return getResultSet().first();
			}
		};
		return DBMgr.executeQueryAndRelease(query).booleanValue();
	}

	public static boolean existsLicense(final ProductLicense productLicense) throws Exception{
		// Public so callers can test a number before storing; storeLicense uses it to choose
		// between insert and update.
		DBQuery<Boolean> query = new DBQuery<Boolean>(){

			public Boolean executeQuery() throws Exception {
				setStatement(getDBConnection().prepareStatement("select number from product_license where number = ?"));
				getPreparedStatement().setString(1, productLicense.getNumber());
				setResultSet(getPreparedStatement().executeQuery());
				return getResultSet().first();
			}

		};
		return DBMgr.executeQueryAndRelease(query).booleanValue();
	}

    /**
     * Loads the referenced Bundle in full, its products included.
     */
    private static BundleLicense createBundleLicense(ResultSet resultSet) throws Exception {
        return new BundleLicense(resultSet.getLong("id"), loadBundle(resultSet.getLong("bundle_id")));
    }

	/**
	 * Reads columns by the "b."-qualified labels selected in loadAllBundles and loadBundle. The
	 * products come from a further query through product_bundle.
	 */
	private static Bundle createBundle(ResultSet resultSet) throws Exception{

		BundleBuilder bundleBuilder = new BundleBuilder();
		long id = resultSet.getLong("b.id");
		bundleBuilder.id(id)
			.name(resultSet.getString("b.name"))
			.webShopId(resultSet.getString("b.webshop_id"))
			.description(resultSet.getString("b.description"))
			.price(resultSet.getInt("b.price"))
			.products(loadAllProducts(id))
			.supportWebShopId(resultSet.getString("b.support_webshop_id"))
			.supportPrice(resultSet.getInt("b.support_price"));
		Bundle bundle = new Bundle(bundleBuilder);
		return bundle;
	}

	/**
	 * getLong returns 0 for SQL NULL, so an upgrade product or family id of 0 means none. The
	 * upgrade product, family and children each take further queries, then two counts set the
	 * ordable flags. Every product therefore costs several queries plus those of its whole upgrade
	 * chain and subtree.
	 */
	private static Product createProduct(ResultSet resultSet) throws Exception {
		ProductBuilder productBuilder = new ProductBuilder();
		long upgradeProductId = resultSet.getLong("p.upgrade_product_id");
		long productFamilyId = resultSet.getLong("p.product_family_id");
		long id = resultSet.getLong("p.id");
		productBuilder.id(id)
			.name(resultSet.getString("p.name"))
			.normalizedName(resultSet.getString("p.normalized_name"))
			.version(resultSet.getString("p.version"))
			.webShopId(resultSet.getString("p.webshop_id"))
			.description(resultSet.getString("p.description"))
			.scope(resultSet.getString("p.scope"))
			.upgradeProduct(upgradeProductId == 0 ? null : loadProduct(upgradeProductId))
			.freeUpgradePeriod(resultSet.getInt("free_upgrade_period"))
			.releaseDate(resultSet.getDate("p.release_date"))
			.productFamily(productFamilyId == 0 ? null : loadProductFamily(productFamilyId))
			.price(resultSet.getInt("p.price"))
			.children(loadChildren(id));
		Product product = new Product(productBuilder);
		// The flags are set after construction, because setOrdableFlags queries by the product's
		// id.
		setOrdableFlags(product);
		return product;
	}

	/**
	 * Reads the columns of LOAD_SUPPORT_COMMON_QUERY. The product family is null when its id
	 * matches no row, since loadProductFamily returns null.
	 */
	private static Support createSupport(ResultSet resultSet) throws Exception {
		Support support = new Support(
				resultSet.getLong("id"), 
				resultSet.getString("type"), 
				resultSet.getString("name"), 
				resultSet.getString("description"), 
				resultSet.getString("scope"), 
				resultSet.getInt("initial_validity_period"), 
				resultSet.getInt("renewal_validity_period"), 
				resultSet.getInt("evaluation_validity_period"),
				resultSet.getString("mailing_list_address"),
				resultSet.getString("mailing_list_archive_url"),
				resultSet.getString("mailing_list_info_url"),
				loadProductFamily(resultSet.getLong("product_family_id")));
		// license_required is not a constructor argument, so it is set afterwards.
		support.setLicenseRequired(resultSet.getBoolean("license_required"));
		return support;
	}

	/**
	 * Deletes one named property of a module. storeModule never deletes properties, so removing
	 * one from a module's map alone leaves its row in place.
	 */
	public static void removePropertyFromModule(final long moduleId, final String propertyName) {
		try {
			DBQuery<Void> query = new DBQuery<Void>(){
				public void execute() throws Exception {
					setStatement(getDBConnection().prepareStatement("delete from property where module_id = ? and name = ?"));
					getPreparedStatement().setLong(1, moduleId);
					getPreparedStatement().setString(2, propertyName);
					getPreparedStatement().execute();
				}
			};
			DBMgr.executeAndRelease(query);
		} catch (Exception e){
			// Checked exceptions are passed through CheckedExceptionTunnel.wrapIfNecessary and
			// rethrown, so this method declares none.
			throw CheckedExceptionTunnel.wrapIfNecessary(e);
		}
	}

	public static String[] extractSingleCommaSeparatedAddresses(String addressList){
		if (addressList == null){
			return new String[0];
		}
		List<String> elements = new ArrayList<String>();
		// StringTokenizer treats the comma and the space each as a delimiter and skips empty
		// tokens: "a@x, b@y" and "a@x,,b@y" both give ["a@x", "b@y"]. A null list gives an empty
		// array.
		StringTokenizer tokenizer = new StringTokenizer(addressList, ", ");
		while (tokenizer.hasMoreTokens()){
			elements.add(tokenizer.nextToken());
		}
		return elements.toArray(new String[elements.size()]);
	}

	/**
	 * 
	 * @param senderEmail - email address of client
	 * @param isEvaluation - whether license is eval license or production license
	 * @return email address or domain name that the client is allowed to use for support
	 * @throws Exception
	 */
	public static String[] computeAllowedAddressList(String senderEmail, boolean isEvaluation) throws Exception{
		// A production license whose sender is not on a free-mail domain is narrowed to the domain
		// part including the '@': "joe@x" becomes "@x". Evaluation licenses and free-mail senders
		// keep the full address. isFreeMailAdress is only queried for production licenses, so
		// evaluation calls need no database access.
		if (!isEvaluation && !isFreeMailAdress(senderEmail)) {
			// regular clients will have only access from particular domain
			final int atPosition = senderEmail.indexOf("@");
			// A sender without '@' is returned unchanged.
			if (atPosition != -1){
				senderEmail = senderEmail.substring(atPosition);
			}
		}
		return new String[]{senderEmail};
	}
		
	/**
	 * Joins with a bare comma: ["a", "b"] gives "a,b", which extractSingleCommaSeparatedAddresses
	 * splits back. A null or empty array gives "".
	 */
	public static String combineAddressesToCommaSeparatedStrings(String[] addresses) {
		StringBuffer buffer = new StringBuffer("");
		if (addresses != null){
			if (addresses.length > 0){
				buffer.append(addresses[0]);
			}
			for (int i = 1; i < addresses.length; i++){
				buffer.append(",").append(addresses[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Post-increment and then modulo 10000 yield 0, 1, …, 9999, 0 and so on. The method is
	 * synchronized, so concurrent callers never read the same raw counter value.
	 */
	private static synchronized long getPrecisionCounter() {
		return sPrecisionCounter++ % (MAX_PRECISION_COUNTER + 1);
	}

	/**
	 * Left-pads value with zeros to the digit count of maxValue: (7, 9999) gives "0007", and
	 * (9999, 9999) gives "9999". A value with more digits than maxValue is returned unpadded.
	 */
	private static String toFixLengthString(long value, long maxValue) {
		int valueLength = String.valueOf(value).length();
		int maxValueLength = String.valueOf(maxValue).length();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < maxValueLength - valueLength; i++)
		{
			result.append('0');
		}
		result.append(value);
		return result.toString();
	}

	/**
	 * Prints the current time in milliseconds, then the next five counter values, which on a
	 * freshly loaded class are 0 through 4.
	 */
	public static void main(String[] args) {

		System.out.println(System.currentTimeMillis());
		System.out.println(getPrecisionCounter());
		System.out.println(getPrecisionCounter());
		System.out.println(getPrecisionCounter());
		System.out.println(getPrecisionCounter());
		System.out.println(getPrecisionCounter());
	}
	
}
