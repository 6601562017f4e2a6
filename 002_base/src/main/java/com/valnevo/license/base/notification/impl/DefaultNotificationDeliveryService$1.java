/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valnevo.license.base.notification.impl;

class DefaultNotificationDeliveryService$1 {
}
