/*
 * Starts the expiring-support check from HTTP GET or POST, or from the command line. A "test"
 * request parameter turns on test mode. Exceptions are only printed to standard error: the
 * response stays empty and the container sees no failure.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.support.CheckExpiringSupport;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckExpiringSupportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String PARAM_TEST = "test";

	/** @see HttpServlet#HttpServlet() */
	public CheckExpiringSupportServlet() {
		super();
	}

	/** @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response) */
	protected void doPost(final HttpServletRequest pHttpServletRequest, final HttpServletResponse pHttpServletResponse) throws ServletException {
		// POST carries no separate meaning and runs exactly the same check as GET.
		doGet(pHttpServletRequest, pHttpServletResponse);
	}

	/** @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response) */
	protected void doGet(final HttpServletRequest pHttpServletRequest, final HttpServletResponse pHttpServletResponse) throws ServletException {
		try {
			// Test mode depends only on whether the parameter is present, not on its value.
			new CheckExpiringSupport(pHttpServletRequest.getParameter(PARAM_TEST) != null).startBackgroundTask();
		} catch (final Exception pE) {
			pE.printStackTrace();
		}
	}

	/**
	 * The command-line entry point always passes test mode, unlike HTTP calls without the
	 * parameter.
	 */
	public static void main(final String[] args) {
		new CheckExpiringSupport(true).startBackgroundTask();
	}
}
