/*
 * Feeds hand-built licence texts to LicenseDeserializer and checks the message of each refusal,
 * and how decoded module data turns into a RuntimeLicense. A module block is framed by START and
 * END lines and carries numbered encoded-data and encoded-signature lines. RuntimeCheckTest also
 * uses moduleSignedWithAnotherKey to write a well-formed block whose signature comes from a newly
 * generated key.
 */
package com.valnevo.license.base.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valnevo.license.base.shared.RuntimeLicense;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class LicenseDeserializerTest {

    /**
     * Each marker ends with a newline, so blocks can be built by plain concatenation.
     */
    private static final String START = "--- START MODULE ---\n";
    private static final String END = "--- END MODULE ---\n";

    /**
     * Checked and unchecked exceptions both count as a refusal. The AssertionError from fail is
     * neither, so an accepted text fails the test.
     */
    private static String refusal(String licenseText) {
        try {
            LicenseDeserializer.fromFullModuleBlock(licenseText);
            fail("accepted: " + licenseText);
            return null;
        } catch (IOException | RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void textWithoutModulesIsRefused() {
        assertTrue(refusal("no license here").startsWith("No module block found"));
    }

    @Test
    public void endWithoutStartIsRefused() {
        // Data and the END line appear with no START line before them.
        assertTrue(refusal("encoded-data-00=YQ==\n" + END).startsWith("Premature end of license: missing --- START MODULE ---"));
    }

    @Test
    public void nonBase64DataIsRefused() {
        // Bad data in the first case and a bad signature in the second, so each decoding step is
        // checked on its own.
        assertTrue(refusal(START + "encoded-data-00=#not*base64#\nencoded-signature-00=YQ==\n" + END)
                .startsWith("Error decoding Base64 data"));
        assertTrue(refusal(START + "encoded-data-00=YQ==\nencoded-signature-00=#not*base64#\n" + END)
                .startsWith("Error decoding Base64 signature"));
    }

    /** A module block signed with a new key, as a licence text of another signer. */
    public static String moduleSignedWithAnotherKey(String clearData) throws Exception {
        // A new 1024-bit DSA key pair on each call, whose private key signs the clear data with
        // SHA1withDSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initSign(generator.generateKeyPair().getPrivate());
        // Signs the bytes in the default charset, the same ones Base64Utility.encode(String)
        // encodes, so data and signature match each other.
        dsa.update(clearData.getBytes());
        return START + clearData + "\nencoded-data-00=" + Base64Utility.encode(clearData)
                + "\nencoded-signature-00=" + new String(Base64Utility.encode(dsa.sign())) + "\n" + END;
    }

    @Test
    public void signatureOfAnotherKeyIsRefused() throws Exception {
        // A well-formed signature made with the wrong key gives the invalid-signature message.
        assertTrue(refusal(moduleSignedWithAnotherKey("module-type=core\nlicense=100042\n")).startsWith("Invalid module signature"));
        String data = Base64Utility.encode("module-type=core\nlicense=100042\n");
        // The signature value is valid Base64 but not a DSA signature, so the verification step
        // itself fails.
        assertTrue(refusal(START + "encoded-data-00=" + data + "\nencoded-signature-00=YWJj\n" + END)
                .startsWith("Unable to verify signature"));
    }

    @Test
    public void numberedPropertiesAreJoinedInOrder() throws Exception {
        RuntimeLicense license = LicenseDeserializer.fromDecodedModuleData(
                "license=SC-0701-42\nmodule-type=core\nevaluation\nuser-info-01=Smith\nuser-info-00=Ann \n");
        assertEquals("Ann Smith", license.getUserInfo());
        // Only the part after the last dash is kept: SC-0701-42 gives 42.
        assertEquals("42", license.getLicenseNumber());
        assertTrue(license.isEvaluation());
        try {
            // A numbered property whose suffix is not an integer is refused, with a message naming
            // the property.
            LicenseDeserializer.fromDecodedModuleData("app-limit-00=1\napp-limit-x=2\n");
            fail("not a line number");
        } catch (IOException e) {
            assertEquals("Illegal license format: 'x' is not an integer (property name: 'app-limit-x').", e.getMessage());
        }
    }

    @Test
    public void everyModuleBlockIsCheckedWhenReadTogether() throws Exception {
        // A licence frame around one module block whose content is no property line; that one bad
        // block makes the whole text invalid.
        String valid = "--- START LICENSE ---\n" + START + "broken" + END + "--- END LICENSE ---\n";
        assertFalse(LicenseDeserializer.areValidModuleBlocks(valid));
        // A text without any module block is not valid either.
        assertFalse(LicenseDeserializer.areValidModuleBlocks("no modules"));
    }
}
