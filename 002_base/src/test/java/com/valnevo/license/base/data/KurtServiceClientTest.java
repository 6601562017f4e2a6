/*
 * Checks client records in a test database that setUp resets before each test, so every test
 * starts from the same seeded rows. The tests create and update a client through KurtService and
 * read the stored columns back with TestDatabase.query. They check that a taken email or a blank
 * one is refused. They also check the support-renewal message of a seeded client and the extended
 * form of two stored licence numbers.
 */
package com.valnevo.license.base.data;

import static com.valnevo.license.base.TestDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.TestDatabase;
import com.valnevo.license.base.generation.LicenseGeneration;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * L4: clients through KurtService and LicenseGeneration.
 */
public class KurtServiceClientTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test because createAndUpdateClient inserts a client, and the other
        // tests rely on seeded ids such as 2 and 5.
        TestDatabase.reset();
    }

    @Test
    public void createAndUpdateClient() throws Exception {
        long id = KurtService.createClient("carl@new.example", "Clark", "Carl", "Road 2", "New Ltd", "3000 Bern", "CH", null, null, null);
        // The query joins first name, company and email with '|', so a single string of the form
        // first|company|email compares all three updated columns at once.
        KurtService.updateClient(id, "carl@other.example", "Clark", "Carlo", null, "Other Ltd", null, null, null, null, null);
        assertEquals(Arrays.asList("Carlo|Other Ltd|carl@other.example"), query("select concat_ws('|', first_name, company, email) from client where id = ?", id));
        try {
            // This email already belongs to the seeded client with id 2, so createClient throws,
            // and the exact message is asserted.
            KurtService.createClient("ann@acme.example", "Smith", "Ann", null, null, null, null, null, null, null);
            fail("email taken");
        } catch (Exception e) {
            assertEquals("Client with email 'ann@acme.example' already exists.", e.getMessage());
        }
    }

    @Test
    public void readOrCreateClientKeepsNamesAndRefusesBlankEmail() throws Exception {
        // readOrCreateClient finds the seeded client by email and returns id 2. The query shows
        // that the stored last name stayed as seeded while the address took the new value.
        Client client = LicenseGeneration.readOrCreateClient("ann@acme.example", "Other", "Name", "New Street", "Acme", null, null, null, null, null);
        assertEquals(2, client.getId());
        assertEquals(Arrays.asList("Smith|New Street"), query("select concat_ws('|', last_name, address) from client where id = 2"));
        try {
            // A whitespace-only email counts as unspecified and is refused with
            // IllegalArgumentException.
            LicenseGeneration.readOrCreateClient(" ", "A", "B", null, null, null, null, null, null, null);
            fail("blank email");
        } catch (IllegalArgumentException e) {
            assertEquals("Unspecified email address.", e.getMessage());
        }
    }

    @Test
    public void messagesHoldTheNearestFutureSupportRenewal() throws Exception {
        List<Message> messages = KurtService.getMessagesForClient(2);
        assertEquals(1, messages.size());
        assertEquals(MessageKey.SUPPORT_RENEWAL_DATE, messages.get(0).getMessageKey());
        // The expected renewal is today plus 15 days; only the day of year is compared, so the
        // time of day in the stored date does not matter.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 15);
        Calendar renewal = Calendar.getInstance();
        renewal.setTime((Date) messages.get(0).getArguments()[0]);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), renewal.get(Calendar.DAY_OF_YEAR));
        // the reseller holds no licence
        assertTrue(KurtService.getMessagesForClient(5).isEmpty());
        // The short stored number is turned into its full form, and the prefix differs per
        // licence: 1001 becomes SC-0600-1001, while 1010 becomes SCP-0700-1010.
        assertEquals("SC-0600-1001", KurtService.getExtendedLicenseNumber("1001"));
        assertEquals("SCP-0700-1010", KurtService.getExtendedLicenseNumber("1010"));
    }
}
