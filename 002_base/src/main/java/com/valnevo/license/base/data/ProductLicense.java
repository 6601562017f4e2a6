package com.valnevo.license.base.data;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Product specific license. This object combines the product and client of a purchase order of a customer.
 * </p>
 * 
 * @see Product
 */
public class ProductLicense {

	/**
	 * Zero-length, so this one instance can be shared as an empty result or as a toArray argument.
	 */
	public static final ProductLicense[] PRODUCT_LICENSE_EMPTY_ARRAY = new ProductLicense[0];

	private final String fLicenseNumber;
	private final Product fProduct;
	private Client fClient;
	private boolean fEvaluation;
	private Client fSecondContact;
	private SupportLicense fSupportLicense;
	private Date fDateShipped;
	private ProductLicense fUpgradeProductLicense;
	private boolean fValid;
	private String fRemarks;
	private Map<String, Module> fModules;
	private Integer fSiteLicenseValue;
	private BundleLicense fBundleLicense;
	/**
	 * Not final. The arrays below copy its value when the class is initialized, so reassigning it
	 * later does not change them.
	 */
	public static String SITE_LICENSE_PROPERTY = "site-license";
	/**
	 * Names that overwriteProperty writes even into modules that do not define them yet.
	 */
	private static String[] ADDED_PROPERTIES = { "app-limit", SITE_LICENSE_PROPERTY };
	/**
	 * Copied per module into a license updated from this one.
	 */
	private static String[] PROPERTIES_TO_INHERIT_BY_UPDATES = { "app-limit", SITE_LICENSE_PROPERTY, "instance-limit" };
	/**
	 * Matched by exact, case-sensitive name in isCryptedProperty.
	 */
	private static String[] CRYPTED_PROPERTIES = { "app-limit" };
	private Date fEvalFollowedUp;

	/**
	 * Creates a new product license using the current timestamp as the shipment date.
	 * @see #ProductLicense(String, Product, Client, Client, Date)
	 */
	public ProductLicense(final String licenseNumber, final Product product, final Client client,
			final Client secondContact) {
		// Uses the current time as the shipment date.
		this(licenseNumber, product, client, secondContact, Calendar.getInstance().getTime());
	}

	/**
	 * Creates a new product license with the given parameters.
	 * @param licenseNumber The licence number which needs to be set.
	 * @param product The product which this license belongs to.
	 * @param client The client which this licence belongs to.
	 * @param secondContact The second contact of the client.
	 * @param dateShipped The date when the product is shipped.
	 */
	public ProductLicense(final String licenseNumber, final Product product, final Client client,
			final Client secondContact, final Date dateShipped) {
		this.fLicenseNumber = licenseNumber;
		this.fProduct = product;
		// A new license starts as a valid evaluation license. Its site license value is left null,
		// so it is not a site license.
		this.fEvaluation = true;
		this.fClient = client;
		this.fSecondContact = secondContact;
		this.fSupportLicense = null;
		this.fDateShipped = dateShipped;
		this.fUpgradeProductLicense = null;
		this.fValid = true;
		this.fRemarks = null;
		// Keyed by module type, so the license holds at most one module per type.
		this.fModules = new HashMap<String, Module>();
	}

	/**
	 * @return The number of this licence.
	 */
	public String getNumber() {
		return fLicenseNumber;
	}

	/**
	 * @return The product which this product licence belongs to.
	 */
	public Product getProduct() {
		return fProduct;
	}

	/**
	 * @return If this product licence is an evaluation licence or not.
	 */
	public boolean isEvaluation() {
		return fEvaluation;
	}

	/**
	 * @param evaluation
	 *            Whether this is a evaluation license or not.
	 */
	public void setEvaluation(final boolean evaluation) {
		this.fEvaluation = evaluation;
	}

	/**
	 * @return The client of this licence.
	 */
	public Client getClient() {
		return fClient;
	}

	/**
	 * Sets the client of this licence.
	 * @param client The client to be set.
	 */
	public void setClient(final Client client) {
		this.fClient = client;
	}

	/**
	 * @return The second contact of this licence.
	 */
	public Client getSecondContact() {
		return fSecondContact;
	}

	/**
	 * Sets the second contact of this licence.
	 * @param secondContact The second contact to be set.
	 */
	public void setSecondContact(final Client secondContact) {
		this.fSecondContact = secondContact;
	}

	/**
	 * @return The support licence.
	 */
	public SupportLicense getSupportLicense() {
		return fSupportLicense;
	}

	/**
	 * Sets the support licence.
	 * @param supportLicense The support licence to be set.
	 */
	public void setSupportLicense(final SupportLicense supportLicense) {
		this.fSupportLicense = supportLicense;
	}

	/**
	 * @return The date when this licence was shipped.
	 */
	public Date getDateShipped() {
		return fDateShipped;
	}

	/**
	 * Sets the shipment date.
	 * @param dateShipped Shipment date of the licence.
	 */
	public void setDateShipped(final Date dateShipped) {
		this.fDateShipped = dateShipped;
	}

	/**
	 * Sets the date when the follow up was done.
	 * @param evalFollowedUp The follow up date.
	 */
	public void setEvalFollowedUp(final Date evalFollowedUp) {
		this.fEvalFollowedUp = evalFollowedUp;
	}

	/**
	 * @return The date when the follow up was done.
	 */
	public Date getEvalFollowedUp() {
		return fEvalFollowedUp;
	}

	/**
	 * @return The upgrade licence of this licence.
	 */
	public ProductLicense getUpgradeLicense() {
		return fUpgradeProductLicense;
	}

	/**
	 * Sets the upgrade license.
	 * @param upgradeProductLicense The upgrade license to be set.
	 */
	public void setUpgradeLicense(final ProductLicense upgradeProductLicense) {
		this.fUpgradeProductLicense = upgradeProductLicense;
	}

	/**
	 * @return If this licence is still valid.
	 */
	public boolean isValid() {
		return fValid;
	}

	/**
	 * @param valid
	 *            Define if this is a valid license or not.
	 */
	public void setValid(final boolean valid) {
		this.fValid = valid;
	}

	/**
	 * @return The remarks of this licence.
	 */
	public String getRemarks() {
		return fRemarks;
	}

	/**
	 * @param remarks
	 *            The remarks of the licence to be set.
	 */
	public void setRemarks(final String remarks) {
		this.fRemarks = remarks;
	}

	/**
	 * @return The site licence value.
	 */
	public Integer getSiteLicenseValue() {
		return fSiteLicenseValue;
	}

	/**
	 * Sets the site licence value.
	 * @param siteLicenseValue The value of the site licence to be set.
	 */
	public void setSiteLicenseValue(final Integer siteLicenseValue) {
		this.fSiteLicenseValue = siteLicenseValue;
	}

	/**
	 * Sets the bundle licence.
	 * @param bundleLicense The bundle licence to be set.
	 */
	public void setBundleLicense(final BundleLicense bundleLicense) {
		this.fBundleLicense = bundleLicense;
	}

	/**
	 * @return The bundle licence.
	 */
	public BundleLicense getBundleLicense() {
		return fBundleLicense;
	}

	/**
	 * @return <code>true</code> If this licence is a site licence, <code>false</code> otherwise.
	 */
	public boolean isSiteLicense() {
		// Any non-null value counts as a site license, including 0.
		return fSiteLicenseValue != null;
	}

	/**
	 * Returns the module of the given <code>moduleType</code>.
	 * @param moduleType The type of the module which is looked up.
	 * @return The module with the given type, or <code>null</code> if there is none.
	 */
	public Module getModule(final String moduleType) {
		return this.fModules.get(moduleType);
	}

	/**
	 * Adds the given <code>module</code> to the modules of this licence, keyed by its type.
	 * @param module The module to be added.
	 */
	public void addModule(final Module module) {
		// A module whose type is already present replaces the earlier one. A null module throws
		// NullPointerException.
		this.fModules.put(module.getType(), module);
	}

	/**
	 * Adds an array of modules to this licence.
	 * @param modules The modules to be added.
	 * @see #addModule(Module)
	 */
	public void setModules(final Module[] modules) {
		// Adds to the existing modules without clearing them. Later duplicates of a type win, and
		// a null array throws NullPointerException.
		for (int i = 0; i < modules.length; i++) {
			addModule(modules[i]);
		}
	}

	/**
	 * @return An array of modules of this licence.
	 */
	public Module[] getModules() {
		// The array follows HashMap iteration order, not insertion order. Every loop over modules
		// in this class inherits that order.
		final Collection<Module> modules = fModules.values();
		return modules.toArray(new Module[modules.size()]);
	}

	/**
	 * Set the property with <code>propertyName</code> to the given <code>value</code>.
	 * i.e. If this property is not defined yet in the modules of this ProductLicense, nothing
	 * happens. However, the enumeration <code>ADDED_PROPERTIES</code> prevent this and
	 * defines which properties must be added if not already defined.
	 * @param propertyName The name of the property to be overwritten.
	 * @param value The value to be set.
	 */
	public void overwriteProperty(final String propertyName, final String value) {
		final Module[] modules = getModules();
		for (int i = 0; i < modules.length; i++) {
			// Names in ADDED_PROPERTIES are written into every module. Other names are updated
			// only where a module already has them. With no modules, nothing is written.
			if (modules[i].getProperty(propertyName) != null || isAddedProperty(propertyName)) {
				modules[i].addProperty(propertyName, value); // reuses/sets property
			}
		}
	}

	/**
	 * Returns the property with <code>propertyName</code>.
	 * @param propertyName The name of the property to be returned.
	 * @return The property specified by <code>propertyName</code> or <code>null</code> if
	 * the license has no such property.
	 */
	public String getProperty(final String propertyName) {
		final Module[] modules = getModules();
		for (int i = 0; i < modules.length; i++) {
			// When several modules define the name, the first one in map iteration order wins, so
			// which value is returned is not fixed.
			if (modules[i].getProperty(propertyName) != null) {
				return modules[i].getProperty(propertyName);
			}
		}
		return null; // not present
	}

	/**
	 * This is used for creating an updated licence of a older licence number. In order to be able to
	 * inherit the properties to the new updated licence, this method provides all properties of this
	 * licence which must be copied, per module type.
	 * @return Returns the all properties which need to be inherited.
	 */
	public Map<String, Map<String, String>> getOverwrittenPropertiesToInheritFromSourceLicense() {
		final Map<String, Map<String, String>> overallAddedProperties = new HashMap<String, Map<String, String>>();
		final Module[] modules = getModules();
		for (int moduleIx = 0; moduleIx < modules.length; moduleIx++) {
			final String moduleName = modules[moduleIx].getType();
			// Every module gets an entry, even when none of its properties qualify, so the map may
			// hold empty inner maps.
			final Map<String, String> moduleAddedProperties = new HashMap<String, String>();
			for (int i = 0; i < PROPERTIES_TO_INHERIT_BY_UPDATES.length; i++) {
				final String propertyName = PROPERTIES_TO_INHERIT_BY_UPDATES[i];
				final String propertyValue = modules[moduleIx].getProperty(propertyName);
				if (propertyValue != null) {
					moduleAddedProperties.put(propertyName, propertyValue);
				}
			}
			overallAddedProperties.put(moduleName, moduleAddedProperties);
		}
		return overallAddedProperties;
	}

	/**
	 * @return The extended number of this licence.
	 * @see ExtendedNumberGenerator
	 */
	public String getExtendedNumber() {
		return ExtendedNumberGenerator.toExtendedNumber(this);
	}

	/**
	 * Replaces the keys in the email text with the value of the property.
	 * @param emailText The text needed to be filtered.
	 * @return The filtered text.
	 */
	public String filterTextWithProperties(String emailText) {
		final Module[] modules = getModules();
		for (int i = 0; i < modules.length; i++) {
			// Each module filters the text produced by the previous one, in map iteration order.
			emailText = modules[i].filterTextWithProperties(emailText);
		}
		return emailText;
	}

	/**
	 * Determines if a property may be added to a module even if the module does not define it yet,
	 * e.g. the application limit property.
	 * @param propertyName The name of the property to be checked.
	 * @return <code>true</code> if the property is in the list of added properties, <code>false</code> otherwise.
	 */
	private static boolean isAddedProperty(final String propertyName) {
		for (int i = 0; i < ADDED_PROPERTIES.length; i++) {
			// Comparison is exact and case-sensitive. A null propertyName throws
			// NullPointerException.
			if (propertyName.equals(ADDED_PROPERTIES[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if a property with <code>propertyName</code> is a crypted property or not.
	 * @param propertyName The name of the property to be checked.
	 * @return Returns <code>true</code> if the given <code>propertyName</code> is in the list of crypted properties,
	 * <code>false</code> otherwise.
	 */
	public static boolean isCryptedProperty(final String propertyName) {
		for (int i = 0; i < CRYPTED_PROPERTIES.length; i++) {
			if (propertyName.equals(CRYPTED_PROPERTIES[i])) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		// Uses the runtime class name, so a subclass prints its own name.
		final StringBuilder builder = new StringBuilder(this.getClass().getSimpleName());
		builder.append("[number=").append(getNumber()).append(",");
		builder.append("product=").append(getProduct() == null ? "<none>" : getProduct()).append(",");
		builder.append("client=").append(getClient() == null ? "<none>" : getClient()).append("]");
		return builder.toString();
	}

}
