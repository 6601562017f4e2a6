/*
 * Turns product licenses into a plain-text module-block format. For each module it writes clear
 * "name=value" lines, then the Base64 of those lines as numbered "encoded-data-NN" lines, then a
 * DSA signature of the same clear text as numbered "encoded-signature-NN" lines, all between
 * START/END MODULE markers. Long module property values and both encoded blocks are split so that
 * each numbered line fits in 68 characters. The finished license text is checked with
 * LicenseDeserializer before it is returned.
 */
package com.valnevo.license.base.generation.util;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.ExtendedNumberGenerator;
import com.valnevo.license.base.data.Module;
import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.generation.signature.GenerateSignature;
import com.valnevo.license.base.shared.Constants;
import com.valnevo.license.base.shared.crypt.AESPlusBase64;
import com.valnevo.license.base.shared.util.Base64Utility;
import com.valnevo.license.base.shared.util.LicenseDeserializer;
import com.valnevo.license.shared.StringUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Responsible for creating the module block serialization of a given license
 * to be sent by mail.
 * <br>
 */
public class LicenseSerializer {

  /**
   * Limit for a split "name=value" line, counting the name and the '=' but not the newline.
   */
  private static final int MAX_LINE_LENGTH = 68;

  /**
   * Replacements for accented letters in client names; any character not in this map is copied
   * unchanged by purgeSpecialCharacters.
   */
  static private Map<Character, String> sMapSpecialCharacters;

  static {
    sMapSpecialCharacters = new HashMap<Character, String>();
    sMapSpecialCharacters.put(new Character('\u00fc'), "ue");
    sMapSpecialCharacters.put(new Character('\u00e4'), "ae");
    sMapSpecialCharacters.put(new Character('\u00f6'), "oe");
    sMapSpecialCharacters.put(new Character('\u00e0'), "a");
    sMapSpecialCharacters.put(new Character('\u00e1'), "a");
    sMapSpecialCharacters.put(new Character('\u00f2'), "o");
    sMapSpecialCharacters.put(new Character('\u00e8'), "e");
    sMapSpecialCharacters.put(new Character('\u00e9'), "e");
    sMapSpecialCharacters.put(new Character('\u00eb'), "e");
  }

  /**
   * Concatenates each license's own START/END LICENSE text between list markers, so every license
   * must have a product. An empty iterable yields only the two marker lines. Each license is
   * validated on its own; the list text is not.
   */
  public static String asFullModuleBlocks(Iterable<ProductLicense> productLicenses) throws Exception {

    assert productLicenses != null : "Unspecified product licenses.";

    StringBuilder result = new StringBuilder();
    result.append("--- START LICENSE LIST ---").append('\n');
    for (ProductLicense productLicense : productLicenses) {
      result.append(asFullModuleBlocks(productLicense));
    }
    result.append("--- END LICENSE LIST ---").append('\n');
    return result.toString();
    
  }

  /**
   * Family type and version come from the license's product. With assertions disabled, a null
   * product fails with a NullPointerException on the next line.
   */
  public static String asFullModuleBlocks(ProductLicense productLicense) throws Exception {
    Product product = productLicense.getProduct();
    assert product != null : "Unspecified product";
    return asFullModuleBlocks(productLicense, product.getProductFamilyType(), product.getVersion());
  }

  /**
   * clearData is rebuilt for every module, so each module's encoded data and signature cover only
   * that module's lines. A license with no modules yields just the START/END LICENSE lines.
   */
  public static String asFullModuleBlocks(ProductLicense productLicense, String productFamilyType, String productVersion) throws Exception {
    StringBuffer result = new StringBuffer();
    result.append("--- START LICENSE ---").append('\n');
    Module[] modules = productLicense.getModules();
    for (int i = 0; i < modules.length; i++) {
      StringBuffer clearData = new StringBuffer();
      // The license number is formatted from the family type and version passed in, which may
      // differ from the product's own values.
      appendProperty(clearData, "license",
              ExtendedNumberGenerator.toExtendedNumber(productLicense, productFamilyType, productVersion));
      appendProperty(clearData, "module-type", modules[i].getType());
      Product product = productLicense.getProduct();
      // Licenses built from a template id have no product, so the product-name, normalized-name
      // and product-version lines are omitted for them.
      if (product != null) {
        appendProperty(clearData, "product-name", product.getName());
        String normalizedName = product.getNormalizedName();
        if (!StringUtils.isBlank(normalizedName)) {
          appendProperty(clearData, "normalized-name", normalizedName);
        }
        appendProperty(clearData, "product-version", product.getVersion());
      }
      appendProperty(clearData, "user-info", createUserInfo(productLicense));
      appendProperty(clearData, "date-shipped",
              Constants.getDateFormat().format(productLicense.getDateShipped()));
      if (productLicense.isEvaluation()) {
        // The evaluation flag is a bare name with no '='.
        appendProperty(clearData, "evaluation");
      }
      // Lines follow the map's iteration order, and the signature covers exactly that order.
      Map<String, String> properties = modules[i].getProperties();
      Iterator<String> iterator = properties.keySet().iterator();
      while (iterator.hasNext()) {
        String name = iterator.next();
        String value = properties.get(name);
        // A null value is written as a bare name. Any other value is encrypted first when
        // ProductLicense marks the name as crypted, and is then split if it is too long.
        if (value != null) {
          appendPossiblyLongProperty(clearData, name, cryptIfNeeded(name, value));
        } else {
          appendProperty(clearData, name);
        }
      }
      result.append("--- START MODULE ---").append('\n');
      result.append(clearData.toString());
      result.append('\n');
      // The data block and the signature are both built from the same clear text; the signature is
      // taken over the clear text, not over the Base64.
      appendEncodedData(result, generateEncodedData(clearData.toString()));
      result.append('\n');
      appendEncodedSignature(result, generateEncodedSignature(clearData.toString()));
      result.append('\n');
      result.append("--- END MODULE ---").append('\n');
    }
    result.append("--- END LICENSE ---").append('\n');
    // If the deserializer rejects the text, an exception is thrown and no text is returned.
    if (!LicenseDeserializer.areValidModuleBlocks(result.toString())) {
      //should never occur.
      throw new Exception("Illegal license format produced by license serializer");
    }

    return result.toString();
  }

  private static String cryptIfNeeded(String name, String value) throws Exception {
    if (ProductLicense.isCryptedProperty(name)) {
      return AESPlusBase64.encode(value);
    }
    return value;
  }

  private static void appendPossiblyLongProperty(StringBuffer result, String propertyName, String propertyValue) {
    // Example: the name "serial" allows 68-6-1=61 characters on a single line. A 62-character
    // value is split instead, and the split lines allow 68-9-1=58 characters each, giving
    // serial-00 with 58 characters and serial-01 with 4.
    if (propertyValue.length() > computeMaxValueLength(MAX_LINE_LENGTH, propertyName.length())) {
      Map<String, String> blockDataLines = createBlockData(propertyName, propertyValue, MAX_LINE_LENGTH);
      appendBlockData(blockDataLines, result);
    } else {
      appendProperty(result, propertyName, propertyValue);
    }
  }

  private static void appendEncodedSignature(StringBuffer result, String encodedSignature) {
    Map<String, String> blockDataLines = createBlockData("encoded-signature", encodedSignature, MAX_LINE_LENGTH);
    appendBlockData(blockDataLines, result);
  }

  private static void appendEncodedData(StringBuffer result, String encodedData) {
    Map<String, String> blockDataLines = createBlockData("encoded-data", encodedData, MAX_LINE_LENGTH);
    appendBlockData(blockDataLines, result);
  }

  /**
   * Returns a map with the lines representing the block data stored in <code>blockData</code> using
   * the name <code>namePrefix</code> as basis to define the block data names "namePrefix-xx" where xx
   * is a two digit ascending and consecutive number starting by 00.
   * @param namePrefix the name common prefix to all block data names.
   * @param blockData the data to be splitted into lines
   * @param maxLineLength the maximum length in chars per line
   * @return a map containing the line names and values.
   */
  protected static Map<String, String> createBlockData(String namePrefix, String blockData, int maxLineLength) {
    // The suffix is two digits wide, so "-01" has the length of any suffix up to 99.
    int nameLength = (namePrefix + "-" + "01").length(); //the length of the longest name
    int valueLength = computeMaxValueLength(maxLineLength, nameLength);

    // Example: 200 Base64 characters with the prefix "encoded-data" give names of 15 characters
    // and values of 68-15-1=52, so 4 lines of 52, 52, 52 and 44. Empty data gives an empty map.
    int nrOfLines = (int) Math.ceil(blockData.length() / (double) valueLength);

    DecimalFormat numberFormat = new DecimalFormat("00");

    // TreeMap sorts by name; the zero-padded suffixes keep that sort equal to the numeric order.
    Map<String, String> resultMap = new TreeMap<String, String>();
    for (int i = 0; i < nrOfLines; i++) {
      String name = namePrefix + "-" + numberFormat.format(i);
      String value = blockData.substring(0, Math.min(valueLength, blockData.length()));
      blockData = blockData.substring(value.length());
      resultMap.put(name, value);
    }
    return resultMap;
  }

  private static int computeMaxValueLength(int maxLineLength, int nameLength) {
    return maxLineLength - nameLength - "=".length();
  }

  /**
   * The keys are iterated in the TreeMap's sorted order, so the numbered lines come out in
   * sequence.
   */
  private static void appendBlockData(Map<String, String> blockDataLines, StringBuffer result) {
    Iterator<String> iterator = blockDataLines.keySet().iterator();
    while (iterator.hasNext()) {
      String name = iterator.next();
      String value = blockDataLines.get(name);
      appendProperty(result, name, value);
    }
  }

  /**
   * Builds "Last First <email>". The first name and email are added only when not blank, and only
   * the names pass through purgeSpecialCharacters. A null last name fails inside
   * purgeSpecialCharacters.
   */
  private static String createUserInfo(ProductLicense productLicense) {
    Client client = productLicense.getClient();
    StringBuilder builder = new StringBuilder(purgeSpecialCharacters(client.getLastName()));

    String firstName = client.getFirstName();
    if (!StringUtils.isBlank(firstName)) {
      builder.append(" ").append(purgeSpecialCharacters(firstName));
    }

    String email = client.getEmail();
    if (!StringUtils.isBlank(email)) {
      builder.append(" <").append(email).append(">");
    }
    return builder.toString();
  }

  /**
   * Checks each character separately, e.g. "ü" becomes "ue" and "é" becomes "e", so the result can
   * be longer than the input.
   */
  protected static String purgeSpecialCharacters(String s) {
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      String mappedTo = sMapSpecialCharacters.get(new Character(s.charAt(i)));
      if (mappedTo == null) {
        stringBuffer.append(s.charAt(i));
      } else {
        stringBuffer.append(mappedTo);    
      }
    }
    return stringBuffer.toString();
  }

  /**
   * Generates a Base64 encoded block from the given string.
   */
  private static String generateEncodedData(final String clearData) {
    return Base64Utility.encode(clearData);
  }

  /**
   * Generates the encoded signature using the SHA1withDSA algorithm. The signature
   * is not generated from the encoded data but from the clearData. 
   */
  private static String generateEncodedSignature(final String clearData) throws Exception {
    // getBytes() and new String use the platform default charset, so the signed bytes of non-ASCII
    // clear text depend on that charset.
    return new String(com.valnevo.license.base.shared.util.Base64Utility.encode(GenerateSignature.createSignature(clearData.getBytes())));
  }

  private static void appendProperty(StringBuffer result, String name, String value) {
    result.append(name + "=" + value).append('\n');
  }

  private static void appendProperty(StringBuffer result, String name) {
    result.append(name).append('\n');
  }

}
