package com.valnevo.license.base.generation.signature;

import com.valnevo.license.base.shared.util.Base64Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Creates the signature of a serialized license string
 * using the algorithm SHA1withDSA.
 * GenerateSignature creates a key out of a persisted PrivateKey and retrieves
 * a signature to be verified later on.
 * <br>
 */
public class GenerateSignature {
  private static final String PRIVATE_KEY_FILE = "ulclicense-privkey.txt";
  private static PrivateKey sPrivateKey;
  public static final String PREFERRED_ENCODING = "UTF-8";

  /**
   * Signs the bytes with SHA1withDSA using the private key from the classpath and returns the raw
   * signature bytes; callers do any Base64 encoding.
   */
  public static byte[] createSignature(byte[] content) throws Exception {
      PrivateKey priv = readStoredPrivateKey();
      /* retrieve a Signature Objects and sign the array of bytes */
      Signature dsa = Signature.getInstance("SHA1withDSA");
      dsa.initSign(priv);
      byte[] realSig = readByteArrayAndReturnSignature(content, dsa);
      return realSig;
  }

  private static PrivateKey readStoredPrivateKey() throws IOException, NoSuchAlgorithmException,
          InvalidKeySpecException {
    // The key is read once and kept in a static field, so later calls reuse it without touching
    // the resource again.
    if (sPrivateKey == null) {
      // The leading slash makes the lookup start at the classpath root, not at this class's
      // package.
      InputStream privateKeyStream = GenerateSignature.class.getResourceAsStream('/' + PRIVATE_KEY_FILE);
      byte[] privateKey = readKeyFromStream(privateKeyStream);
      // The resource must hold the Base64 text of a PKCS#8 encoded DSA key, which is what main
      // prints after the "Private Key : " label.
      PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKey);
      KeyFactory keyFactory = KeyFactory.getInstance("DSA");
      sPrivateKey = keyFactory.generatePrivate(privKeySpec);
    }
    return sPrivateKey;
  }

  private static byte[] readByteArrayAndReturnSignature(byte[] array, Signature dsa) throws SignatureException {
    dsa.update(array, 0, array.length);
    return dsa.sign();
  }

  private static byte[] readKeyFromStream(InputStream stream) throws IOException {
    StringBuffer encodedBase64Key = new StringBuffer();
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, PREFERRED_ENCODING));
    String line;
    // Line breaks are dropped, so the Base64 key may be wrapped over several lines of the file.
    while ((line = bufferedReader.readLine()) != null) {
      encodedBase64Key.append(line);
    }
    return Base64Utility.decode(encodedBase64Key.toString().getBytes(PREFERRED_ENCODING));
  }

  /**
   * Create the public and the private key used by <code>GenerateSignature</code>.
   * Prints both keys in base64 to the standard output.
   * @param args no command line args possible.
   * @throws java.security.NoSuchAlgorithmException if DSA is not available
   * @throws java.io.UnsupportedEncodingException if UTF-8 is not supported
   */
  public static void main(String[] args) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // Generates a new 1024-bit DSA pair. The private key goes into the resource file; the public
    // key is the one signatures are checked against.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DSA");
    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
    keyGen.initialize(1024, random);
    KeyPair pair = keyGen.generateKeyPair();
    PrivateKey privateKey = pair.getPrivate();
    PublicKey publicKey  = pair.getPublic();

    byte[] privateKeyEncoded = privateKey.getEncoded();
    byte[] base64PrivateKey = Base64Utility.encode(privateKeyEncoded);
    System.out.println("Private Key : " + new String(base64PrivateKey, PREFERRED_ENCODING));
    byte[] publicKeyEncoded = publicKey.getEncoded();
    byte[] base64PublicKey = Base64Utility.encode(publicKeyEncoded);
    System.out.println("Public Key  : " + new String(base64PublicKey, PREFERRED_ENCODING));
  }

}
