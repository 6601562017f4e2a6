/*
 * Serves GET requests by running the support auto-renewal job in the request thread and writing
 * nothing to the response body. Any "test" parameter puts the job into test mode. Exceptions are
 * printed and logged rather than passed on to the container.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.support.AutoRenewExpiringSupport;
import com.valnevo.license.base.util.LoggerFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AutoRenewExpiringSupportLicensesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String PARAM_TEST = "test";

	private static final Logger sLogger = LoggerFactory.getLogger(AutoRenewExpiringSupportLicensesServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			sLogger.debug("Autorenewing support for expiring support licenses");
			// Only presence is checked, so "?test=" with an empty value still enables test mode.
			// The renewal class also catches its own exceptions, so this catch sees only failures
			// outside its task body.
			new AutoRenewExpiringSupport(request.getParameter(PARAM_TEST) != null).startBackgroundTask();	
		} catch (Exception e) {
			e.printStackTrace();
			sLogger.error(e.getLocalizedMessage(), e);
		}
	}
}
