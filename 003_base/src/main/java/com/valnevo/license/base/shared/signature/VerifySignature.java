package com.valnevo.license.base.shared.signature;

import com.valnevo.license.base.shared.util.Base64Utility;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class verifies the digital signature of a license file. The signature
 * uses the standard DSA algorithm. The verification of the signature is done
 * with a public key.
 *
 */
public class VerifySignature implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * @param content    the signed content
     * @param signature  the signature of the content
     * @return true if valid
     * @throws IOException if the signature couldn't be verified
     */
    public static boolean verifySignature(final String content, final byte[] signature) throws IOException {
        try {
            // Base64 encoded X.509 public key used for the verification
            final String publicKey = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAQZne0CBTeTCUkBPv1ofHZ7SpRrCOZtkVMAqB8FmOiE9zJqEqEHGeIkzUhIDxKtwSaILGGNxThnRlFZYkTrC8V995usEvIEpWnBrTWW5NEmIz5BLRfyzEv1JQEvXmpgZoze4rQpcHYncQlbyf3shovN19K/lyGIfCas1MW+fgFL0=";
            
            final byte[] publicKeyBytes = Base64Utility.decode(publicKey.getBytes());
            
            final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            final KeyFactory keyFactory = KeyFactory.getInstance("DSA");
            final Signature sig = Signature.getInstance("SHA1withDSA");
            sig.initVerify(keyFactory.generatePublic(pubKeySpec));

            sig.update(content.getBytes());
            return sig.verify(signature);
        } catch (final Exception e) {
            throw new IOException("Unable to verify signature : " + e.getMessage());
        }
    }

}
