/*
 * Declares membership operations on a mailing list, each keyed by list address and user address:
 * registering with a password, activating, deactivating, unregistering and listing active users.
 * Every method may throw.
 */
package com.valnevo.license.base.support;

public interface IMailingListManager {

	boolean isUserRegistered(String mailingListAddress, String userAddress)	throws Exception;
	
	boolean isUserActive(String mailingListAddress, String userAddress) throws Exception;

	void activateUser(String mailingListAddress, String userAddress) throws Exception;

	void deactivateUser(String mailingListAddress, String userAddress) throws Exception;

	void registerUser(String mailingListAddress, String userAddress, String password) throws Exception;

	void unregisterUser(String mailingListAddress, String userAddress) throws Exception;
	
	String[] getActiveUsers(String mailingListAddress) throws Exception;

}
