package com.valnevo.license.base.shared;

import com.valnevo.license.base.shared.util.Conversion;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * This class encapsulates a runtime license that holds information about the
 * license number, the user information, the date shipped, etc. The
 * information is obtained by a list of properties that is internally
 * maintained. Please note, that this class does not declare getters/setters for
 * all existing properties. The only generally supported properties are the
 * license number, user information, module type, product name, product version
 * and evaluation. Other properties may exist or not. It might be necessary to
 * use the <code>existsProperty</code> and <code>getProperty</code> to find out.
 */
public class RuntimeLicense implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The properties that may also have arbitrary product specific values. */
	private Properties fProperties;

	/** The date the license was shipped. */
	private Date fDateShipped;

	/**
	 * Creates a runtime license.
	 * 
	 * @param properties
	 *            the properties
	 */
	public RuntimeLicense(final Properties properties)
	{
		assert properties != null : "Unspecified properties";
		fProperties = properties;
	}

	/**
	 * Returns the license number.
	 * 
	 * @return the license number
	 */
	public String getLicenseNumber()
	{
		return Conversion.extractLicenseNumber(fProperties.getProperty(Constants.LICENSE_PROPERTY));
	}

	/**
	 * Returns the user information, e.g. name and address.
	 * 
	 * @return the user information
	 */
	public String getUserInfo()
	{
		return fProperties.getProperty(Constants.USER_INFO_PROPERTY);
	}

	/**
	 * Returns the product version.
	 * 
	 * @return the product version
	 */
	public String getProductVersion()
	{
		return fProperties.getProperty(Constants.PRODUCT_VERSION_PROPERTY);
	}

	/**
	 * Returns the product name.
	 * 
	 * @return the product name
	 */
	public String getProductName()
	{
		return fProperties.getProperty(Constants.PRODUCT_NAME_PROPERTY);
	}

	/**
	 * Returns the module type.
	 * 
	 * @return the module type
	 */
	public String getModuleType()
	{
		return fProperties.getProperty(Constants.MODULE_TYPE_PROPERTY);
	}

	/**
	 * Returns the date this license was shipped to the user.
	 * 
	 * @return the date shipped
	 */
	public Date getDateShipped()
	{
		try
		{
			if (fDateShipped == null)
			{
				fDateShipped = Constants.getDateFormat().parse(fProperties.getProperty(Constants.DATE_SHIPPED_PROPERTY));
			}
		}
		catch (final ParseException ignored)
		{
			throw new RuntimeException("Illegal date shipped format");  //$NON-NLS-1$
		}
		
		return fDateShipped;
	}
	
	/**
	 * Returns true if this is an evaluation license.
	 * 
	 * @return true if this is an evaluation license
	 */
	public boolean isEvaluation()
	{
		return existsProperty(Constants.EVALUATION_PROPERTY);
	}

	/**
	 * Returns the property for the given name. Please note, that the name may
	 * also address a valid product specific property. Product specific
	 * properties might exist or not. See also {@link #existsProperty(String)}.
	 * 
	 * @param name
	 *            the name of the property
	 * @return the value of the property
	 */
	public String getProperty(final String name)
	{
		return fProperties.getProperty(name);
	}

	/**
	 * Answers whether the property for the given name exists.
	 * 
	 * @param name
	 *            the name of the property
	 * @return true if the property exists, otherwise false
	 */
	public boolean existsProperty(final String name)
	{
		return fProperties.containsKey(name);
	}

	/** String representation of this object. */
	public String toString()
	{
		return RuntimeLicense.class.getName() + "[properties=" + fProperties + "]";
	}
}
