/*
 * Defines a closed set of notification types as public static final instances, each carrying a
 * name string that get maps back to its instance. The private constructor keeps the set to the
 * constants declared here. A new type needs only a new constant, because get finds constants by
 * reflection over the declared fields.
 */
package com.valnevo.license.base.notification;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** A structured patter replacement for the generators of notifications */
public class NotificationType {

	public static final NotificationType NO_SUPPORT_LICENSE_AVAILABLE =
			new NotificationType("noSupportLicenseAvailable");
	public static final NotificationType SUPPORT_LICENSE_EXPIRED =
			new NotificationType("supportLicenseExpired");
	public static final NotificationType USER_NOT_REGISTERED =
			new NotificationType("userNotRegistered");
	public static final NotificationType USER_REGISTERED =
			new NotificationType("userRegistered");
	public static final NotificationType USER_REGISTERED_WHEN_GENERATING_SUPPORT_LICENSE =
			new NotificationType("userRegisteredWhenGeneratingSupportLicense");
	public static final NotificationType USER_DEACTIVATED =
			new NotificationType("userDeactivated");
	public static final NotificationType USER_REACTIVATED =
			new NotificationType("userReactivated");
	public static final NotificationType ADVERTISEMENT_AUTO_REPLY =
			new NotificationType("advertisementAutoReply");
	public static final NotificationType COMMERCIAL_PRODUCT_LICENSE_GENERATED =
			new NotificationType("commercialProductLicenseGenerated");
	public static final NotificationType EVALUATION_PRODUCT_LICENSE_GENERATED =
			new NotificationType("evaluationProductLicenseGenerated");
	public static final NotificationType COMMERCIAL_SUPPORT_LICENSE_GENERATED =
			new NotificationType("commercialSupportLicenseGenerated");
	public static final NotificationType EVALUATION_SUPPORT_LICENSE_GENERATED =
			new NotificationType("evaluationSupportLicenseGenerated");
	public static final NotificationType COMMERCIAL_SUPPORT_LICENSE_UPDATED =
			new NotificationType("commercialSupportLicenseUpdated");
	public static final NotificationType COMMERCIAL_SUPPORT_LICENSE_REQUESTED =
			new NotificationType("commercialSupportLicenseRequested");
	public static final NotificationType EVALUATION_SUPPORT_LICENSE_REQUESTED =
			new NotificationType("evaluationSupportLicenseRequested");

	private String fType;

	private NotificationType(final String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	@Override
	public String toString() {
		return getType();
	}

	/**
	 * Scans the declared fields on every call and returns the first static final NotificationType
	 * whose name equals value, comparing case-sensitively; e.g. get("userDeactivated") returns
	 * USER_DEACTIVATED. An unknown or null value ends in IllegalArgumentException.
	 */
	public static NotificationType get(final String value) {
		try {
			Field[] fields = NotificationType.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				int mod = field.getModifiers();
				// The static check keeps the instance field fType out, because field.get(null)
				// works only on static fields; the type check skips static constants of other
				// types.
				if (Modifier.isStatic(mod) && Modifier.isFinal(mod) && field.getType().equals(NotificationType.class)) {
					NotificationType candidate = (NotificationType) field.get(null);
					if (candidate.getType().equals(value)) {
						return candidate;
					}
				}
			}
		} catch (IllegalAccessException e) {
			// Do nothing, see below
		}

		// Also reached after an IllegalAccessException, which the catch above swallows.
		throw new IllegalArgumentException("No notification type found for '"+ value +"'");
	}
}
