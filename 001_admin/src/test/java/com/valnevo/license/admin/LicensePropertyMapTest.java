/*
 * Adds three values under one name, two of them with the same type. This shows that a lookup by
 * name or by type gives null when nothing matches, and that howManyValues counts every value,
 * repeats of a type included, and 0 for an unknown name.
 */
package com.valnevo.license.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A7: values by name take the first added, values by type the first of that type.
 */
public class LicensePropertyMapTest {

    @Test
    public void valuesByNameAndType() {
        LicensePropertyMap map = new LicensePropertyMap();
        map.addProperty("app-limit", "1", "evaluation");
        map.addProperty("app-limit", "5", "commercial");
        map.addProperty("app-limit", "7", "commercial");
        assertEquals("1", map.getPropertyValue("app-limit"));
        assertEquals("5", map.getPropertyValue("app-limit", "commercial"));
        assertNull(map.getPropertyValue("app-limit", "subsidiary"));
        assertNull(map.getPropertyValue("server-count"));
        assertEquals(3, map.howManyValues("app-limit"));
        assertEquals(0, map.howManyValues("server-count"));
    }
}
