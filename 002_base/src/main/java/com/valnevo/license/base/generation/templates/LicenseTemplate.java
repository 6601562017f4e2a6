package com.valnevo.license.base.generation.templates;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A class to represent a license template. A license template contains
 * multiple module templates. Instances of this class are responsible
 * to create licenses with the contained module templates.
 * <br>
 */
public class LicenseTemplate {

  /** The id. */
  private long fId;

  /** The name. */
  private String fName;

  /** The module templates. */
  private List<ModuleTemplate> fModuleTemplates;

  /**
   * Creates a new instance.
   * @param id the id
   * @param name the name
   */
  public LicenseTemplate(long id, String name) {
    fId = id;
    fName = name;
    // Modules are created in the order their templates were added.
    fModuleTemplates = new ArrayList<ModuleTemplate>();
  }

  /**
   * Returns the id.
   * @return the id.
   */
  public long getId() {
    return fId;
  }

  /**
   * Returns the name.
   * @return the name.
   */
  public String getName() {
    return fName;
  }

  /**
   * Adds a module template to this license template.
   * @param moduleTemplate the module template
   */
  public void addModuleTemplate(ModuleTemplate moduleTemplate) {
    fModuleTemplates.add(moduleTemplate);
  }

  /**
   * Sets the module templates.
   * @param moduleTemplates the module templates
   */
  public void setModuleTemplates(ModuleTemplate[] moduleTemplates) {
    // Appends to the existing templates rather than replacing them, so calling this twice
    // duplicates every template.
    for (int i = 0; i < moduleTemplates.length; i++) {
      addModuleTemplate(moduleTemplates[i]);
    }
  }

  /**
   * Returns all module templates.
   * @return an array with the module templates.
   */
  public ModuleTemplate[] getModuleTemplates() {
    // Returns a new array, so changing it does not change this template.
    return fModuleTemplates.toArray(new ModuleTemplate[fModuleTemplates.size()]);
  }

  /**
   * Creates a product license using all contained module templates.
   * @param client the client
   * @param secondContact the second contact
   * @return the product license created
   */
  public ProductLicense createLicense(Client client, Client secondContact) throws Exception {
    // Each call draws a new license number from DataService, so repeated calls give distinct
    // licenses. There is no product, and modules use the commercial properties
    // (createModule(false)). A template without module templates yields a license with no modules.
    ProductLicense productLicense = new ProductLicense(DataService.createUniqueProductLicenseNumber(), null, client, secondContact);
    productLicense.setValid(true);

    Iterator<ModuleTemplate> iterator = fModuleTemplates.iterator();
    while (iterator.hasNext()) {
      ModuleTemplate moduleTemplate = iterator.next();
      Module module = moduleTemplate.createModule(false);
      productLicense.addModule(module);
    }

    return productLicense;
  }

  /**
   * Creates a product license using all contained module templates.
   * @param client the client
   * @param secondContact the second contact
   * @param product the product
   * @param evaluation specifies if the license created shall be an evaluation license or not.
   * @return the product license created
   */
  public ProductLicense createLicense(Client client, Client secondContact, Product product, boolean evaluation) throws Exception {
    // The same evaluation flag goes to the license and to every module, so module properties
    // always match the license kind.
    ProductLicense productLicense = new ProductLicense(DataService.createUniqueProductLicenseNumber(), product,
      client, secondContact);
    productLicense.setEvaluation(evaluation);
    productLicense.setValid(true);

    Iterator<ModuleTemplate> iterator = fModuleTemplates.iterator();
    while (iterator.hasNext()) {
      ModuleTemplate moduleTemplate = iterator.next();
      Module module = moduleTemplate.createModule(evaluation);
      productLicense.addModule(module);
    }

    return productLicense;
  }

}
