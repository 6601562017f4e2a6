package com.valnevo.license.base.generation.templates;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;

/**
 * Factory class to create product licenses using license templates.
 * <br>
 */
public final class LicenseFactory {
  /** No instances. */
  private LicenseFactory() {
  }

  /**
   * Creates a new product license and ensure that a unique product license number
   * is created. The license template used is identified by the given id.
   * @param client the client to use
   * @param secondContact the second contact
   * @param licenseTemplateId the template id
   * @return the product license
   */
  public static ProductLicense createLicense(Client client, Client secondContact,
                                             long licenseTemplateId) throws Exception {
    // The template is chosen by id. Its license gets no product, and its modules are built from
    // the commercial properties.
    LicenseTemplate licenseTemplate = DataService.loadLicenseTemplate(licenseTemplateId);
    return licenseTemplate.createLicense(client, secondContact);
  }

  /**
   * Creates a new product license and ensure that a unique product license number
   * is created. The license template used is identified by the product.
   * @param client the client for which the license is created
   * @param secondContact the second contact
   * @param product the product for which the license is created
   * @param evaluation specifies if the license to create is a evaluation license or not.
   * @return the product license created
   * @throws Exception if something goes wrong while creating the product license
   */
  public static ProductLicense createLicense(Client client, Client secondContact,
                                             Product product, boolean evaluation) throws Exception {
    // The template is chosen by product. The evaluation flag is set on the license and also picks
    // each module's property set.
    LicenseTemplate licenseTemplate = getLicenseTemplate(product);
    return licenseTemplate.createLicense(client, secondContact, product, evaluation);
  }

  private static LicenseTemplate getLicenseTemplate(Product product) throws Exception {
    return DataService.loadLicenseTemplate(product);
  }
}
