package com.valnevo.license.base.generation.templates;

/**
 * A class to represent property templates used by the <code>ModuleTemplate</code>
 * class.
 * <br>
 */
public class PropertyTemplate {
}
