/*
 * Deactivates users whose support licenses have expired for one required mailing list, and returns
 * a plain-text report. The list address is read and trimmed first, then passed to the support
 * manager singleton. The deactivated user names are written one per line. On a manager failure the
 * body is "ERROR", a description line and a stack trace instead.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.support.SupportManager;
import com.valnevo.license.base.support.SupportManagerException;
import com.valnevo.license.base.util.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeactivateUsersForExpiredSupportLicensesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String MAILING_LIST_ADDRESS_PARAMETER_NAME = "mailing-list-address";

	private static final Logger sLogger = LoggerFactory.getLogger(DeactivateUsersForExpiredSupportLicensesServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A missing parameter throws ServletException here, outside the try, so neither the error
		// body nor the finally close runs, and the container handles the failure.
		String mailingListAddress = ServletUtils.getParameter(request, MAILING_LIST_ADDRESS_PARAMETER_NAME);
		
		try {
			sLogger.debug("Deactivating users for expired support license for mailing list '" + mailingListAddress + "'");
			String[] deactivatedUsers = SupportManager.getInstance().deactivateUsersForExpiredSupportLicenses(
							mailingListAddress);

			writeResponse(response, deactivatedUsers);
		} catch (SupportManagerException e) {
			sLogger.error("Unable to deactivate users for expired support licenses for mailing list '"
							+ mailingListAddress + "'", e);
			writeError(response, "Unable to deactivate users for expired support licenses for mailing list '"
							+ mailingListAddress + "'", e);
		} finally {
			// Closing in finally ends the body after both the success and the error output.
			response.getWriter().close();
		}
	}

	/**
	 * Formats the error body as three parts: the literal "ERROR", the description, then the full
	 * stack trace captured through a StringWriter.
	 */
	private void writeError(HttpServletResponse response, String description, Exception reason) throws IOException {
		StringWriter writer = new StringWriter();
		reason.printStackTrace(new PrintWriter(writer));
		writer.close();

		response.getWriter().write("ERROR");
		response.getWriter().write("\n");
		response.getWriter().write(description);
		response.getWriter().write("\n");
		response.getWriter().write(writer.getBuffer().toString());
		response.getWriter().flush();
	}

	/**
	 * An empty array yields an empty body, which the caller cannot tell apart from a successful
	 * run that deactivated nobody. Lines end with "\n", so two users produce "a\nb\n".
	 */
	private void writeResponse(HttpServletResponse response, String[] deactivatedUsers) throws IOException {
		sLogger.debug("Deactivated users: " + Arrays.asList(deactivatedUsers));
		for (int i = 0; i < deactivatedUsers.length; i++) {
			String deactivatedUser = deactivatedUsers[i];
			response.getWriter().write(deactivatedUser);
			response.getWriter().write("\n");
		}
		
		response.getWriter().flush();
	}
}
