package com.valnevo.license.base.generation.templates;

import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.Module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class to represent a module template.
 * <br>
 */
public class ModuleTemplate {

  /** The id. */
  private long fId;

  /** The type. */
  private String fType;

  /** The property map for evaluation licenses. */
  private Map<String, String> fEvaluationPropertyMap;

  /** The property map for commercial licenses. */
  private Map <String, String> fCommercialPropertyMap;

  /**
   * Creates a new instance.
   * @param id the id
   * @param type the type
   */
  public ModuleTemplate(long id, String type) {
    fId = id;
    fType = type;
    // Two separate maps let evaluation and commercial licenses carry different values under the
    // same property name.
    fEvaluationPropertyMap = new HashMap<String, String>();
    fCommercialPropertyMap = new HashMap<String, String>();
  }

  /**
   * Returns the id.
   * @return the id
   */
  public long getId() {
    return fId;
  }

  /**
   * Returns the type.
   * @return the type
   */
  public String getType() {
    return fType;
  }

  /**
   * Adds a property.
   * @param name the name
   * @param value the value
   * @param evaluation specifies if the property belongs to evaluation licenses or not
   */
  public void addProperty(String name, String value, boolean evaluation) {
    // A repeated name replaces the earlier value, but only in the map chosen by the flag.
    getPropertyMap(evaluation).put(name, value);
  }

  /**
   * Creates a module instance using the module template.
   * @param evaluation specifies if shall be an evaluation module or not
   * @return the module created
   */
  public Module createModule(boolean evaluation) throws Exception {
    // Every module gets a fresh id from DataService, even when built from the same template.
    Module module = new Module(DataService.createUniqueId(), fType);

    Map<String, String> propertyMap = getPropertyMap(evaluation);

    // HashMap order, so properties reach the module in no fixed order.
    Iterator<String> iterator = propertyMap.keySet().iterator();
    while (iterator.hasNext()) {
      String name = iterator.next();
      String value = propertyMap.get(name);
      module.addProperty(name, value);
    }
    return module;
  }

  /**
   * Returns the property map to use.
   * @param evaluation specifies if product is evaluation or not.
   * @return the property map.
   */
  public Map<String, String> getPropertyMap(boolean evaluation) {
    // Returns the live map; changes to it affect every module created afterwards.
    return evaluation ? fEvaluationPropertyMap : fCommercialPropertyMap;
  }

}
