/*
 * Edits licences, support licences and clients through AdminDataService, then reads the stored
 * rows back with TestDatabase.query. Each test starts from reset data. It changes a
 * LicenseHandlingView fetched by view and passes it back to a store method. The queries compare
 * concatenated columns, so one assertion covers several fields.
 */
package com.valnevo.license.admin;

import static com.valnevo.license.base.TestDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.data.Client;

import java.sql.Date;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * A2: editing licences, their support and clients.
 */
public class AdminEditTest {

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
    }

    /**
     * Returns the first view that the admin search gives for the number as a prefix, with
     * evaluation argument 2 and no other filter (product id -1).
     */
    static LicenseHandlingView view(String number) throws Exception {
        return AdminDataService.getProductLicenseHandlingView(2, number, false, null, -1, null, null, null, null, null)[0];
    }

    @Test
    public void modifiableLicenseElementsAndDummyFlag() throws Exception {
        LicenseHandlingView view = view("1001");
        view.setLicenseRemarks("checked");
        view.setSiteLicenseInfo(10);
        // -1 is what the search reports for a licence without a second contact, and storing it is
        // expected to leave -1 in the column.
        view.setSecondContactId(-1);
        view.setClientId(3);
        AdminDataService.storeModifiableLicenseElements(view);
        assertEquals(Arrays.asList("checked|3|-1"), query("select concat_ws('|', remarks, client_id, second_contact_id) from product_license where number = '1001'"));
        // The site-licence value 10 is expected on the site-license property of each of the two
        // modules of 1001.
        assertEquals(Arrays.asList("10", "10"), query("select p.value from property p, module m where p.module_id = m.id and m.license_number = '1001' and p.name = 'site-license'"));
        // Each call flips the flag: the first call stores valid 0, and the second restores valid
        // 1.
        AdminDataService.setUnsetLicenseAsDummy("1001");
        assertEquals(Arrays.asList("0"), query("select valid from product_license where number = '1001'"));
        AdminDataService.setUnsetLicenseAsDummy("1001");
        assertEquals(Arrays.asList("1"), query("select valid from product_license where number = '1001'"));
    }

    @Test
    public void supportIsAddedWithoutNumberAndUpdatedWithOne() throws Exception {
        LicenseHandlingView withoutSupport = view("1002");
        withoutSupport.setSupportLicenseDateShipped(Date.valueOf("2026-01-01"));
        withoutSupport.setSupportLicenseValidityPeriod(200);
        withoutSupport.setSupportLicenseType("Premium");
        withoutSupport.setSupportLicenseAllowedAdresses("bob@freemail.example, @bob.example");
        AdminDataService.addOrUpdateSupportLicense(withoutSupport);
        // A support licence is created for 1002. "Premium" is stored as support_id 1, and the
        // space after the comma in the address list is dropped.
        assertEquals(Arrays.asList("2026-01-01|200|1|bob@freemail.example,@bob.example"), query("select concat_ws('|', s.date_shipped, s.validity_period, s.support_id, s.allowed_address_list) from support_license s, product_license l where l.support_license_number = s.number and l.number = '1002'"));

        LicenseHandlingView withSupport = view("1001");
        withSupport.setSupportLicenseValidityPeriod(500);
        withSupport.setAutorenew(false);
        withSupport.setSupportLicenseType("Community");
        AdminDataService.addOrUpdateSupportLicense(withSupport);
        // For the existing support S1, "Community" maps to support_id 2 and autorenew false to 0.
        // The address list was not set on the view, so it keeps its stored value.
        assertEquals(Arrays.asList("500|0|2|@acme.example"), query("select concat_ws('|', validity_period, autorenew, support_id, allowed_address_list) from support_license where number = 'S1'"));
        // The update is also expected to write a history row with the new validity period.
        assertEquals(Arrays.asList("500"), query("select validity_period from support_license_changes_history where support_license_number = 'S1'"));
    }

    @Test
    public void clientsAreCreatedAndUpdated() throws Exception {
        AdminDataService.createNewClient("carl@new.example", "Clark", "Carl", null, "New Ltd", null, null, null, null, null);
        assertEquals(6, AdminDataService.loadAllClients().length);
        Client bob = new Client(3, "Brown", "Robert", "bob@freemail.example");
        AdminDataService.updateClientDataWithoutChangingEmail(bob);
        try {
            // Taking the email of another client is refused with this message, whereas the unused
            // address in the next call is accepted.
            AdminDataService.updateClientDataWithChangedEmail(new Client(3, "Brown", "Robert", "ann@acme.example"));
            fail("email taken");
        } catch (Exception e) {
            assertEquals("Trying to add the same email to a new client without check", e.getMessage());
        }
        AdminDataService.updateClientDataWithChangedEmail(new Client(3, "Brown", "Robert", "robert@brown.example"));
        assertEquals(Arrays.asList("Robert|robert@brown.example"), query("select concat_ws('|', first_name, email) from client where id = 3"));
    }
}
