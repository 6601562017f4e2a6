/*
 * Runs GenerateSignature.main with System.out captured and checks that the two printed keys form a
 * DSA pair: data signed with the first key verifies with the second.
 */
package com.valnevo.license.base.generation.signature;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;

/**
 * L7: main prints a matching DSA key pair in Base64.
 */
public class GenerateSignatureTest {

    @Test
    public void printedKeysSignAndVerify() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped and restored in finally, so a failing main does not leave later
        // tests writing into the buffer.
        PrintStream systemOut = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GenerateSignature.main(new String[0]);
        } finally {
            System.setOut(systemOut);
        }
        // Each of the first two lines holds a label, a colon and a Base64 key. The text after the
        // first colon is decoded, the first line as a PKCS#8 private key and the second as an
        // X.509 public key.
        String[] lines = out.toString("UTF-8").split("\n");
        byte[] privateKey = Base64.getDecoder().decode(lines[0].substring(lines[0].indexOf(':') + 1).trim());
        byte[] publicKey = Base64.getDecoder().decode(lines[1].substring(lines[1].indexOf(':') + 1).trim());
        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        Signature dsa = Signature.getInstance("SHA1withDSA");
        dsa.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        // Any sample bytes will do; verification passes only if the public key belongs to the
        // private one.
        dsa.update("license=SC-0700-1".getBytes());
        byte[] signature = dsa.sign();
        dsa.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)));
        dsa.update("license=SC-0700-1".getBytes());
        assertTrue(dsa.verify(signature));
    }
}
