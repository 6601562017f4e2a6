/*
 * A single helper reads a required request parameter.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.util.LoggerFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ServletUtils {
	
	private static final Logger sLogger = LoggerFactory.getLogger(ServletUtils.class);

	/**
	 * Returns the value with surrounding whitespace trimmed, e.g. " a@b " becomes "a@b". A present
	 * but blank parameter yields "" rather than an error; only absence throws, and it is logged
	 * first.
	 */
	public static String getParameter( HttpServletRequest request, String parameterName ) throws ServletException {
		String parameterValue = request.getParameter(parameterName);
		if( parameterValue == null ) {
			sLogger.error("Request parameter '" + parameterName + "' must not be null");
			throw new ServletException("Request parameter '" + parameterName + "' must not be null");
		}
		return parameterValue.trim();
	}
}
