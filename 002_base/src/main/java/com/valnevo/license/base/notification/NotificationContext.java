/*
 * Collects named string parameters describing a mail's situation, keyed by the dotted constants
 * below, so that a notification can be built from them. Each createDefaultContext overload starts
 * with an empty context and fills the keys its source offers: a support with a received message, a
 * product license, a support license with its product license, or a parent-children license with
 * or without a serialized license. Every overload sets the sales and admin addresses from
 * BaseConfig. List values are joined with ITEM_SEPARATOR, enumerations get one labelled line per
 * license, and module properties are copied in under the product.license. prefix.
 */
package com.valnevo.license.base.notification;

import com.valnevo.license.base.data.ExtendedNumberGenerator;
import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.generation.ParentChildrenLicense;
import com.valnevo.license.base.support.SupportMessage;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.shared.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keys that the chosen factory does not set are simply absent, so getParameterValue returns null
 * for them.
 */
public class NotificationContext {

	// GENERAL

	/** The mailing list name, i.e. the part of the mailing list address before '@' */
	static final String MAILING_LIST_NAME = "mailing.list.name";

	/** Mailing list address */
	public static final String MAILING_LIST_ADDRESS = "mailing.list.address";

	/** Mailing list archive URL */
	static final String MAILING_LIST_ARCHIVE_URL = "mailing.list.archive.url";

	/** Mailing list info URL */
	static final String MAILING_LIST_INFO_URL = "mailing.list.info.url";

	/** The name of the support */
	static final String SUPPORT_NAME = "support.name";

	/** A short type for this support */
	static final String SUPPORT_TYPE = "support.type";

	/** The product name */
	static final String PRODUCT_NAME = "product.name";

	/** The comma separated receiver addresses of the notification */
	public static final String USER_ADDRESS = "user.address";

	/** The generated password */
	public static final String USER_PASSWORD = "user.password";

	/** The company of the user */
	public static final String USER_COMPANY = "user.company";

	/** The reason for generating the license */
	public static final String USER_REASON = "user.reason";

	/** Subject of the mail */
	static final String MAIL_SUBJECT = "mail.subject";

	/** Date the mail was received */
	static final String MAIL_DATE = "mail.date";

	/** Address for commercial requests */
	static final String SALES_ADDRESS = "sales.address";

	/** Address for administrative requests */
	static final String ADMIN_ADDRESS = "admin.address";

	/** The extended number for the product license */
	static final String PRODUCT_LICENSE_EXTENDED_NUMBER = "product.license.extended.number";

	/** The extended number list for the product licenses */
	static final String PRODUCT_LICENSE_EXTENDED_NUMBER_LIST = "product.license.extended.number.list";

	/** The email address of the product license's client */
	static final String PRODUCT_LICENSE_USER_ADDRESS = "product.license.user.address";

	/** The serialized product license */
	static final String PRODUCT_LICENSE_SERIALIZED = "product.license.serialized";

	/** The extended number for the support license */
	static final String SUPPORT_LICENSE_EXTENDED_NUMBER = "support.license.extended.number";

	/** The extended number list for the support license */
	static final String SUPPORT_LICENSE_EXTENDED_NUMBER_LIST = "support.license.extended.number.list";

	/** The expiration date, in format dd-MM-yyyy */
	static final String SUPPORT_LICENSE_EXPIRATION_DATE = "support.license.expiration.date";

	/** The list of allowed addresses */
	static final String SUPPORT_LICENSE_ALLOWED_ADDRESS_LIST = "support.license.allowed.address.list";

	/** The support license count */
	static final String SUPPORT_LICENSE_COUNT = "support.license.count";

	/**
	 * Prefix for module property keys built by createParameterName; the fixed product license keys
	 * start with the same text, so both share one key space.
	 */
	private static final String PRODUCT_LICENSE_PREFIX = "product.license.";

	/**
	 * Holds one value per name; as a HashMap it keeps null values, and a second set under the same
	 * name replaces the first.
	 */
	private Map<String, String> fParameters;


	public NotificationContext() {
		fParameters = new HashMap<String, String>();
	}


	/**
	 * Overwrites any earlier value for the name, so within a factory the later call wins.
	 */
	public void setParameter(String name, String value) {
		fParameters.put(name, value);
	}

	/**
	 * Returns null both for a name never set and for one set to null, e.g. the mail subject when
	 * only a user address was given.
	 */
	public String getParameterValue(String name) {
		return fParameters.get(name);
	}

	/**
	 * The result is a read-only view of the live key set: names added later appear in it, and
	 * removing through it throws UnsupportedOperationException.
	 */
	public Set<String> getParameterNames() {
		return Collections.unmodifiableSet(fParameters.keySet());
	}

	/**
	 * Delegates to the SupportMessage overload, so the result has the same keys, with the subject
	 * and date entries present but holding null.
	 */
	public static NotificationContext createDefaultContext(
			final Support support,
			final String userAddress) {
		// Only the user address is known here; subject and date are passed as null.
		return createDefaultContext(support, new SupportMessage(userAddress, null, null));
	}


	/**
	 * Fills the general mailing list, support, product family and incoming mail keys and sets no
	 * license keys. The support needs a non-null mailing list address, because getMailingListName
	 * calls indexOf on it.
	 */
	public static NotificationContext createDefaultContext(
			final Support support,
			final SupportMessage supportMessage) {
		NotificationContext defaultContext = new NotificationContext();
		defaultContext.setParameter(MAILING_LIST_NAME, getMailingListName(support));
		defaultContext.setParameter(MAILING_LIST_ADDRESS, support.getMailingListAddress());
		defaultContext.setParameter(MAILING_LIST_ARCHIVE_URL, support.getMailingListArchiveUrl());
		defaultContext.setParameter(MAILING_LIST_INFO_URL, support.getMailingListInfoUrl());
		defaultContext.setParameter(SUPPORT_NAME, support.getName());
		defaultContext.setParameter(PRODUCT_NAME, support.getProductFamily().getName());
		defaultContext.setParameter(USER_ADDRESS, supportMessage.getSenderAddress());
		defaultContext.setParameter(MAIL_SUBJECT, supportMessage.getSubject());
		defaultContext.setParameter(MAIL_DATE, supportMessage.getDate());
		defaultContext.setParameter(SALES_ADDRESS, BaseConfig.EMAIL_SALES);
		defaultContext.setParameter(ADMIN_ADDRESS, BaseConfig.EMAIL_ADMIN);
		return defaultContext;
	}

	/**
	 * Builds the context for one generated product license. The receiver check is an assert, so it
	 * runs only with assertions enabled; with them off, a blank list is stored as it is.
	 */
	public static NotificationContext createDefaultContext(
			final ProductLicense productLicense,
			final String serializedProductLicense,
			final String commaSeparatedReceiverAddresses,
			Product product) {

		assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";

		NotificationContext defaultContext = new NotificationContext();

		// a given product takes precedence over the product of the license
		if (product == null) {
			product = productLicense.getProduct();
		}
		assert product != null : "Unspecified product";

		defaultContext.setParameter(PRODUCT_NAME, product.getName());
		// The number is computed from the license with the chosen product's family type and
		// version. Passing a product other than the license's own therefore changes it, unlike the
		// overloads that read productLicense.getExtendedNumber().
		defaultContext.setParameter(PRODUCT_LICENSE_EXTENDED_NUMBER, ExtendedNumberGenerator.toExtendedNumber(
				productLicense,
				product.getProductFamilyType(),
				product.getVersion()));

		defaultContext.setParameter(PRODUCT_LICENSE_USER_ADDRESS, productLicense.getClient().getEmail());
		defaultContext.setParameter(PRODUCT_LICENSE_SERIALIZED, serializedProductLicense);
		defaultContext.setParameter(USER_ADDRESS, commaSeparatedReceiverAddresses);
		defaultContext.setParameter(SALES_ADDRESS, BaseConfig.EMAIL_SALES);
		defaultContext.setParameter(ADMIN_ADDRESS, BaseConfig.EMAIL_ADMIN);
		// Runs after the fixed keys are set, so a module property whose converted name equals one
		// of them replaces that value; for example, extended-number becomes
		// product.license.extended.number.
		setModuleParameters(productLicense, defaultContext);

		return defaultContext;
	}

	/**
	 * Copies every property of every module into the context, with names built by
	 * createParameterName. When two modules hold the same property name, the module later in the
	 * array wins.
	 */
	private static void setModuleParameters(final ProductLicense productLicense, NotificationContext context) {
		Module[] modules = productLicense.getModules();
		for (int i = 0; i < modules.length; i++) {
			Map<String, String> properties = modules[i].getProperties();
			for (Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, String> entry = iter.next();
				context.setParameter(createParameterName(PRODUCT_LICENSE_PREFIX, entry.getKey()), entry.getValue());
			}
		}
	}

	/**
	 * Builds the context for a support license bound to one product license. Both extended number
	 * lists come from that single product license, so each has at most one line. The support list
	 * is empty when the product license has no support license.
	 */
	public static NotificationContext createDefaultContext(
			final SupportLicense supportLicense,
			final ProductLicense productLicense,
			final String commaSeparatedReceiverAddresses) {

		assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers address list is blank.";

		NotificationContext defaultContext = new NotificationContext();

		Product product = productLicense.getProduct();
		assert product != null : "Unspecified product";
		defaultContext.setParameter(PRODUCT_NAME, product.getName());
		defaultContext.setParameter(PRODUCT_LICENSE_EXTENDED_NUMBER, productLicense.getExtendedNumber());
		defaultContext.setParameter(
				PRODUCT_LICENSE_EXTENDED_NUMBER_LIST,
				getProductLicenseEnumeration(productLicense));
		defaultContext.setParameter(SUPPORT_LICENSE_EXTENDED_NUMBER, supportLicense.getExtendedNumber());
		defaultContext.setParameter(SUPPORT_LICENSE_EXTENDED_NUMBER_LIST, getSupportLicenseEnumeration(productLicense));
		Support support = supportLicense.getSupport();
		defaultContext.setParameter(SUPPORT_NAME, support.getName());
		defaultContext.setParameter(MAILING_LIST_ADDRESS, support.getMailingListAddress());
		defaultContext.setParameter(MAILING_LIST_NAME, getMailingListName(support));
		// A new SimpleDateFormat is made per call, since instances of that class are not
		// thread-safe. The output is a two-digit day and month and a four-digit year joined by
		// hyphens.
		defaultContext.setParameter(
				SUPPORT_LICENSE_EXPIRATION_DATE,
				new SimpleDateFormat("dd-MM-yyyy").format(supportLicense.getExpirationDate()));
		defaultContext.setParameter(USER_ADDRESS, commaSeparatedReceiverAddresses);
		defaultContext.setParameter(SALES_ADDRESS, BaseConfig.EMAIL_SALES);
		defaultContext.setParameter(ADMIN_ADDRESS, BaseConfig.EMAIL_ADMIN);

		// The allowed addresses are joined with a comma and a space; a null array fails only the
		// assert in concatenate.
		defaultContext.setParameter(
				SUPPORT_LICENSE_ALLOWED_ADDRESS_LIST,
				concatenate(supportLicense.getAllowedAddressList()));

		return defaultContext;
	}

	/**
	 * Replaces every '-' with '.' and adds the prefix, e.g. max-users with product.license.
	 * becomes product.license.max.users.
	 */
	private static String createParameterName(String prefix, String propertyName) {
		return prefix + propertyName.replace('-', '.');
	}

	/**
	 * Returns the text before the first '@', or the whole address when it has none; with '@' at
	 * index 4, the result is the first four characters.
	 */
	private static String getMailingListName(Support support) {
		String address = support.getMailingListAddress();
		if (address.indexOf('@') == -1) {
			return address;
		}
		return address.substring(0, address.indexOf('@'));
	}

	/**
	 * Parent-children counterpart of the support license overload. Names and extended numbers of
	 * all licenses are joined with a comma and a space, and each enumeration gets one line per
	 * child license, with the support list skipping licenses that have no support license. The
	 * mailing list and the expiration date come from the parent's single support license.
	 */
	public static NotificationContext createDefaultContext(
			final ParentChildrenLicense parentChildrenLicense,
			final String commaSeparatedReceiverAddresses) {

		assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers address list is blank.";

		NotificationContext defaultContext = new NotificationContext();
		defaultContext.setParameter(PRODUCT_NAME, concatenate(parentChildrenLicense.getProductNames()));
		defaultContext.setParameter(
				PRODUCT_LICENSE_EXTENDED_NUMBER,
				concatenate(parentChildrenLicense.getProductExtendedNumbers()));
		// Passing the empty typed array makes toArray return a ProductLicense array sized to the
		// collection, which is what the varargs enumeration methods take.
		defaultContext.setParameter(
				PRODUCT_LICENSE_EXTENDED_NUMBER_LIST,
				getProductLicenseEnumeration(parentChildrenLicense.getLicenses().toArray(
						ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY)));
		defaultContext.setParameter(
				SUPPORT_LICENSE_EXTENDED_NUMBER,
				concatenate(parentChildrenLicense.getSupportExtendedNumbers()));
		defaultContext.setParameter(
				SUPPORT_LICENSE_EXTENDED_NUMBER_LIST,
				getSupportLicenseEnumeration(parentChildrenLicense.getLicenses().toArray(
						ProductLicense.PRODUCT_LICENSE_EMPTY_ARRAY)));
		SupportLicense supportLicense = parentChildrenLicense.getSupportLicense();
		Support support = supportLicense.getSupport();
		defaultContext.setParameter(SUPPORT_NAME, support.getName());
		defaultContext.setParameter(MAILING_LIST_ADDRESS, support.getMailingListAddress());
		defaultContext.setParameter(MAILING_LIST_NAME, getMailingListName(support));
		defaultContext.setParameter(
				SUPPORT_LICENSE_EXPIRATION_DATE,
				new SimpleDateFormat("dd-MM-yyyy").format(supportLicense.getExpirationDate()));
		defaultContext.setParameter(
				SUPPORT_LICENSE_ALLOWED_ADDRESS_LIST,
				concatenate(supportLicense.getAllowedAddressList()));
		defaultContext.setParameter(USER_ADDRESS, commaSeparatedReceiverAddresses);
		defaultContext.setParameter(SALES_ADDRESS, BaseConfig.EMAIL_SALES);
		defaultContext.setParameter(ADMIN_ADDRESS, BaseConfig.EMAIL_ADMIN);

		return defaultContext;
	}

	/**
	 * Builds the context for a serialized parent-children license. The client address is taken
	 * from the parent-children license itself. Module properties of every child license are copied
	 * in list order, so a later license overwrites equal keys set by an earlier one.
	 */
	public static NotificationContext createDefaultContext(
			final ParentChildrenLicense parentChildrenLicense,
			final String serializedProductLicense,
			final String commaSeparatedReceiverAddresses) {

		assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";

		NotificationContext defaultContext = new NotificationContext();

		defaultContext.setParameter(PRODUCT_NAME, concatenate(parentChildrenLicense.getProductNames()));
		defaultContext.setParameter(
				PRODUCT_LICENSE_EXTENDED_NUMBER,
				concatenate(parentChildrenLicense.getProductExtendedNumbers()));
		defaultContext.setParameter(PRODUCT_LICENSE_USER_ADDRESS, parentChildrenLicense.getEmail());
		defaultContext.setParameter(PRODUCT_LICENSE_SERIALIZED, serializedProductLicense);
		defaultContext.setParameter(USER_ADDRESS, commaSeparatedReceiverAddresses);
		defaultContext.setParameter(SALES_ADDRESS, BaseConfig.EMAIL_SALES);
		defaultContext.setParameter(ADMIN_ADDRESS, BaseConfig.EMAIL_ADMIN);

		for (ProductLicense license : parentChildrenLicense.getLicenses()) {
			setModuleParameters(license, defaultContext);
		}

		return defaultContext;
	}

	/**
	 * Joins the items with a comma and a space, e.g. A, B and C give "A, B, C"; the null check is
	 * only an assert.
	 */
	private static String concatenate(String[] strings) {
		assert strings != null : "Unspecified items";
		return StringUtils.join(strings, ITEM_SEPARATOR);
	}

	/**
	 * A compile-time constant, so declaring it after concatenate does not affect its use there.
	 */
	private static final String ITEM_SEPARATOR = ", ";

	/**
	 * Starts each line of an enumeration.
	 */
	private static final String ENUMERATION_LABEL = "- ";

	/**
	 * Builds one line per license in the form "- number (product name)" and separates lines with
	 * '\n'; two licenses give "- N1 (P1)\n- N2 (P2)". An empty array returns an empty string
	 * before any builder work.
	 */
	private static String getProductLicenseEnumeration(final ProductLicense... productLicenses) {
		assert productLicenses != null : "Unspecified items";

		if (productLicenses.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		char lineSeparator = '\n';

		for (ProductLicense productLicense : productLicenses) {
			sb.append(ENUMERATION_LABEL).append(productLicense.getExtendedNumber());
			sb.append(" (").append(productLicense.getProduct().getName()).append(")");
			sb.append(lineSeparator);
		}

		// The loop adds a separator after every line, so cutting one character from the end leaves
		// separators only between lines.
		return sb.substring(0, sb.length() - String.valueOf(lineSeparator).length());
	}

	/**
	 * Same layout as the product enumeration, but it lists the support license's extended number
	 * and skips product licenses without a support license.
	 */
	private static String getSupportLicenseEnumeration(final ProductLicense... productLicenses) {
		assert productLicenses != null : "Unspecified items";

		if (productLicenses.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		char lineSeparator = '\n';

		for (ProductLicense productLicense : productLicenses) {
			SupportLicense supportLicense = productLicense.getSupportLicense();
			if (supportLicense != null) {
				sb.append(ENUMERATION_LABEL).append(supportLicense.getExtendedNumber());
				sb.append(" (").append(productLicense.getProduct().getName()).append(")");
				sb.append(lineSeparator);
			}
		}

		// none of the product licenses has a support license
		if (sb.length() == 0) {
			return "";
		}

		// Reached only when at least one line was written; on an empty builder, substring(0, -1)
		// would throw StringIndexOutOfBoundsException.
		return sb.substring(0, sb.length() - String.valueOf(lineSeparator).length());
	}
}
