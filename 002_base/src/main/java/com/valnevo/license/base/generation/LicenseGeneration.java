package com.valnevo.license.base.generation;

import com.valnevo.license.base.data.Bundle;
import com.valnevo.license.base.data.BundleLicense;
import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.LicenseGenerationLog;
import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.ShoppingCartDataService;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.data.transaction.ITransactionExecutable;
import com.valnevo.license.base.data.transaction.TransactionContext;
import com.valnevo.license.base.generation.templates.LicenseFactory;
import com.valnevo.license.base.generation.util.MailHandler;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.shared.util.Conversion;
import com.valnevo.license.base.support.ISupportStrategy;
import com.valnevo.license.base.support.SupportManager;
import com.valnevo.license.base.support.impl.DefaultSupportDataService;
import com.valnevo.license.base.support.util.PasswordGenerator;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;
import com.valnevo.license.shared.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * The core class that generates licenses of each type.
 * <p/>
 * Not each attribute has to be defined the same way when generating a set of licenses in the command line.
 * Therefore, the generation methods are specialized and controlled.
 */
public class LicenseGeneration {
	private static final String PREMIUM_SUPPORT_TYPE = "Premium";
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseGeneration.class);
	/**
	 * Named values for the evaluation flag; COMMERCIAL is simply false.
	 */
	public static final boolean EVALUATION = true;
	public static final boolean COMMERCIAL = false;

	/**
	 * Takes the index-th entry of every child array, giving one license per child product in the
	 * order the arrays were added. Example: arrays [a0, a1] and [b0, b1] with index 1 give [a1,
	 * b1].
	 */
	private static List<ProductLicense> getChildrenLicense(List<ProductLicense[]> childrenLicenses, int index) {
		List<ProductLicense> productLicenses = new ArrayList<ProductLicense>();
		for (ProductLicense[] childrenLicense : childrenLicenses) {
			productLicenses.add(childrenLicense[index]);
		}
		return productLicenses;
	}

	/**
	 * Generates the requested number of product licenses with the support option.
	 * 
	 * @param bundleLicenses the corresponding bundle licenses for every single line to be generated.
	 * @param productId the ID of the product to create the licenses for.
	 * @param nrOfLicenses the number of licenses to be created.
	 * @param commaSeparatedReceiverAddresses to whom we will send
	 *            the licenses.
	 * @param propertiesToUpdate has only key and value
	 * @param lastName the end-customer client's last name
	 * @param firstName the end-customer client's first name
	 * @param company the end-customer client's company name
	 * @param address the end-customer client's address
	 * @param zipCity the end-customer client's ZIP and city
	 * @param country the end-customer client's country
	 * @param clientMail the end-customer client's email
	 * @param tel the end-customer client's phone
	 * @param fax the end-customer client's fax
	 * @param remarks the end-customer client's remarks
	 * @param ipAddress the IP address from which this license will be generated
	 * @param reason the reason why this evaluation license is generated
	 * @return list of licenses(products+children)
	 * @throws Exception
	 */
	public static List<ParentChildrenLicense> generateEvaluationLicenseWithSupport(final List<BundleLicense> bundleLicenses, final long productId, final int nrOfLicenses, final String commaSeparatedReceiverAddresses, final Map<String, String> propertiesToUpdate, final String lastName, final String firstName, final String company, final String address, final String zipCity, final String country, final String clientMail, final String tel, final String fax, final String remarks, final String ipAddress, final String reason) throws Exception {
		// The product licenses, bundle links and support licenses are all produced inside one
		// TransactionContext.execute call. The catch logs and rethrows so the failure still
		// reaches the transaction.
		return TransactionContext.execute(new ITransactionExecutable<List<ParentChildrenLicense>>() {
			public List<ParentChildrenLicense> execute(Connection connection) throws Exception {
				try {
					LOGGER.info(String.format("Generating %d evaluation license(s) with support.", nrOfLicenses));
					// Product licenses are generated first because support is attached to them.
					// createSupport rejects a license that already has a support license.
					List<ParentChildrenLicense> parentChildrenLicenses = generateEvaluationLicense(bundleLicenses, productId, nrOfLicenses, commaSeparatedReceiverAddresses, propertiesToUpdate, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, ipAddress);
					for (ParentChildrenLicense parentChildrenLicense : parentChildrenLicenses) {
						generateAndSendSupportForEvaluationLicense(parentChildrenLicense, commaSeparatedReceiverAddresses, company, reason);
					}
					return parentChildrenLicenses;
				} catch (Exception e) {
					LOGGER.error(String.format("Exception while generating %d evaluation license(s) with support.", nrOfLicenses), e);
					throw e;
				}
			}

		});
	}

	/**
	 * Generates the requested number of product licenses.
	 * If we have a suite, the children licenses are also generated (if needed)
	 *
	 * @param bundleLicenses   the corresponding bundle licenses for every single line to be generated.
	 * @param productId        the ID of the product to create the licenses for.
	 * @param nrOfLicenses     the number of licenses to be created.
	 * @param commaSeparatedReceiverAddresses   to whom we will send
	 *        the licenses.
	 * @param propertiesToUpdate has only key and value
	 * @param lastName 		   the end-customer client's last name
	 * @param firstName		   the end-customer client's first name
	 * @param company          the end-customer client's company name
	 * @param address 		   the end-customer client's address
	 * @param zipCity		   the end-customer client's ZIP and city
	 * @param country		   the end-customer client's country
	 * @param email 		   the end-customer client's email
	 * @param tel			   the end-customer client's phone
	 * @param fax			   the end-customer client's fax
	 * @param remarks		   the end-customer client's remarks
	 * @return list of licenses(products+children)
	 * @throws Exception
	 */
	static List<ParentChildrenLicense> generateEvaluationLicense(List<BundleLicense> bundleLicenses, long productId, int nrOfLicenses, String commaSeparatedReceiverAddresses, Map<String, String> propertiesToUpdate, String lastName, String firstName, String company, String address, String zipCity, String country, String email, String tel, String fax, String remarks, String ipAddress) throws Exception {

		// Bundle licenses are optional. When given, there must be exactly one per line, because
		// bundle license i is paired with line i below.
		assert bundleLicenses != null : "Unspecified bundle licenses.";
		// Example: nrOfLicenses 3 accepts 0 or 3 bundle licenses; 2 fails the assertion when
		// assertions are enabled.
		assert bundleLicenses.size() == 0 || bundleLicenses.size() == nrOfLicenses : "Wrong number of bundle licenses";
		Product product = null;
		try {
			product = DataService.loadProduct(productId);
			LOGGER.info(String.format("Generating %d evaluation license(s) for product '%s'.", nrOfLicenses, product));

			// Here the admin values are applied before the product-specific properties.
			// createAllLicensesAndOverwriteProperties uses the opposite order.
			ProductLicense[] parentLicenses = createLicenses(product, nrOfLicenses, EVALUATION, lastName, firstName, company, address, zipCity, country, email, tel, fax, remarks, ipAddress);
			for (ProductLicense parentLicense : parentLicenses) {
				overwritePropertiesLicenseWithNewAdminValues(propertiesToUpdate, parentLicense);
				loadProductSpecificProperties(parentLicense);
			}
			List<ProductLicense[]> childrenLicenses = new ArrayList<ProductLicense[]>();
			// Each child product gets nrOfLicenses licenses as well. Every child array therefore
			// matches the parent array in length, which createParentChildrenLicenses relies on.
			for (Product child : product.getChildren()) {
				ProductLicense[] childLicenses = createLicenses(child, nrOfLicenses, EVALUATION, lastName, firstName, company, address, zipCity, country, email, tel, fax, remarks, ipAddress);
				for (ProductLicense childLicense : childLicenses) {
					overwritePropertiesLicenseWithNewAdminValues(propertiesToUpdate, childLicense);
					loadProductSpecificProperties(childLicense);
				}
				childrenLicenses.add(childLicenses);
			}

			List<ParentChildrenLicense> parentChildrenLicenses = createParentChildrenLicenses(parentLicenses, childrenLicenses);
			// Links bundle license i to the licenses of line i and stores it; with an empty bundle
			// list nothing is linked.
			for (int i = 0; i < bundleLicenses.size(); i++) {
				BundleLicense bundleLicense = bundleLicenses.get(i);
				bundleLicense.setProductLicenses(parentChildrenLicenses.get(i).getLicenses());
				DataService.storeBundleLicense(bundleLicense);
			}
			// Mails go out only after all licenses and bundle links are stored, one mail per line.
			sendProductLicenseMails(commaSeparatedReceiverAddresses, parentChildrenLicenses);
			return parentChildrenLicenses;
		} catch (Exception e) {
			LOGGER.error(String.format("Problem while generating %d evaluation license(s) for product '%s'.", nrOfLicenses, product), e);
			throw e;
		}
	}

	private static List<ParentChildrenLicense> sendProductLicenseMails(String commaSeparatedReceiverAddresses, List<ParentChildrenLicense> parentChildrenLicenses) throws Exception {
		for (ParentChildrenLicense parentChildrenLicense : parentChildrenLicenses) {
			MailHandler.sendProductLicenseMail(commaSeparatedReceiverAddresses, parentChildrenLicense);
		}
		return parentChildrenLicenses;
	}

	private static List<ParentChildrenLicense> createParentChildrenLicenses(ProductLicense[] parentLicenses, List<ProductLicense[]> childrenLicenses) {
		assert parentLicenses != null : "Unspecified parent licenses.";
		assert childrenLicenses != null : "Unspecified children licenses.";
		List<ParentChildrenLicense> parentChildrenLicenses = new ArrayList<ParentChildrenLicense>();
		// Line count comes from the parent array, or from the first child array when there is no
		// parent product (a commercial order of child products only). The parent slot of each line
		// is then null. Every child array must be at least this long.
		int nrOfLicenses = parentLicenses.length == 0 ? childrenLicenses.get(0).length : parentLicenses.length;
		for (int i = 0; i < nrOfLicenses; i++) {
			parentChildrenLicenses.add(new ParentChildrenLicense(parentLicenses.length == 0 ? null : parentLicenses[i], getChildrenLicense(childrenLicenses, i)));
		}
		return parentChildrenLicenses;
	}

	// groups the licenses of child products under the license of their parent product
	private static List<ParentChildrenLicense> toParentChildrenLicenses(List<ProductLicense> productLicenses) {
		assert productLicenses != null : "Unspecified product licenses";
		// Products are map keys, so only one license per product is kept; a later license for the
		// same product replaces an earlier one.
		Map<Product, ProductLicense> productLicenseByProduct = new HashMap<Product, ProductLicense>();
		Set<Product> parents = new HashSet<Product>();
		for (ProductLicense productLicense : productLicenses) {
			Product product = productLicense.getProduct();
			productLicenseByProduct.put(product, productLicense);
			if (product.getChildren().size() > 0) {
				parents.add(product);
			}
		}

		Map<ProductLicense, List<ProductLicense>> childrenByParent = new HashMap<ProductLicense, List<ProductLicense>>();
		for (Product parent : parents) {
			List<ProductLicense> children = new ArrayList<ProductLicense>();
			for (Product child : parent.getChildren()) {
				// Removing a child's license here attaches it to at most one parent. It also keeps
				// that license out of the standalone lines added below.
				ProductLicense childProductLicense = productLicenseByProduct.remove(child);
				if (childProductLicense != null) {
					children.add(childProductLicense);
				}
			}
			childrenByParent.put(productLicenseByProduct.remove(parent), children);
		}
		// What is left in the map are licenses not claimed as a child or parent; each becomes a
		// line with no children.
		for (ProductLicense productLicense : productLicenseByProduct.values()) {
			childrenByParent.put(productLicense, Collections.<ProductLicense>emptyList());
		}

		// Line order follows HashMap iteration, not the order of the input list.
		List<ParentChildrenLicense> list = new ArrayList<ParentChildrenLicense>();
		for (Map.Entry<ProductLicense, List<ProductLicense>> entry : childrenByParent.entrySet()) {
			list.add(new ParentChildrenLicense(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	/**
	 * Lets checked exceptions from the transaction pass through without a throws clause.
	 */
	@SneakyThrows
	public static ProductLicense[] generateSubsidiaryLicense(final Product product, final int nrOfLicenses, final String commaSeparatedReceiverAddresses, final Map<String, String> propertiesToUpdate, final String lastName, final String firstName, final String company, final String address, final String zipCity, final String country, final String clientMail, final String tel, final String fax, final String remarks, final String lastName2, final String firstName2, final String company2, final String address2, final String zipCity2, final String country2, final String email2, final String tel2, final String fax2, final String remarks2, final String ipAddress) {
		return TransactionContext.execute(new ITransactionExecutable<ProductLicense[]>() {
			public ProductLicense[] execute(Connection connection) throws Exception {
				try {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Generating %d 'SUBSIDIARY' license(s).", nrOfLicenses));
					}
					// The licenses are created without a product; product is used only for the
					// mails.
					ProductLicense[] productLicenses = createAllLicensesAndOverwriteProperties(nrOfLicenses, propertiesToUpdate, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, lastName2, firstName2, company2, address2, zipCity2, country2, email2, tel2, fax2, remarks2, ipAddress);
					for (ProductLicense productLicense : productLicenses) {
						// Each license is marked commercial before its mail is sent.
						productLicense.setEvaluation(COMMERCIAL);
						MailHandler.sendProductLicenseMail(commaSeparatedReceiverAddresses, productLicense, product);
					}
					return productLicenses;
				} catch (Exception e) {
					LOGGER.error(String.format("Exception while generating %d 'SUBSIDIARY' license(s).", nrOfLicenses), e);
					throw e;
				}
			}
		});
	}

	public static List<ParentChildrenLicense> generateCommercialLicense(final List<BundleLicense> bundleLicenses, final Product[] products, final int nrOfLicenses, final String commaSeparatedReceiverAddresses, final Map<String, String> propertiesToUpdate, final int supportLicenseCount, final String lastName, final String firstName, final String company, final String address, final String zipCity, final String country, final String clientMail, final String tel, final String fax, final String remarks, final String lastName2, final String firstName2, final String company2, final String address2, final String zipCity2, final String country2, final String email2, final String tel2, final String fax2, final String remarks2, final String ipAddress) throws Exception {
		assert bundleLicenses != null : "Unspecified bundle licenses.";
		assert bundleLicenses.size() == 0 || bundleLicenses.size() == nrOfLicenses : "Wrong number of bundle licenses";

		return TransactionContext.execute(new ITransactionExecutable<List<ParentChildrenLicense>>() {
			public List<ParentChildrenLicense> execute(Connection connection) throws Exception {
				try {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Generating %d commercial license(s) for following products '%s'.", nrOfLicenses, Arrays.toString(products)));
					}

					// Products with children are treated as the parent; if several have children,
					// the last one in the array wins. All products without children become child
					// licenses.
					Product parentProduct = null;
					List<Product> childProducts = new ArrayList<Product>();
					for (int i = 0; i < products.length; i++) {
						Product product = products[i];
						if (product.getChildren().size() > 0) {
							parentProduct = product;
						} else {
							childProducts.add(product);
						}
					}
					// The empty array means "no parent" to createParentChildrenLicenses, which
					// then takes the line count from the child arrays.
					ProductLicense[] parentLicenses = ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY;
					if (parentProduct != null) {
						parentLicenses = createAllLicensesAndOverwriteProperties(parentProduct, nrOfLicenses, propertiesToUpdate, COMMERCIAL, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, lastName2, firstName2, company2, address2, zipCity2, country2, email2, tel2, fax2, remarks2, ipAddress);
					}
					List<ProductLicense[]> childrenLicenses = new ArrayList<ProductLicense[]>();
					for (Product childProduct : childProducts) {
						ProductLicense[] productLicenses = createAllLicensesAndOverwriteProperties(childProduct, nrOfLicenses, propertiesToUpdate, COMMERCIAL, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, lastName2, firstName2, company2, address2, zipCity2, country2, email2, tel2, fax2, remarks2, ipAddress);
						childrenLicenses.add(productLicenses);
					}

					List<ParentChildrenLicense> parentChildrenLicenses = createParentChildrenLicenses(parentLicenses, childrenLicenses);
					for (int i = 0; i < bundleLicenses.size(); i++) {
						BundleLicense bundleLicense = bundleLicenses.get(i);
						bundleLicense.setProductLicenses(parentChildrenLicenses.get(i).getLicenses());
						DataService.storeBundleLicense(bundleLicense);
					}
					sendProductLicenseMails(commaSeparatedReceiverAddresses, parentChildrenLicenses);

					// Support is generated only for the first supportLicenseCount lines, capped at
					// the number of lines; zero or a negative count generates none.
					for (int i = 0; i < supportLicenseCount && i < parentChildrenLicenses.size(); i++) {
						generateAndSendCommercialSupport(parentChildrenLicenses.get(i), clientMail, commaSeparatedReceiverAddresses);
					}
					return parentChildrenLicenses;
				} catch (Exception e) {
					LOGGER.error(String.format("Exception while generating %d commercial license(s) for following products '%s'.", nrOfLicenses, Arrays.toString(products)), e);
					throw e;
				}
			}
		});
	}

	/**
	 * Every bundle license gets a fresh unique id. Count and bundle are checked only by
	 * assertions; with assertions disabled a count of zero or less yields an empty list.
	 */
	public static List<BundleLicense> generateBundleLicenses(int count, Bundle bundle) {
		assert count > 0 : "Positive number expected";
		assert bundle != null : "Unspecified bundle";
		List<BundleLicense> list = new ArrayList<BundleLicense>(count);
		for (int i = 0; i < count; i++) {
			list.add(new BundleLicense(DataService.createUniqueId(), bundle));
		}
		return list;
	}

	private static ProductLicense[] createAllLicensesAndOverwriteProperties(int nrOfLicenses, Map<String, String> propertiesToUpdate, String lastName, String firstName, String company, String address, String zipCity, String country, String clientMail, String tel, String fax, String remarks, String lastName2, String firstName2, String company2, String address2, String zipCity2, String country2, String email2, String tel2, String fax2, String remarks2, String ipAddress) throws Exception {
		ProductLicense[] productLicenses = createLicenses(nrOfLicenses, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, lastName2, firstName2, company2, address2, zipCity2, country2, email2, tel2, fax2, remarks2, ipAddress);
		for (ProductLicense productLicense : productLicenses) {
			overwritePropertiesLicenseWithNewAdminValues(propertiesToUpdate, productLicense);
		}
		return productLicenses;
	}

	/**
	 * Product-specific properties are loaded first so the admin values are applied last.
	 */
	private static ProductLicense[] createAllLicensesAndOverwriteProperties(Product product, int nrOfLicenses, Map<String, String> propertiesToUpdate, boolean evaluation, String lastName, String firstName, String company, String address, String zipCity, String country, String clientMail, String tel, String fax, String remarks, String lastName2, String firstName2, String company2, String address2, String zipCity2, String country2, String email2, String tel2, String fax2, String remarks2, String ipAddress) throws Exception {
		ProductLicense[] productLicenses = createLicenses(product, nrOfLicenses, evaluation, lastName, firstName, company, address, zipCity, country, clientMail, tel, fax, remarks, lastName2, firstName2, company2, address2, zipCity2, country2, email2, tel2, fax2, remarks2, ipAddress);
		for (ProductLicense productLicense : productLicenses) {
			loadProductSpecificProperties(productLicense);
			overwritePropertiesLicenseWithNewAdminValues(propertiesToUpdate, productLicense);
		}
		return productLicenses;
	}

	/**
	 * Tries to register the user with the mailing list of the premium support of the product's family.
	 *
	 * @param productId   the product we want to register the user for
	 * @param clientMail the user email address
	 * @throws Exception if something goes wrong.
	 */
	public static void registerUserFromGeneratingLicense(long productId, String clientMail) throws Exception {
		Product product = DataService.loadProduct(productId);
		// Registration uses the premium support of the product's family. Failures inside the
		// registration are logged, not thrown.
		Support support = DataService.loadSupport(product.getProductFamily(), PREMIUM_SUPPORT_TYPE);

		registerFirstUserInSupportMailingList(support, clientMail);
	}

	private static void generateAndSendSupportForEvaluationLicense(ParentChildrenLicense parentChildrenLicense, String commaSeparatedReceiverAddresses, String company, String reason) throws Exception {
		assert parentChildrenLicense != null : "Unspecified parent children license";
		// Every license is checked before any support is created, so with assertions enabled a
		// non-evaluation license stops the line before anything is stored.
		for (ProductLicense productLicense : parentChildrenLicense.getLicenses()) {
			assert productLicense.isEvaluation() : String.format("Product license '%s' is not an evaluation license.", productLicense);
		}
		for (ProductLicense productLicense : parentChildrenLicense.getLicenses()) {
			Support support = createSupport(productLicense);
			// The allowed address list is computed from the license client's own email, not from
			// the receiver list.
			generateSupportForProductLicense(productLicense, productLicense.getClient().getEmail(), support, EVALUATION);
		}

		MailHandler.sendSupportLicenseMail(commaSeparatedReceiverAddresses,   parentChildrenLicense);
		MailHandler.sendEvaluationSupportLicenseRequestMail(commaSeparatedReceiverAddresses, parentChildrenLicense, company, reason);
	}

	/**
	 * One support license per product license. This throws when the product has no evaluation
	 * offer combination, or when the license already carries a support license.
	 */
	private static Support createSupport(ProductLicense productLicense) throws Exception {
		assert productLicense != null : "Unspecified product license";
		Product product = productLicense.getProduct();
		assert product != null : "Unspecified product";

		Support support = ShoppingCartDataService.getSupportFromEvaluationOfferCombination(product);
		if ((support == null)) {
			throw new Exception("No support available for requested license.");
		} else if ((productLicense.getSupportLicense() != null)) {
			throw new Exception("Support has already been requested for this license.");
		}
		return support;
	}

	/**
	 * From the shopping cart, try to register the user with the support mailing list if there is an applicable offer combination.
	 *
	 * @param productLicense the evaluation license to register user from.
	 * @throws Exception if something goes wrong.
	 */
	public static void registerUserFromEvaluationSupport(ProductLicense productLicense) throws Exception {
		assert productLicense != null : "Unspecified product license";
		Product product = productLicense.getProduct();
		assert product != null : "Unspecified product";
		String clientMail = productLicense.getClient().getEmail();

		// Only evaluation licenses are registered; for a commercial license, or a product without
		// an evaluation offer combination, nothing happens.
		if (productLicense.isEvaluation()) {
			Support support = ShoppingCartDataService.getSupportFromEvaluationOfferCombination(product);
			if (support != null) {
				registerFirstUserInSupportMailingList(support, clientMail);
			}
		}
	}

	/**
	 * Any failure while extracting the number or loading the license becomes the same "No license
	 * found" exception. The original cause is not kept.
	 */
	public static ProductLicense loadLicenseByExtendedNumber(String extendedLicenseNumber) throws Exception {
		ProductLicense productLicense = null;
		try {
			productLicense = DataService.loadLicense(Conversion.extractLicenseNumber(extendedLicenseNumber));
		} catch (Exception e) {
			throw new Exception("No license found for license number '" + extendedLicenseNumber + "'.");
		}
		return productLicense;
	}

	/**
	 * Generate a support license for this product.
	 * The method is generic and can generate both commercial and evaluation support licenses.
	 *
	 * @param productLicense the product license to generate the support license for.
	 * @param clientEmail the client to which we will send this license
	 * @param support      the support to create the support license for.
	 * @param isEvaluation <code>true</code> -> generate evaluation support license
	 * @throws Exception if something goes wrong.
	 */
	private static void generateSupportForProductLicense(ProductLicense productLicense, String clientEmail, Support support, boolean isEvaluation) throws Exception {
		// Evaluation support uses the evaluation validity period; commercial support uses the
		// initial one.
		int validityPeriod = isEvaluation ? support.getEvaluationValidityPeriod() : support.getInitialValidityPeriod();

		String[] allowedAddressList = DataService.computeAllowedAddressList(clientEmail, isEvaluation);

        // Support starts now. The support license is stored before the product license that refers
        // to it.
        SupportLicense supportLicense = new SupportLicense(DataService.createUniqueSupportLicenseNumber(), Calendar.getInstance().getTime(), validityPeriod, isEvaluation, null, support, allowedAddressList);
		productLicense.setSupportLicense(supportLicense);
		DefaultSupportDataService.storeSupportLicense(supportLicense);
		DataService.storeLicense(productLicense);
	}

	private static void generateAndSendCommercialSupport(ParentChildrenLicense parentChildrenLicense, String clientMail, String commaSeparatedReceiverAddresses) throws Exception {
		assert parentChildrenLicense != null : "Unspecified parent children license.";
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Generating and sending commercial support license to '%s' for products '%s'.", clientMail, Arrays.toString(parentChildrenLicense.getProductNames())));
		}
		for (ProductLicense productLicense : parentChildrenLicense.getLicenses()) {
			assert !productLicense.isEvaluation() : String.format("Product license '%s' is not a commercial license.", productLicense);
			// Support is loaded per license by product family, so a parent and its children each
			// get the premium support of their own family.
			Support support = DataService.loadSupport(productLicense.getProduct().getProductFamily(), PREMIUM_SUPPORT_TYPE);
			generateSupportForProductLicense(productLicense, clientMail, support, COMMERCIAL);
		}
		MailHandler.sendSupportLicenseMail(commaSeparatedReceiverAddresses, parentChildrenLicense);
	}

	/**
	 * Registers only users not yet registered, and only when the list allows auto-registration.
	 * The generated password reaches the user only through the notification; with no notification
	 * it is not sent. All exceptions are logged and swallowed so license generation is never
	 * stopped by it.
	 */
	private static void registerFirstUserInSupportMailingList(Support support, String clientMail) {
		LOGGER.info(String.format("Checking registration of user '%s' with '%s'.", clientMail, support.getMailingListAddress()));
		SupportManager supportManager = (SupportManager) SupportManager.getInstance();
		try {
			ISupportStrategy strategy = supportManager.getStrategy(support.getMailingListAddress());
			if (!strategy.isUserRegistered(clientMail) && strategy.isAutoRegistrationEnabled()) {
				LOGGER.info("Registered user '" + clientMail + "' with mailing list '" + support.getMailingListAddress() + "'");
				String password = PasswordGenerator.newPassword(BaseConfig.getPasswordLength());
				strategy.registerUser(clientMail, password);
				LOGGER.info("Registered");
				NotificationContext notificationContext = NotificationContext.createDefaultContext(support, clientMail);
				notificationContext.setParameter(NotificationContext.USER_PASSWORD, password);
				Notification notification = strategy.getNotification(NotificationType.USER_REGISTERED_WHEN_GENERATING_SUPPORT_LICENSE, notificationContext);
				if (notification != null) {
					supportManager.getNotificationDeliveryService().deliverNotification(notification);
				}
			}
		} catch (Exception e) {
			LOGGER.error(String.format("Problem registering '%s' in '%s'.", clientMail, support.getMailingListAddress()), e);
		}
	}
	
	// try to upgrade as administrator
	public static String generateUpgradeLicenseWithAdminPriority( final String extendedLicenseNumber, final String commaSeparatedReceiverAddresses) throws Exception {
		return generateUpgradeLicense(extendedLicenseNumber, commaSeparatedReceiverAddresses, true);
	}

	static String generateUpgradeLicense(String extendedLicenseNumber) throws Exception {
		return generateUpgradeLicense(extendedLicenseNumber, null, false);
	}
	
	// calledFromAdminTool is passed on to the upgrade checks
	private static String generateUpgradeLicense(final String extendedLicenseNumber, String commaSeparatedReceiverAddresses, final boolean calledFromAdminTool) throws Exception {
		try {
			LOGGER.info("Generating upgrade license for license " + extendedLicenseNumber + " ...");
			final ProductLicense productLicense = loadLicenseByExtendedNumber(extendedLicenseNumber);
			// Follows the upgrade chain to its last product. Null means there is no upgrade.
			Product upgradeProduct = getUpgradeProduct(productLicense.getProduct());
			if (upgradeProduct == null || !upgradeProduct.isOrdable()) {
				throw new Exception("No upgrade product available for product '" + productLicense.getProduct().getName() + "'");
			}
			
			// The check throws for several different causes, so the message gets a common header.
			try{
				LicenseGenerationChecks.checkUpdateIsAllowed(productLicense, upgradeProduct, calledFromAdminTool);
			}catch(Exception updateNotAllowedException){
				// we add a header here cause the update not allowed exception messages are from different causes
				throw new Exception("Upgrade is not possible with the provided license.\n"+updateNotAllowedException.getMessage());
			}
			
				
			// The new license keeps the client, second contact and evaluation flag of the old one,
			// and shares its support license.
			final ProductLicense upgradeProductLicense = LicenseFactory.createLicense(productLicense.getClient(), productLicense.getSecondContact(), upgradeProduct, productLicense.isEvaluation());
			productLicense.setUpgradeLicense(upgradeProductLicense);
			upgradeProductLicense.setSupportLicense(productLicense.getSupportLicense());
			// this method will copy overwritten properties from module properties of old license into new license
			copyOverwrittenPropertiesFromOldLicense(upgradeProductLicense, productLicense);
			// The new license and the old license with its upgrade link are stored together in one
			// transaction.
			TransactionContext.execute(new ITransactionExecutable<Object>() {
				public Object execute(Connection connection) throws Exception {
					DataService.storeLicense(upgradeProductLicense);
					DataService.storeLicense(productLicense);
					return null;
				}
			});
			LOGGER.info("Upgrade license created : " + upgradeProductLicense.getExtendedNumber());
			
			// if no receiver address is specified for the upgrade license mail
			// we send it to the client of the old license
			if (commaSeparatedReceiverAddresses == null) {
				commaSeparatedReceiverAddresses = productLicense.getClient().getEmail();
			}
			MailHandler.sendProductLicenseMail(commaSeparatedReceiverAddresses, upgradeProductLicense);
			return upgradeProductLicense.getExtendedNumber();
		} catch (Exception e) {
			LOGGER.error(String.format("Exception while generation upgrade license for license '%s'.", extendedLicenseNumber), e);
			throw e;
		}
	}

	public static void resendLicense(String extendedLicenseNumber, String commaSeparatedReceiverAddresses) throws Exception {
		try {
			LOGGER.info(String.format("Resending license '%s' to '%s'.", extendedLicenseNumber, commaSeparatedReceiverAddresses));
			ProductLicense productLicense = loadLicenseByExtendedNumber(extendedLicenseNumber);
			// if no specified email address to resend the license
			// we send it to the client of this license
			if (commaSeparatedReceiverAddresses == null) {
				commaSeparatedReceiverAddresses = productLicense.getClient().getEmail();
			}
			MailHandler.sendProductLicenseMail(commaSeparatedReceiverAddresses, productLicense);
		} catch (Exception e) {
			LOGGER.error(String.format("Exception while resending license '%s' to '%s'.", extendedLicenseNumber, commaSeparatedReceiverAddresses), e);
			throw e;
		}
	}

	/**
	 * Every line of the bundle is mailed to the client of the first license.
	 */
	public static void resendBundleLicense(long bundleLicenseId) throws Exception {
		BundleLicense bundleLicense = DataService.loadBundleLicenseWithProductLicenses(bundleLicenseId);
		List<ProductLicense> productLicenses = bundleLicense.getProductLicenses();
		assert productLicenses.size() > 0 : "Empty product licenses list.";
		String email = productLicenses.get(0).getClient().getEmail();
		// Regroups the flat list into parent/children lines, as they were when the bundle was
		// generated.
		List<ParentChildrenLicense> parentChildrenLicenses = toParentChildrenLicenses(productLicenses);
		for (ParentChildrenLicense parentChildrenLicense : parentChildrenLicenses) {
			MailHandler.sendProductLicenseMail(email, parentChildrenLicense);
		}
	}

	static void loadProductSpecificProperties(ProductLicense productLicense) {
		assert productLicense != null : "Unspecified product license";
		ProductPropertyHandlerRegistry.getInstance().addProperty(productLicense);
	}

	/**
	 * A null or empty map leaves the license untouched and does not store it. Otherwise every key
	 * is overwritten and the license is stored once.
	 */
	static void overwritePropertiesLicenseWithNewAdminValues(Map<String, String> propertiesToOverwrite, ProductLicense productLicense) throws Exception {
		if (propertiesToOverwrite == null || propertiesToOverwrite.isEmpty()) {
			return;
		}
		
		Iterator<String> iterKey = propertiesToOverwrite.keySet().iterator();
		while(iterKey.hasNext()) {
			String key = iterKey.next();
			productLicense.overwriteProperty(key, propertiesToOverwrite.get(key));
		}
		DataService.storeLicense(productLicense);
	}
	
	/**
	 * Properties are grouped by module type. Modules whose type has no entry are left as they are;
	 * a null or empty map skips the store.
	 */
	private static void overwriteInheritedPropertiesInDifferentModules(Map<String, Map<String, String>>  propertiesToUpdateOrganizedForModule, ProductLicense upgradeProductLicense) throws Exception {
		if (propertiesToUpdateOrganizedForModule == null || propertiesToUpdateOrganizedForModule.size() <= 0) {
			return;
		}
		Module[] licenseModules = upgradeProductLicense.getModules();
		for (int i = 0; i < licenseModules.length; i++) {
			Map<String, String> propertyForSingleModule = propertiesToUpdateOrganizedForModule.get(licenseModules[i].getType());
			if (propertyForSingleModule != null) {
				Iterator<String> iterKey = propertyForSingleModule.keySet().iterator();
				while(iterKey.hasNext()) {
					String propertyName = iterKey.next();
					String value = propertyForSingleModule.get(propertyName);
					licenseModules[i].addProperty(propertyName, value);
				}
				
			}
		}
		DataService.storeLicense(upgradeProductLicense);
		
	}
	
	// copy the properties from the customers old license to new license
	private static void copyOverwrittenPropertiesFromOldLicense(ProductLicense upgradeProductLicense,ProductLicense oldProductLicense) throws Exception {
		Map<String, Map<String, String>>  overwrittenPropertiesOrganizedForModule = oldProductLicense.getOverwrittenPropertiesToInheritFromSourceLicense();
		overwriteInheritedPropertiesInDifferentModules(overwrittenPropertiesOrganizedForModule, upgradeProductLicense);
		
	}

	static ProductLicense[] createLicenses(Product product, int nrOfLicenses, boolean evaluation, String lastName, String firstName, String company, String address, String zipCity, String country, String email, String tel, String fax, String remarks, String ipAddress) throws Exception {
		return createLicenses(product, nrOfLicenses, evaluation, lastName, firstName, company, address, zipCity, country, email, tel, fax, remarks, null, null, null, null, null, null, null, null, null, null, ipAddress);
	}

	/**
	 * Client 1 is required: a blank email makes readOrCreateClient throw. A second client is
	 * created or read only when email2 is not blank.
	 */
	private static ProductLicense[] createLicenses(final int nrOfLicenses, final String lastName, final String firstName, final String company, final String address, final String zipCity, final String country, final String email, final String tel, final String fax, final String remarks, final String lastName2, final String firstName2, final String company2, final String address2, final String zipCity2, final String country2, final String email2, final String tel2, final String fax2, final String remarks2, final String ipAddress) throws Exception {
		return TransactionContext.execute(new ITransactionExecutable<ProductLicense[]>() {
			public ProductLicense[] execute(Connection connection) throws Exception {
				Client client1 = readOrCreateClient(email, lastName, firstName, address, company, zipCity, country, tel, fax, remarks);
				Client client2 = null;
				if (!StringUtils.isBlank(email2)) {
					client2 = readOrCreateClient(email2, lastName2, firstName2, address2, company2, zipCity2, country2, tel2, fax2, remarks2);
				}

				List<ProductLicense> result = new ArrayList<ProductLicense>();
				for (int i = 0; i < nrOfLicenses; i++) {
					ProductLicense productLicense = LicenseFactory.createLicense(client1, client2, 1000L);
					// Each license is stored before its generation log, which refers to it. A log
					// entry is written only when ipAddress is not null.
					DataService.storeLicense(productLicense);

					if (ipAddress != null) {
						LicenseGenerationLog licenseGenerationLog = new LicenseGenerationLog(DataService.createUniqueId(), client1, productLicense, ipAddress, new Date());
						DataService.storeLicenseGenerationLog(licenseGenerationLog);
					}
					result.add(productLicense);

					LOGGER.info(String.format("New 'SUBSIDIARY' license with number '%s' generated.", productLicense.getNumber()));
				}
				return result.toArray(ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY);
			}
		});
	}

	/**
	 * Same as the product-less variant, but each license is created for the given product with the
	 * given evaluation flag.
	 */
	private static ProductLicense[] createLicenses(final Product product, final int nrOfLicenses, final boolean evaluation, final String lastName, final String firstName, final String company, final String address, final String zipCity, final String country, final String email, final String tel, final String fax, final String remarks, final String lastName2, final String firstName2, final String company2, final String address2, final String zipCity2, final String country2, final String email2, final String tel2, final String fax2, final String remarks2, final String ipAddress) throws Exception {
		return TransactionContext.execute(new ITransactionExecutable<ProductLicense[]>() {
			public ProductLicense[] execute(Connection connection) throws Exception {
				Client client1 = readOrCreateClient(email, lastName, firstName, address, company, zipCity, country, tel, fax, remarks);
				Client client2 = null;
				if (!StringUtils.isBlank(email2)) {
					client2 = readOrCreateClient(email2, lastName2, firstName2, address2, company2, zipCity2, country2, tel2, fax2, remarks2);
				}

				List<ProductLicense> result = new ArrayList<ProductLicense>();
				for (int i = 0; i < nrOfLicenses; i++) {
					ProductLicense productLicense = LicenseFactory.createLicense(client1, client2, product, evaluation);
					DataService.storeLicense(productLicense);

					if (ipAddress != null) {
						LicenseGenerationLog licenseGenerationLog = new LicenseGenerationLog(DataService.createUniqueId(), client1, productLicense, ipAddress, new Date());
						DataService.storeLicenseGenerationLog(licenseGenerationLog);
					}
					result.add(productLicense);
					LOGGER.info(String.format("New license with number '%s' for product '%s' generated.", productLicense.getNumber(), product.getName()));
				}
				return result.toArray(ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY);
			}
		});
	}

	/**
	 * Unlike readOrCreateClient, this fails when a client with this email already exists.
	 */
	public static long createNewClient(String email, String lastName, String firstName, String address, String company, String zipCity, String country, String tel, String fax, String remarks) throws Exception {
		Client client = DataService.loadClient(email);
		if (client != null) {
			throw new Exception(String.format("Client with email '%s' already exists.", email));
		}
		
		client = newClient(email, lastName, firstName);
		storeClient(client, address, company, zipCity, country, tel, fax, remarks);
		return client.getId();
	}

	/**
	 * Fills and stores client entity to the database.
	 *
	 * @param client  low-level client object
	 * @param address the end-customer client's address
	 * @param company the end-customer client's company name
	 * @param zipCity the end-customer client's ZIP and city
	 * @param country the end-customer client's country
	 * @param tel     the end-customer client's phone
	 * @param fax     the end-customer client's fax
	 * @param remarks the end-customer client's remarks
	 *
	 * @throws Exception from the DB layer
	 */
	public static void storeClient(Client client, String address, String company, String zipCity, String country, String tel, String fax, String remarks) throws Exception {
		fillClientObjectFields(client, address, company, zipCity, country, tel, fax, remarks);
		DataService.storeClient(client);
	}

	/**
	 * This will fill all passed parameters into the given low-level Client object.
	 *
	 * @param client  the client object to update
	 * @param address the end-customer client's address
	 * @param company the end-customer client's company name
	 * @param zipCity the end-customer client's ZIP and city
	 * @param country the end-customer client's country
	 * @param tel     the end-customer client's phone
	 * @param fax     the end-customer client's fax
	 * @param remarks the end-customer client's remarks
	 *
	 */
	private static void fillClientObjectFields(Client client, String address, String company, String zipCity, String country, String tel, String fax, String remarks) {
		client.setAddress(address);
		client.setCompany(company);
		client.setZipCity(zipCity);
		client.setCountry(country);
		client.setTel(tel);
		client.setFax(fax);
		client.setRemarks(remarks);
	}

	/**
	 * Objects for the same associated client with the given email address are read from the DB.
	 * Only in case such an object not yet exists, a new client object is created.
	 *
	 * @param email      the end-customer client's email
	 * @param lastName   the end-customer client's last name
	 * @param firstName  the end-customer client's first name
	 * @param address    the end-customer client's address
	 * @param company    the end-customer client's company name
	 * @param zipCity    the end-customer client's ZIP and city
	 * @param country    the end-customer client's country
	 * @param tel        the end-customer client's phone
	 * @param fax        the end-customer client's fax
	 * @param remarks    the end-customer client's remarks
	 *
	 * @return the client entity that either already existed or newly created
	 *
	 * @throws Exception from the DB layer
	 */
	public static Client readOrCreateClient(String email, String lastName, String firstName, String address, String company, String zipCity, String country, String tel, String fax, String remarks) throws Exception {
		if (StringUtils.isBlank(email)) {
			throw new IllegalArgumentException("Unspecified email address.");
		}
		// An existing client keeps its names. Its address fields are overwritten by the given
		// values, including null ones.
		Client client = DataService.loadClient(email);
		if (client == null) {
			client = newClient(email, lastName, firstName);
		}
		storeClient(client, address, company, zipCity, country, tel, fax, remarks);
		return client;
	}

	/**
	 * This will create a new low-level Client object.
	 *
	 * @param email     the end-customer client's email
	 * @param lastName  the end-customer client's last name
	 * @param firstName the end-customer client's first name
	 *
	 * @return a client object, which is neither stored to DB nor filled in its further attributes
	 */
	private static Client newClient(String email, String lastName, String firstName) {
		// Email, last name and first name must all be non-blank; a blank one throws
		// IllegalArgumentException.
		if (StringUtils.isBlank(email)) {
			throw new IllegalArgumentException("Unspecified email address.");
		}
		if (StringUtils.isBlank(lastName)) {
			throw new IllegalArgumentException("Unspecified last name.");
		}
		if (StringUtils.isBlank(firstName)) {
			throw new IllegalArgumentException("Unspecified first name.");
		}
		return new Client(DataService.createUniqueId(), lastName, firstName, email);
	}

	/**
	 * Expired only strictly after the expiration instant. Example: shipped on the 1st at 10:00
	 * with period 30 expires on the 31st at 10:00.
	 */
	public static boolean isPeriodExpired(Date dateShipped, int validityPeriod) {
		Calendar expiration = getExpirationDate(dateShipped, validityPeriod);
		Calendar now = GregorianCalendar.getInstance();
		return now.after(expiration);
	}

	/**
	 * Adds validityPeriod calendar days in the default time zone, keeping the time of day; a
	 * negative period moves the date back.
	 */
	public static Calendar getExpirationDate(Date dateShipped, int validityPeriod) {
		Calendar expiration = GregorianCalendar.getInstance();
		expiration.setTime(dateShipped);
		expiration.add(Calendar.DATE, validityPeriod);
		return expiration;
	}

	/**
	 * Example: A upgrades to B, B upgrades to C; for A or B the result is C. For C the result is
	 * null.
	 */
	static Product getUpgradeProduct(Product product) {
		Product upgradeProduct = product;
		while (upgradeProduct.getUpgradeProduct() != null) {
			upgradeProduct = upgradeProduct.getUpgradeProduct();
		}
		return upgradeProduct.equals(product) ? null : upgradeProduct;
	}

	public static ProductLicense generateLicense(String productName, String productVersion, Client client, String ipAddress, boolean evaluation) throws Exception {
		assert client != null : "Client can not be blank.";
		assert !StringUtils.isBlank(productName) : "Product name can not be blank.";
		Product product;

		// Without a version the orderable product of that name is used; with a version that exact
		// product is loaded.
		if (productVersion == null) {
			product = DataService.loadOrdableProduct(productName);
		} else {
			product = DataService.loadProduct(productName, productVersion);
		}
		if (product == null) throw new Exception(String.format("No product found for given name '%s'.", productName));
		// No second contact is set for licenses generated here.
		ProductLicense productLicense = LicenseFactory.createLicense(client, null, product, evaluation);
		DataService.storeLicense(productLicense);
		if (ipAddress != null) {
			LicenseGenerationLog licenseGenerationLog = new LicenseGenerationLog(DataService.createUniqueId(), client, productLicense, ipAddress, new Date());
			DataService.storeLicenseGenerationLog(licenseGenerationLog);
		}
		LOGGER.info(String.format("New %s license with number '%s' for product '%s' generated.", evaluation ? "evaluation" : "commercial", productLicense.getNumber(), product.getName()));
		return productLicense;
	}
	
	
}
