/*
 * Serves product licenses as plain text under /license through JAX-RS GET endpoints. Two
 * endpoints, with and without a version path segment, generate a license for the client stored
 * under a fixed email address. They pass the caller's remote address to LicenseGeneration. The
 * promoCore endpoint finds the client by token. It then returns the client's stored "ULC Core" 7.0
 * license, or generates one if none is stored. Every failure is rethrown as a
 * WebApplicationException.
 */
package com.valnevo.license.base.rest;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.generation.LicenseGeneration;
import com.valnevo.license.base.generation.util.LicenseSerializer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

@Path("/license")
public class LicenseService {

	@GET
	@Produces("text/plain")
	@Path("{productName}/{productVersion}")
	public String generateTechnicalEvalLicense(@Context HttpServletRequest servletRequest,
					@PathParam("productName") String productName, @PathParam("productVersion") String productVersion) {
		try {
			Client client = getGrailsULCPluginClient();
			// The caller's IP address and the flag true go to the generator unchanged.
			ProductLicense productLicense = LicenseGeneration.generateLicense(productName, productVersion, client, servletRequest.getRemoteAddr(), true);

			return LicenseSerializer.asFullModuleBlocks(productLicense);
		}
		catch (Exception e) {
			// Wrapping a plain exception in WebApplicationException gives the client an HTTP 500
			// response.
			throw new WebApplicationException(e);
		}
	}

	@GET
	@Produces("text/plain")
	@Path("{productName}")
	public String generateTechnicalEvalLicense(@Context HttpServletRequest servletRequest,
					@PathParam("productName") String productName) {
		try {
			Client client = getGrailsULCPluginClient();
			// No version segment is in the path, so null is passed as the version.
			ProductLicense productLicense = LicenseGeneration.generateLicense(productName, null, client, servletRequest.getRemoteAddr(), true);

			return LicenseSerializer.asFullModuleBlocks(productLicense);
		}
		catch (Exception e) {
			throw new WebApplicationException(e);
		}
	}

	/**
	 * Returns the product license for the requested promo-deal (given by token),
	 * generating one if none exists yet.
	 */
	@GET
	@Produces("text/plain")
	@Path("promoCore/{token}")
	public String getCorePromoLicense(@Context HttpServletRequest servletRequest, @PathParam("token") String token) {
		try {
			Client client = DataService.loadClientForToken(token);
			// An unknown token is reported as a failure rather than producing a license.
			if (client == null) {
				throw new Exception(String.format("No client found for given token '%s'.", token));
			}

			Product product = DataService.loadProduct("ULC Core", "7.0");
			// The assert runs only when assertions are enabled; otherwise a null product is passed
			// on to loadProductLicenses.
			assert product != null : "ULC Core v7.0 was not found.";
			ProductLicense[] productLicenses = DataService.loadProductLicenses(product, client, false);

			ProductLicense productLicense;
			if (productLicenses.length == 0) {
				// no license available --> create one
				productLicense = LicenseGeneration.generateLicense("ULC Core", null, client, servletRequest.getRemoteAddr(), false);
			}
			else {
				// With assertions disabled and several licenses stored, the first one in the array
				// is returned.
				assert productLicenses.length == 1 : "Only one product license expected.";

				productLicense = productLicenses[0];
			}

			return LicenseSerializer.asFullModuleBlocks(productLicense);
		}
		catch (Exception e) {
			throw new WebApplicationException(e);
		}
	}

	/**
	 * Both version endpoints depend on this client record existing; if it is missing, each request
	 * fails with the exception thrown below.
	 */
	private static Client getGrailsULCPluginClient() throws Exception {
		String clientEmail = "grails-ulc-plugin@example.com";
		Client client = DataService.loadClient(clientEmail);
		if (client == null) {
			throw new Exception(String.format("No client found for given email address '%s'.", clientEmail));
		}
		return client;
	}

}
