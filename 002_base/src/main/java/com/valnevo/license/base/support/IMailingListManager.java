package com.valnevo.license.base.support;

/**
 * User membership and activation on named mailing lists, keyed by list name and email.
 */
public interface IMailingListManager {

	boolean isUserRegistered(String listName, String email)	throws Exception;
	
	boolean isUserActive(String listName, String email) throws Exception;

	void activateUser(String listName, String email) throws Exception;

	void deactivateUser(String listName, String email) throws Exception;

	void registerUser(String listName, String email, String name) throws Exception;

	void unregisterUser(String listName, String email) throws Exception;
	
	String[] getActiveUsers(String listName) throws Exception;

}
