/*
 * Lazily holds one ISupportDataService, built from the configured class name on the first
 * getInstance call unless setInstance supplied one earlier; setInstance(null) makes the next call
 * build again.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.util.BaseConfig;

public class SupportDataService {
	private static ISupportDataService sInstance;

	public static ISupportDataService getInstance() {
		if (sInstance == null) {
			sInstance = ClassUtilities.createInstance(BaseConfig.SUPPORT_DATA_SERVICE_CLASS_NAME, ISupportDataService.class);
		}
		return sInstance;
	}
	
	public static void setInstance(ISupportDataService supportDataService) {
		sInstance = supportDataService;
	}
}
