/*
 * Decides whether a support mail may go through to a mailing list and reports the decision as
 * plain text. Four required parameters are read and trimmed, then wrapped in a SupportMessage and
 * passed to the support manager singleton. The ProcessingResult is mapped to a first-line token of
 * OK, BLOCKED or ERROR, optionally followed by a description line. A manager exception becomes an
 * ERROR body that carries the stack trace.
 */
package com.valnevo.license.base.servlet;

import com.valnevo.license.base.support.ProcessingResult;
import com.valnevo.license.base.support.SupportManager;
import com.valnevo.license.base.support.SupportManagerException;
import com.valnevo.license.base.support.SupportMessage;
import com.valnevo.license.base.util.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ProcessSupportMessageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * The parameter names and result tokens are public, so they form the request/response contract
	 * shared with whatever calls this servlet.
	 */
	public static final String MAILING_LIST_ADDRESS_PARAMETER_NAME = "mailing-list-address";
	public static final String SENDER_ADDRESS_PARAMETER_NAME = "sender-address";
	public static final String MAIL_SUBJECT_PARAMETER_NAME = "mail-subject";
	public static final String MAIL_DATE_PARAMETER_NAME = "mail-date";

	public static final String RESULT_OK = "OK";
	public static final String RESULT_BLOCKED = "BLOCKED";
	public static final String RESULT_ERROR = "ERROR";

	private static final Logger sLogger = LoggerFactory.getLogger(ProcessSupportMessageServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Each lookup throws ServletException when its parameter is absent, before the try block,
		// so no result token is written in that case.
		String mailingListAddress = ServletUtils.getParameter(request, MAILING_LIST_ADDRESS_PARAMETER_NAME);
		String senderAddress = ServletUtils.getParameter(request, SENDER_ADDRESS_PARAMETER_NAME);
		String subject = ServletUtils.getParameter(request, MAIL_SUBJECT_PARAMETER_NAME);
		String date = ServletUtils.getParameter(request, MAIL_DATE_PARAMETER_NAME);
		
		try {
			sLogger.debug("Processing support mail from user '" + senderAddress + "' on mailing list '" + mailingListAddress + "'");
			ProcessingResult result = SupportManager.getInstance().processSupportMessage(mailingListAddress,
							new SupportMessage(senderAddress, subject, date));

			writeResponse(response, result);
		} catch (SupportManagerException e) {
			sLogger.error("Unable to process support mail from user '" + senderAddress + "' on mailing list '" + mailingListAddress + "'", e);
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			writer.close();
			// The description is the message, a newline and the captured stack trace, so the error
			// body spans several lines after "ERROR".
			writeResult( response, RESULT_ERROR, "Unable to process support mail from user '"
					+ senderAddress + "' on mailing list '" + mailingListAddress + "'\n" + writer.getBuffer().toString() );
		} finally {
			response.getWriter().close();
		}
	}

	private void writeResponse( HttpServletResponse response, ProcessingResult result ) throws IOException {
		String resultString = getResultString( result );
		String resultDescription = result.getDescription();
		writeResult( response, resultString, resultDescription );
	}

	/**
	 * With a null description only the token line is written, e.g. "BLOCKED\n". The debug line
	 * then shows the text "null".
	 */
	private void writeResult( HttpServletResponse response, String resultString, String resultDescription ) throws IOException {
		response.getWriter().write( resultString );
		response.getWriter().write( "\n" );
		if( resultDescription != null ) {
			response.getWriter().write( resultDescription );
			response.getWriter().write( "\n" );
		}
		response.getWriter().flush();

		sLogger.debug( "Result: " + resultString + " " + resultDescription );
	}

	/**
	 * Any code other than allowed or blocked maps to ERROR, so unknown results count as failures
	 * rather than passes.
	 */
	private String getResultString( ProcessingResult result ) {
		if( result.getResult() == ProcessingResult.MESSAGE_ALLOWED )
			return RESULT_OK;
		else if( result.getResult() == ProcessingResult.MESSAGE_BLOCKED )
			return RESULT_BLOCKED;
		else
			return RESULT_ERROR;
	}
	
	/**
	 * Runs one real processing call against fixed sample values and prints the raw numeric result
	 * code, not the mapped token.
	 */
	public static void main( String[] args ) throws SupportManagerException {
		ProcessingResult result = SupportManager.getInstance().processSupportMessage( "dev-list@mail.example",
				new SupportMessage( "sender@mail.example", "Test Message", "18.05.2010" ));
		
		System.out.println( "result = " + result.getResult() );	
	}
}
