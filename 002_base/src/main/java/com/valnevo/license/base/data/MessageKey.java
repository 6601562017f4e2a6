/*
 * Lists the keys a Message can carry; currently there is only the key for the support renewal
 * date.
 */
package com.valnevo.license.base.data;

public enum MessageKey {

    SUPPORT_RENEWAL_DATE;
}
