/*
 * Exposes the evaluator follow-up run over HTTP GET and POST, plus a command-line main. A "test"
 * parameter selects test mode. Failures are written to the servlet container log and to log4j with
 * one fixed message, and nothing is written to the response.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.support.FollowUpEvaluators;
import com.valnevo.license.base.util.LoggerFactory;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FollowUpEvaluatorsServlet extends HttpServlet {

    /**
     * This logger is obtained for FollowUpEvaluators rather than this servlet, so its errors
     * appear under that class's log category.
     */
    private static final Logger sLogger = LoggerFactory.getLogger( FollowUpEvaluators.class );

    private static final long serialVersionUID = 1L;
    private static final String PARAM_TEST = "test";

    /** @see HttpServlet#HttpServlet() */
    public FollowUpEvaluatorsServlet() {
        super();
    }

    /** @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response) */
    protected void doPost(final HttpServletRequest pHttpServletRequest,
            final HttpServletResponse pHttpServletResponse) throws ServletException {
        // POST is handled exactly like GET.
        doGet(pHttpServletRequest, pHttpServletResponse);

    }

    /** @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response) */
    protected void doGet(final HttpServletRequest pHttpServletRequest,
            final HttpServletResponse pHttpServletResponse) throws ServletException {
        try{
            new FollowUpEvaluators( pHttpServletRequest.getParameter( PARAM_TEST ) != null ).doFollowUp();
        } catch( final Exception pE ){
            final String msg = "An exception has occurred while processing follow-up emails.";
            // Logs twice on purpose: once through the servlet context's log and once through
            // log4j.
            log( msg, pE );
            sLogger.error( msg, pE );
        }
    }

    /**
     * Passes false, unlike the other command-line mains here, which pass true; failures propagate
     * out of main.
     */
    public static void main(final String[] args) throws Exception{
        new FollowUpEvaluators( false ).doFollowUp();
    }
}
