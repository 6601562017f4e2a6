package com.valnevo.license.base.shared;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Defines several constants.
 */
public class Constants
{
	/** Module header. */
	public static final String MODULE_HEADER = "--- START MODULE ---";

	/** Module footer. */
	public static final String MODULE_FOOTER = "--- END MODULE ---";

	/** License header. */
	public static final String LICENSE_HEADER = "--- START LICENSE ---";

	/** License footer. */
	public static final String LICENSE_FOOTER = "--- END LICENSE ---";

	/** License list header. */
	public static final String LICENSE_LIST_HEADER = "--- START LICENSE LIST ---";

	/** License list footer. */
	public static final String LICENSE_LIST_FOOTER = "--- END LICENSE LIST ---";

	/** License property. */
	public static final String LICENSE_PROPERTY = "license";

	/** Product name property. */
	public static final String PRODUCT_NAME_PROPERTY = "product-name";
	
	/** Normalized name property. */
	public static final String NORMALIZED_NAME_PROPERTY = "normalized-name";

	/** Product version property. */
	public static final String PRODUCT_VERSION_PROPERTY = "product-version";

	/** Module type property. */
	public static final String MODULE_TYPE_PROPERTY = "module-type";

	/** User info property. */
	public static final String USER_INFO_PROPERTY = "user-info";

	/** Evaluation property. */
	public static final String EVALUATION_PROPERTY = "evaluation";
	
	/** Date shipped property. */
	public static final String DATE_SHIPPED_PROPERTY = "date-shipped";

	/** Encoded data property. */
	public static final String ENCODED_DATA_PROPERTY = "encoded-data";

	/** Encoded signature property. */
	public static final String ENCODED_SINGATURE_PROPERTY = "encoded-signature";

	/** Evaluation period property. */
	public static final String EVALUATION_PERIOD_PROPERTY = "evaluation-period";

	/** Instance limit property for single instance per machine allowed. */
	public static final String SINGLE_INSTANCE_ON_MACHINE_ALLOWED = "single-instance";
	
	/** Instance limit property for multiple instances per machine allowed. */
	public static final String MULTIPLE_INSTANCES_ON_MACHINE_ALLOWED = "multiple-instances";

	/** Instance limit property for site license allowed. */
	public static final String SITE_LICENSE_ALLOWED = "site-license";

	/** Instance limit property. */
	public static final String INSTANCE_LIMIT_PROPERTY = "instance-limit";

	/** Property check disabled value. */
	public static final String PROPERTY_CHECK_DISABLED_VALUE = "[disabled]";

	/** License file extension. */
	public static final String LICENSE_FILE_EXTENSION = ".lic";

	/** Message separator for subnetcheck. */
	public static final String SUBNETCHECK_MESSAGE_SEPARATOR = "@";
	
	/** Date format as a thread local instance. */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT_THREAD_LOCAL = new ThreadLocal<SimpleDateFormat>()
	{
		protected SimpleDateFormat initialValue()
		{
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	
	/** JxBrowser license file property. */
	public static final String JXBROWSER_LICENSE_FILE_PROPERTY = "jxb-license-file";

	/** JxBrowser license property in Java properties style. */
	public static final String JXBROWSER_LICENSE_PROPERTY = "jxbrowser-license";

	/** Returns a date format. Each thread has its own date format instance. */
	public static DateFormat getDateFormat()
	{
		return DATE_FORMAT_THREAD_LOCAL.get();
	}

	/** Default constructor to prevent instantiation. */
	private Constants()
	{
	}
}
