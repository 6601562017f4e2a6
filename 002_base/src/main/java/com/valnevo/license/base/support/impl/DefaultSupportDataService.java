/*
 * Reads and writes support licenses, notification templates, advertisement send dates and mailing
 * list registrations in an SQL database. Each operation is wrapped in an anonymous DBQuery that
 * sets its statement and result set through setters and is then run by
 * DBMgr.executeQueryAndRelease or DBMgr.executeAndRelease. Every read that returns SupportLicense
 * objects goes through querySupportLicenses, which turns each row into a SupportLicense and, given
 * a sender address, keeps only licenses whose allowed address list matches it. The
 * support_license.date_checked column is shared: the expiration mail date methods read and write
 * it, and the evaluation expiry query returns only licenses where it is still null. Upserts decide
 * between update and insert by first checking for an existing row.
 */
package com.valnevo.license.base.support.impl;

import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.MailingListRegistration;
import com.valnevo.license.base.data.NotificationTemplate;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.data.dbquery.DBMgr;
import com.valnevo.license.base.data.dbquery.DBQuery;
import com.valnevo.license.base.support.ISupportDataService;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Default implementation of ISupportDataService using an SQL database.
 */
public class DefaultSupportDataService implements ISupportDataService {

	//-------------------------------------------------------------------------
	//	SQL names
	//-------------------------------------------------------------------------
	
	private static final String SUPPORT_LICENSE_ATTRIBUTE_LIST = "support_license.date_checked,support_license.number,support_license.date_shipped,support_license.validity_period,support_license.evaluation,support_license.autorenew,support_license.remarks,support_license.support_id,support_license.allowed_address_list";

	//-------------------------------------------------------------------------
	//	Code
	//-------------------------------------------------------------------------
	
	private static SupportLicense createSupportLicense(ResultSet resultSet) throws Exception {
		// Builds one license from the current row, reading the columns named in
		// SUPPORT_LICENSE_ATTRIBUTE_LIST, so a column read here must also appear in that list. The
		// Support is loaded by a separate DataService call for each row, and allowed_address_list
		// is split from its comma separated form into an array.
		return new SupportLicense(resultSet.getDate("date_checked"), resultSet.getString("number"), resultSet.getDate("date_shipped"), resultSet.getInt("validity_period"), resultSet.getBoolean("evaluation"), resultSet.getBoolean("autorenew"), resultSet.getString("remarks"),
				DataService.loadSupport(resultSet.getLong("support_id")), DataService.extractSingleCommaSeparatedAddresses(resultSet.getString("allowed_address_list")));
	}
	
	/**
	 * Looks up the send date for one mailing list and sender pair in advertisement_log.
	 */
	public Date getLastAdvertisementMailSentDate(String mailingListAddress, String senderAddress) throws Exception {
		DBQuery<Date> query = new DBQuery<Date>() {
			@Override
			public Date executeQuery() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("select last_advertisement_sent from advertisement_log where mailing_list_address = ? and sender_mail_address = ?"));
				getPreparedStatement().setString(1, mailingListAddress);
				getPreparedStatement().setString(2, senderAddress);
				setResultSet(getPreparedStatement().executeQuery());
				// Only the first matching row is read, and null is returned when the pair has no
				// row, which setLastAdvertisementMailSentDate treats as "not yet stored".
				if (getResultSet().first()) {
					return getResultSet().getDate("last_advertisement_sent");
				}
				return null;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	public void setLastAdvertisementMailSentDate(String mailingListAddress, String senderAddress, Date sentDate) throws Exception {
		// The existence check runs as its own query before the write query starts, and its outcome
		// is captured in a final local so the anonymous query can pick update or insert.
		final boolean alreadyInDB = getLastAdvertisementMailSentDate(mailingListAddress, senderAddress) != null;
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				if (alreadyInDB) {
					setStatement(DataService.getDBConnection().prepareStatement("update advertisement_log set last_advertisement_sent = ? where mailing_list_address = ? and sender_mail_address = ?"));
				} else {
					setStatement(DataService.getDBConnection().prepareStatement("insert into advertisement_log (last_advertisement_sent, mailing_list_address, sender_mail_address, id) values(?,?,?,?) "));
				}
				// Both statements list the date, mailing list and sender as placeholders one to
				// three in the same order, so the same bindings serve either branch; only the
				// insert has a fourth placeholder for the new id.
				getPreparedStatement().setDate(1, new java.sql.Date(sentDate.getTime()));
				getPreparedStatement().setString(2, mailingListAddress);
				getPreparedStatement().setString(3, senderAddress);
				if (!alreadyInDB) {
					getPreparedStatement().setLong(4, DataService.createUniqueId());
				}
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
	}
	
	/**
	 * Reads every support license and then keeps only those whose allowed address list matches the
	 * sender address, so a null sender returns all rows unfiltered.
	 */
	public SupportLicense[] getSupportLicenses(String senderAddress) throws Exception {
		String sqlQuery = "select " + SUPPORT_LICENSE_ATTRIBUTE_LIST + " from support_license";
		return querySupportLicenses(sqlQuery, senderAddress);
	}
	
	/**
	 * The mailing list address is the only bound placeholder and joins through the support table,
	 * while the sender address is applied afterwards as an in-memory filter rather than in SQL.
	 */
	public SupportLicense[] getSupportLicenses(String mailingListAddress, String senderAddress) throws Exception {
		String sqlQuery = "select " + SUPPORT_LICENSE_ATTRIBUTE_LIST + " from support_license, support where support_license.support_id = support.id and support.mailing_list_address = ?"; 
		return querySupportLicenses(sqlQuery, senderAddress, mailingListAddress);
	}
	
	/**
	 * Selects licenses whose end date, date_shipped plus validity_period days, falls between today
	 * and expiringWithinDays from now. For example, shipped with a validity of 365 days and
	 * expiringWithinDays 30, a license qualifies from day 335 through day 365 after shipping. Only
	 * licenses referenced by a product license whose upgrade_license_number is null are included.
	 */
	public SupportLicense[] getExpiringSupportLicenses(int expiringWithinDays) throws Exception {
		String sqlQuery = new StringBuilder()
			.append("select ").append(SUPPORT_LICENSE_ATTRIBUTE_LIST).append(" from support_license,product_license where ")
			.append(" adddate(support_license.date_shipped, interval support_license.validity_period - ").append(expiringWithinDays).append(" day) <= curdate() and ")
			.append("adddate(support_license.date_shipped, interval support_license.validity_period day ) >= curdate() and ")
			.append("product_license.support_license_number = support_license.number and ")
			.append("product_license.upgrade_license_number is null;")				
			.toString();
		// No placeholders and no sender filter, so querySupportLicenses runs this through a plain
		// statement and returns every matching row; a license referenced by several qualifying
		// product licenses can appear once per join row.
		return querySupportLicenses(sqlQuery, null);
	}

	/**
	 * Uses the same expiry window as getExpiringSupportLicenses but only for evaluation licenses
	 * whose date_checked is still null, so once a mail date is stored for a license it drops out
	 * of later results.
	 */
	public SupportLicense[] getExpiringEvalSupportLicenses(int expiringWithinDays) throws Exception {
		String sqlQuery = new StringBuilder()
			.append("select ").append(SUPPORT_LICENSE_ATTRIBUTE_LIST).append(" from support_license where ")
			.append(" evaluation = '1' and date_checked is null and adddate(support_license.date_shipped, interval support_license.validity_period - ").append(expiringWithinDays).append(" day) <= curdate() and ")
			.append("adddate(support_license.date_shipped, interval support_license.validity_period day ) >= curdate();")				
			.toString();
		return querySupportLicenses(sqlQuery, null);
	}

	/**
	 * Returns the first license with this number, or null when none exists; no sender filtering is
	 * applied.
	 */
	public static SupportLicense loadSupportLicense(String number) throws Exception {
		String sqlQuery = "select " + SUPPORT_LICENSE_ATTRIBUTE_LIST + " from support_license where number = ?";
		SupportLicense[] licenses = querySupportLicenses(sqlQuery, null, number);
		return licenses.length > 0 ? licenses[0] : null;		
	}

	/**
	 * Looks for a template with the given type and scope first and falls back to the global
	 * template of that type, stored with a null scope. For example, if scope "X" has no "expiry"
	 * template but a global "expiry" exists, the global one is returned; null means neither
	 * exists.
	 */
	public NotificationTemplate getNotificationTemplate(final String scope, final String type) throws Exception {
		assert(scope != null) : "Unspecified scope";
		assert(type != null) : "Unspecified type";
		String sqlQueryStart = "select id, type, scope, description, from_address, to_address_list, cc_address_list, bcc_address_list, subject, body from notification_template where type = ? and scope";
		DBQuery<NotificationTemplate> query = new DBQuery<NotificationTemplate>() {
			@Override
			public NotificationTemplate executeQuery() throws Exception {
				// The scope is compared with equals here, so this query can only match a scoped
				// template; global templates are found by the second query with "scope is null".
				setStatement(DataService.getDBConnection().prepareStatement("select id, type, scope, description, from_address, to_address_list, cc_address_list, bcc_address_list, subject, body from notification_template where type = ? and scope = ?"));
				getPreparedStatement().setString(1, type);
				getPreparedStatement().setString(2, scope);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()) {
					return createNotificationTemplate(getResultSet());
				}
				
				// If there is no support specific template then search his global counterpart 
				setStatement(DataService.getDBConnection().prepareStatement("select id, type, scope, description, from_address, to_address_list, cc_address_list, bcc_address_list, subject, body from notification_template where type = ? and scope is null"));
				getPreparedStatement().setString(1, type);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()) {
					return createNotificationTemplate(getResultSet());
				}
				return null;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}
    
    /**
     * Maps one notification_template row to a NotificationTemplate, splitting the three recipient
     * columns from their comma separated form into address arrays.
     */
    private NotificationTemplate createNotificationTemplate(ResultSet resultSet) throws Exception {
    	return new NotificationTemplate(
    						resultSet.getLong("id"),
    						resultSet.getString("type"), 
    						resultSet.getString("scope"), 
    						resultSet.getString("description"), 
    						resultSet.getString("from_address"),
    						DataService.extractSingleCommaSeparatedAddresses(resultSet.getString("to_address_list")), 
    						DataService.extractSingleCommaSeparatedAddresses(resultSet.getString("cc_address_list")), 
    						DataService.extractSingleCommaSeparatedAddresses(resultSet.getString("bcc_address_list")), 
    						resultSet.getString("subject"), 
    						resultSet.getString("body"));
    }
	
	/**
	 * Reads date_checked for the license number; null is returned both when no row exists and when
	 * the column is null.
	 */
	public Date getLastSupportLicensesExpirationMailSentDate(final SupportLicense supportLicense) throws Exception {
		DBQuery<Date> query = new DBQuery<Date>() {
			@Override
			public Date executeQuery() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("select date_checked from support_license where number = ?"));
				getPreparedStatement().setString(1, supportLicense.getNumber());
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()) {
					return getResultSet().getDate("date_checked");
				}
				return null;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	/**
	 * Delegates to the static store method so the same update is also reachable without an
	 * instance.
	 */
	public void setLastSupportLicenseExpirationMailSentDate(SupportLicense supportLicense, Date mailSentDate) throws Exception {
		storeLastSupportLicenseExpirationMailSentDate(supportLicense, mailSentDate);
	}
	
	/**
	 * Writes date_checked for the license number; a null date clears the column, which makes an
	 * evaluation license eligible again for getExpiringEvalSupportLicenses. Nothing happens if no
	 * row has that number.
	 */
	public static void storeLastSupportLicenseExpirationMailSentDate(final SupportLicense supportLicense, final Date mailSentDate) throws Exception {
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("update support_license set date_checked = ? " + " where number = ?"));
				getPreparedStatement().setDate(1, mailSentDate != null ? new java.sql.Date(mailSentDate.getTime()) : null);
				getPreparedStatement().setString(2, supportLicense.getNumber());
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
	}

	/**
	 * Returns the registration only if its row is marked inactive with active '0'; an active or
	 * absent registration yields null.
	 */
	public MailingListRegistration getDeactivatedMailingListRegistration(final String mailingListAddress, final String userAddress) throws Exception {
		DBQuery<MailingListRegistration> query = new DBQuery<MailingListRegistration>() {
			@Override
			public MailingListRegistration executeQuery() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("select mailing_list_address, user_mail_address, user_password from mailing_list_registration where active='0' and mailing_list_address = ? and user_mail_address = ?"));
				getPreparedStatement().setString(1, mailingListAddress);
				getPreparedStatement().setString(2, userAddress);
				setResultSet(getPreparedStatement().executeQuery());
				if (getResultSet().first()) {
					return new MailingListRegistration(getResultSet().getString("mailing_list_address"), getResultSet().getString("user_mail_address"), getResultSet().getString("user_password"));
				}
				return null;
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}
	
	/**
	 * Activation is done by deleting the registration row for the pair, so afterwards
	 * getDeactivatedMailingListRegistration no longer finds it.
	 */
	public void activateMailingListRegistration(final String mailingListAddress, final String userAddress) throws Exception {
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("delete from mailing_list_registration where mailing_list_address = ? and user_mail_address = ?"));
				getPreparedStatement().setString(1, mailingListAddress);
				getPreparedStatement().setString(2, userAddress);
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
	}
	
	/**
	 * First removes any row for the pair through activateMailingListRegistration, so at most one
	 * row results, then inserts a fresh row with a new id, the stored password and active set to
	 * '0'.
	 */
	public void deactivatedMailingListRegistration(final MailingListRegistration mailingListRegistration) throws Exception {
		activateMailingListRegistration(mailingListRegistration.getMailingListAddress(), mailingListRegistration.getUserAddress());
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("insert into mailing_list_registration(id, mailing_list_address, user_mail_address, user_password, active) values (?, ?, ?, ?, ?)"));
				getPreparedStatement().setLong(1, DataService.createUniqueId());
				getPreparedStatement().setString(2, mailingListRegistration.getMailingListAddress());
				getPreparedStatement().setString(3, mailingListRegistration.getUserAddress());
				getPreparedStatement().setString(4, mailingListRegistration.getUserPassword());
				getPreparedStatement().setString(5, "0");
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
	}

	/**
	 * Delegates the lookup by mailing list address to DataService.
	 */
	public Support getSupport(String mailingListAddress) throws Exception {
		return DataService.loadSupportWithMailingList(mailingListAddress);
	}
	

	/**
	 * Updates the row when the license number already exists, otherwise inserts it, and afterwards
	 * records a change history entry. The update does not touch evaluation or date_checked, so
	 * those keep their stored values; the insert sets evaluation and leaves date_checked unset.
	 * Boolean flags are stored as the strings "1" and "0".
	 */
	public static void storeSupportLicense(final SupportLicense supportLicense) throws Exception {
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				if (existsSupportLicense(supportLicense)) {
					setStatement(DataService.getDBConnection().prepareStatement("update support_license set validity_period = ?, date_shipped = ?, remarks = ?, support_id = ?, allowed_address_list = ?, autorenew = ? where number = ?"));
					getPreparedStatement().setInt(1, supportLicense.getValidityPeriod());
					getPreparedStatement().setDate(2, new java.sql.Date(supportLicense.getDateShipped().getTime()));
					getPreparedStatement().setString(3, supportLicense.getRemarks());
					getPreparedStatement().setLong(4, supportLicense.getSupport().getId());
					getPreparedStatement().setString(5, DataService.combineAddressesToCommaSeparatedStrings(supportLicense.getAllowedAddressList()));
					getPreparedStatement().setString(6, supportLicense.isAutorenew() ? "1" : "0");
					getPreparedStatement().setString(7, supportLicense.getNumber());
				} else {
					setStatement(DataService.getDBConnection().prepareStatement("insert into support_license (number, date_shipped, evaluation, validity_period, remarks, support_id, allowed_address_list, autorenew) values (?, ?, ?, ?, ?, ?, ?, ?)"));
					getPreparedStatement().setString(1, supportLicense.getNumber());
					getPreparedStatement().setDate(2, new java.sql.Date(supportLicense.getDateShipped().getTime()));
					getPreparedStatement().setString(3, supportLicense.isEvaluation() ? "1" : "0");
					getPreparedStatement().setInt(4, supportLicense.getValidityPeriod());
					getPreparedStatement().setString(5, supportLicense.getRemarks());
					getPreparedStatement().setLong(6, supportLicense.getSupport().getId());
					getPreparedStatement().setString(7, DataService.combineAddressesToCommaSeparatedStrings(supportLicense.getAllowedAddressList()));
					getPreparedStatement().setString(8, supportLicense.isAutorenew() ? "1" : "0");
				}
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
		// Runs after the license write has completed, so the existence check inside the history
		// method sees the row just stored.
		storeSupportLicenseChangeHistory(supportLicense);
	}

	/**
	 * Appends a history row with a new id, today's date and the license's current validity period,
	 * keeping a trail of validity changes for each license number.
	 */
	private static void storeSupportLicenseChangeHistory(final SupportLicense supportLicense) throws Exception {
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				if (existsSupportLicense(supportLicense)) {
					setStatement(DataService.getDBConnection().prepareStatement("insert into support_license_changes_history (id, support_license_number, change_date, validity_period) values (?, ?, ?, ?)"));
					getPreparedStatement().setLong(1, DataService.createUniqueId());
					getPreparedStatement().setString(2, supportLicense.getNumber());
					getPreparedStatement().setDate(3, new java.sql.Date(Calendar.getInstance().getTime().getTime()));
					getPreparedStatement().setInt(4, supportLicense.getValidityPeriod());
				}
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
	}

	/**
	 * Deletes history rows before the license row, so nothing in support_license_changes_history
	 * still refers to the license number; a null license does nothing.
	 */
	public static void deleteSupportLicense(final SupportLicense license) throws Exception {
		if (license != null) {
			DBQuery<Void> query = new DBQuery<Void>() {
				@Override
				public void execute() throws Exception {
					setStatement(DataService.getDBConnection().prepareStatement("delete from support_license_changes_history where support_license_number = ?"));
					getPreparedStatement().setString(1, license.getNumber());
					getPreparedStatement().execute();
				}
			};
			DBMgr.executeAndRelease(query);
			query = new DBQuery<Void>() {
				@Override
				public void execute() throws Exception {
					setStatement(DataService.getDBConnection().prepareStatement("delete from support_license where number = ?"));
					getPreparedStatement().setString(1, license.getNumber());
					getPreparedStatement().execute();
				}
			};
			DBMgr.executeAndRelease(query);
		}
	}

	/**
	 * Deletes the support license only if every product license referring to it has the given
	 * product license's number. For example, if product licenses A and B both refer to it and A is
	 * passed, it is kept; if only A refers to it, or none does, it is deleted.
	 */
	public static void deleteSupportLicenseWithCondition(final SupportLicense supportLicense, final ProductLicense productLicense) throws Exception {
		if (supportLicense != null) {
			DBQuery<Void> query = new DBQuery<Void>() {
				@Override
				public void execute() throws Exception {
					setStatement(DataService.getDBConnection().prepareStatement("select number from product_license where support_license_number = ?"));
					getPreparedStatement().setString(1, supportLicense.getNumber());
					setResultSet(getPreparedStatement().executeQuery());
					boolean canBeDeleted = true;
					while (getResultSet().next()) {
						String parentLicenseNumber = getResultSet().getString("number");
						if (!parentLicenseNumber.equals(productLicense.getNumber())) {
							canBeDeleted = false;
						}
					}
					if (canBeDeleted) {
						// The delete runs as its own DBQuery calls from inside this query's
						// execute method, while this query's result set has already been fully
						// read.
						deleteSupportLicense(supportLicense);
					}
				}
			};
			DBMgr.executeAndRelease(query);
		}
	}

	/**
	 * Replaces any stored template with the same type and scope by deleting first and then
	 * inserting, using two separate queries run in that order.
	 */
	public static void storeNotificationTemplate(final NotificationTemplate notificationTemplate) throws Exception {
		assert(notificationTemplate != null) : "Unspecified notification template";
		assert(notificationTemplate.getType() != null) : "Unspecified notification template type";
		DBQuery<Void> query = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				// Any template with the same type and scope (a null scope matching the global one) is
				// removed before the insert, which reuses the template's own id.
				setStatement(DataService.getDBConnection().prepareStatement("delete from notification_template where type = ? and scope <=> ?"));
				getPreparedStatement().setString(1, notificationTemplate.getType());
				getPreparedStatement().setString(2, notificationTemplate.getScope());
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query);
		DBQuery<Void> query2 = new DBQuery<Void>() {
			@Override
			public void execute() throws Exception {
				// The template's getFromSender value goes to from_address, and the recipient
				// arrays are joined back into comma separated strings, the inverse of
				// createNotificationTemplate.
				setStatement(DataService.getDBConnection().prepareStatement("insert into notification_template (id, type, scope, description, from_address, to_address_list, cc_address_list, bcc_address_list, subject, body) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
				getPreparedStatement().setLong(1, notificationTemplate.getId());
				getPreparedStatement().setString(2, notificationTemplate.getType());
				getPreparedStatement().setString(3, notificationTemplate.getScope());
				getPreparedStatement().setString(4, notificationTemplate.getDescription());
				getPreparedStatement().setString(5, notificationTemplate.getFromSender());
				getPreparedStatement().setString(6, DataService.combineAddressesToCommaSeparatedStrings(notificationTemplate.getToRecipients()));
				getPreparedStatement().setString(7, DataService.combineAddressesToCommaSeparatedStrings(notificationTemplate.getCcRecipients()));
				getPreparedStatement().setString(8, DataService.combineAddressesToCommaSeparatedStrings(notificationTemplate.getBccRecipients()));
				getPreparedStatement().setString(9, notificationTemplate.getSubject());
				getPreparedStatement().setString(10, notificationTemplate.getBody());
				getPreparedStatement().execute();
			}
		};
		DBMgr.executeAndRelease(query2);
	}

	/**
	 * True when at least one row has the license number; first() returns false on an empty result.
	 */
	private static boolean existsSupportLicense(final SupportLicense supportLicense) throws Exception {
		DBQuery<Boolean> query = new DBQuery<Boolean>() {
			@Override
			public Boolean executeQuery() throws Exception {
				setStatement(DataService.getDBConnection().prepareStatement("select number from support_license where number = ?"));
				getPreparedStatement().setString(1, supportLicense.getNumber());
				setResultSet(getPreparedStatement().executeQuery());
				return getResultSet().first();
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}


	// Parameters, if any, are bound in order to the query's placeholders.
	private static SupportLicense[] querySupportLicenses(final String sqlQuery, final String senderAddress, final String... parameters) throws Exception {
		DBQuery<SupportLicense[]> query = new DBQuery<SupportLicense[]>() {
			@Override
			public SupportLicense[] executeQuery() throws Exception {
				List<SupportLicense> result = new ArrayList<SupportLicense>();
				// Without parameters a plain statement runs the SQL text directly; with parameters
				// a prepared statement is used and each value is bound as a string to placeholder
				// i + 1.
				if (parameters.length == 0) {
					setStatement(DataService.createStatement());
					setResultSet(getStatement().executeQuery(sqlQuery));
				} else {
					setStatement(DataService.getDBConnection().prepareStatement(sqlQuery));
					for (int i = 0; i < parameters.length; i++) {
						getPreparedStatement().setString(i + 1, parameters[i]);
					}
					setResultSet(getPreparedStatement().executeQuery());
				}
				while (getResultSet().next()) {
					result.add(createSupportLicense(getResultSet()));
				}
				
				// A null senderAddress leaves the full result list unfiltered.
				List<SupportLicense> filteredResult = result;
				if (senderAddress != null) {
					filteredResult = filterSupportLicensesOnSenderAddress(result, senderAddress);
				}
				
				return filteredResult.toArray(new SupportLicense[filteredResult.size()]);
			}
		};
		return DBMgr.executeQueryAndRelease(query);
	}


	/**
	 * Builds a new list holding, in the original order, the licenses whose allowed address list
	 * matches the sender address.
	 */
	private static List<SupportLicense> filterSupportLicensesOnSenderAddress(List<SupportLicense> result, String senderAddress) {
		List<SupportLicense> filteredResult = new ArrayList<SupportLicense>();
		for (int i=0; i<result.size(); i++) {
			SupportLicense supportLicense = result.get(i);
			if (matchesAddress(senderAddress, supportLicense.getAllowedAddressList())) {
				filteredResult.add(supportLicense);
			}
		}
		return filteredResult;
	}


	/**
	 * A match means the address ends with one of the entries, so an entry can be a full address or
	 * just a trailing domain part. An empty array never matches, which excludes a license with no
	 * allowed addresses from filtered results.
	 */
	private static boolean matchesAddress(String address, String[] possibleEndSubstrings) {
		for (int i=0; i<possibleEndSubstrings.length; i++) {
			if (address.endsWith(possibleEndSubstrings[i])) {
				return true;
			}
		}
		return false;
	}
	

}
