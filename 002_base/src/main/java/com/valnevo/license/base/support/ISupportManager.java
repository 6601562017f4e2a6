/*
 * Declares handling of an incoming support message for a destination address and deactivation of
 * list users whose support licenses expired.
 */
package com.valnevo.license.base.support;

public interface ISupportManager {

	ProcessingResult processSupportMessage(String destEmailAddress, SupportMessage supportMessage) throws SupportManagerException;
	
	String[] deactivateUsersForExpiredSupportLicenses(String listName) throws SupportManagerException;
	
}
