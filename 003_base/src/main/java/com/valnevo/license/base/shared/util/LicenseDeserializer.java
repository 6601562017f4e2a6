package com.valnevo.license.base.shared.util;

import com.valnevo.license.base.shared.RuntimeLicense;
import com.valnevo.license.shared.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * LicenseDeserializer, creates {@link com.valnevo.license.base.shared.RuntimeLicense} instances from a given string which contains one or more encoded
 * license module blocks. Basic license deserializing capabilities are given, based on the license data.
 */
public class LicenseDeserializer {

    private static final String PROPERTY_SEPARATOR = "=";
    private static final String FIRST_NUMBERED_AFFIX = "-00";
    private static final String PROPERTY_NUMBER_SEPARATOR = "-";
    private static final String ENCODED_BLOCK_START_MARKER = "--- START MODULE ---";
    private static final String ENCODED_BLOCK_END_MARKER = "--- END MODULE ---";
    private static final String ENCODED_DATA_PREF = "encoded-data";
    private static final String ENCODED_SIGNATURE_PREF = "encoded-signature";
    private static final String LICENSE_NUMBER_PROP = "license";
    private static final String MODULE_TYPE_PROP = "module-type";

    private LicenseDeserializer() {
    }


    /**
     * Decode a single module license string and creates a {@link RuntimeLicense}.
     *
     * @param fullSingleModuleBlock The raw module block
     * @return A {@link RuntimeLicense} for the given module block
     * @throws java.io.IOException if there's a problem with the given string/decoding/parsing it contains an invalid module
     */
    public static RuntimeLicense fromFullModuleBlock(String fullSingleModuleBlock) throws IOException {
        final Map<String, DecodedModule> moduleBlocks = extractModuleDecodedBlocksAndSignatures(fullSingleModuleBlock);
        if (moduleBlocks.size() == 0) {
            throw new IOException("No module block found");
        }
        final DecodedModule decodedModule = new ArrayList<DecodedModule>(moduleBlocks.values()).get(0);
        // check that the signature of this module is valid.
        if (!decodedModule.isValidModule()) {
            throw new IOException("Invalid module block");
        }
        return new RuntimeLicense(createNormalizedProperties(decodedModule.getDecodedData()));
    }

    /**
     * Creates a {@link RuntimeLicense} from the given string which should contain a single module block in compatible module/property format
     *
     * @param decodedModuleBlock The decoded module.
     * @return A RuntimeLicense based on the given string.
     * @throws java.io.IOException if there's a problem with the given string i.e empty, no modules found, etc
     */
    public static RuntimeLicense fromDecodedModuleData(String decodedModuleBlock) throws IOException {
        return new RuntimeLicense(createNormalizedProperties(decodedModuleBlock));
    }

    /**
     * Creates a {@link RuntimeLicense} from the given string which should contain a single module block in compatible module/property format
     *
     * @param decodedModule The decoded module.
     * @return A RuntimeLicense based on the given string.
     * @see {@link #fromDecodedModuleData(String)}
     */
    public static RuntimeLicense fromDecodedModuleData(DecodedModule decodedModule) throws IOException {
        return new RuntimeLicense(createNormalizedProperties(decodedModule.getDecodedData()));
    }

    /**
     * @param moduleType         the type of module data that wants to be extracted
     * @param fullLicenseBlock the raw license block where the given module type should be extracted from
     * @return the decoded data of the given module type or null if the module type wasn't found
     * @throws IOException if the given license block is empty, invalid or isn't signed or the given moduleType contains some characters
     *                     which aren't allowed in java properties and therefore not interpretable
     */
    public static String extractDecodedModuleData(String moduleType, String fullLicenseBlock) throws IOException {
        final DecodedModule decodedModule = extractDecodedModule(moduleType, fullLicenseBlock);
        if (decodedModule == null) {
            return null;
        }
        return decodedModule.getDecodedData();
    }

    /**
     * Extract the raw module (concat more than one module with property "encoded-data" for example) for the given module type.
     *
     * @param moduleType         the module type
     * @param fullLicenseBlock the license with different modules from which should be extract the given module type
     * @return the full raw module
     * @throws IOException if the given license has an invalid signature or if the given moduleType contains some characters
     *                     which aren't allowed in java properties and therefore not interpretable
     */
    public static String extractFullModuleBlock(String moduleType, String fullLicenseBlock) throws IOException {
        final DecodedModule decodedModule = extractDecodedModule(moduleType, fullLicenseBlock);
        if (decodedModule == null) {
            return null;
        }
        return decodedModule.getFullModuleBlock();
    }

    /**
     * Extract the decoded module (with raw module data) and the
     * decoded signature.
     *
     * @param moduleType         the module type that wants to be extracted
     * @param fullLicenseBlock the license block
     * @return a {@link com.valnevo.license.base.shared.util.DecodedModule} which contains the raw module data and the decoded
     *         signature for the given moduleType
     * @throws IOException if the given module data isn't valid or is empty
     */
    public static DecodedModule extractDecodedModule(String moduleType, String fullLicenseBlock) throws IOException {
        assert !StringUtils.isBlank(moduleType) : "Module type is blank";
        assert !StringUtils.isBlank(fullLicenseBlock) : "Full license block is blank";

        final Map<String, DecodedModule> moduleBlocks = extractModuleDecodedBlocksAndSignatures(fullLicenseBlock);
        return moduleBlocks.get(moduleType);
    }

    /**
     * Extract the full module of the given license. If the license has more than one module, the first one found is returned.
     *
     * @param fullLicenseBlock the raw license block
     * @return the raw module or null if no module was found
     * @throws IOException if something goes wrong while reading the properties (i.e invalid or empty property value)
     */
    public static String extractSingleFullModuleBlock(String fullLicenseBlock) throws IOException {
        final Map<String, DecodedModule> moduleBlocks = extractModuleDecodedBlocksAndSignatures(fullLicenseBlock);
        final Iterator<DecodedModule> decodedModuleIterator = moduleBlocks.values().iterator();
        if (decodedModuleIterator.hasNext()) {
            final DecodedModule decodedModule = decodedModuleIterator.next();
            return decodedModule.getFullModuleBlock();
        }
        return null;

    }

    /**
     * Determine if all the required module types are included in the given license block.
     *
     * @param moduleTypes                 a module types collection containing the decoded module types to check for.
     * @param fullLicenseBlock the raw license block with different modules
     * @return boolean as result.
     * @throws IOException if the given data is corrupt or not valid
     */
    public static boolean containsModuleBlocks(String[] moduleTypes, String fullLicenseBlock) throws IOException {
        final Map<String, DecodedModule> decodedModuleBlocks = extractModuleDecodedBlocksAndSignatures(fullLicenseBlock);
        return containsModuleBlocks(moduleTypes, decodedModuleBlocks);
    }

    /**
     * Determine if all the required module types are included in the given decoded modules.
     *
     * @param moduleTypes  a module types collection containing the decoded module types to check for.
     * @param decodedModuleBlocks The decoded modules, mapped by module type
     * @return boolean as result.
     * @throws IOException never thrown by this check
     */
    public static boolean containsModuleBlocks(String[] moduleTypes, Map<String, DecodedModule> decodedModuleBlocks) throws IOException {
        for (int i = 0; i < moduleTypes.length; i++) {
            if (!decodedModuleBlocks.containsKey(moduleTypes[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * Check if the given block contains modules that are (almost) valid (correct format). The current licensing system
     * works with properties and therefore isn't very secure regarding manipulating the stored members manually, but
     * checking the correct format is mostly enough for saving that there isn't any invalid license data. The signature
     * will also be checked but something more specifically doesn't be checked.
     *
     * @param stringWithModuleBlocks the full string with the encoded modules
     * @return true if the given license has valid modules in it
     * @throws IOException if there's a problem while decoding one the modules
     */
    public static boolean areValidModuleBlocks(String stringWithModuleBlocks) throws IOException {
        Map<String, DecodedModule> decodedModuleBlocks = null;
        try {
            decodedModuleBlocks = extractModuleDecodedBlocksAndSignatures(stringWithModuleBlocks);
        } catch (IOException e) {
            return false;
        }
        if (decodedModuleBlocks.size() < 1) {
            return false;
        }

        return checkLicenseNumberCorrespondenceBetweenDecodedModules(decodedModuleBlocks);
    }

    /**
     * Check if the given {@link com.valnevo.license.base.shared.util.DecodedModule} map is not empty and all modules
     * share the same license number. The current licensing system
     * works with properties and therefore isn't very secure regarding manipulating the stored members manually, but
     * checking the correct format is mostly enough for saving that there isn't any invalid license data.
     *
     * @param decodedModuleBlocks the modules collection to be checked.
     * @return Boolean result.
     * @throws IOException if there's a problem with the validation or something is wrong.
     */
    public static boolean areValidModuleBlocks(Map<String, DecodedModule> decodedModuleBlocks) throws IOException {
        if (decodedModuleBlocks.size() < 1) {
            return false;
        }

        return checkLicenseNumberCorrespondenceBetweenDecodedModules(decodedModuleBlocks);
    }


    /**
     * Extract (only) the full module blocks from the given license and return it for each module type as map.
     *
     * @param stringWithModuleBlocks the license which contains one or more modules
     * @return a map whose keys are the names of all module types encountered and whose values are the logical module blocks.
     * @throws IOException if the given license isn't valid or doesn't contains any module data
     */
    public static Map<String, String> extractFullModuleBlocks(String stringWithModuleBlocks) throws IOException {
        final Map<String, DecodedModule> moduleBlocksAndSignature = extractModuleDecodedBlocksAndSignatures(stringWithModuleBlocks);

        final Map<String, String> moduleBlocks = new HashMap<String, String>();
        for (Iterator<String> moduleTypeIterator = moduleBlocksAndSignature.keySet().iterator(); moduleTypeIterator.hasNext();) {
            String moduleType = moduleTypeIterator.next();
            final DecodedModule decodedModule = moduleBlocksAndSignature.get(moduleType);
            moduleBlocks.put(moduleType, decodedModule.getFullModuleBlock());

        }
        return moduleBlocks;
    }

    /**
     * Extract and decode the module blocks from the given license, checking their signatures, and return them for
     * each module type as map.
     *
     * @param stringWithModuleBlocks the license which contains one or more modules
     * @return a map whose keys are the names of all module types encountered and whose values are the decoded modules.
     * @throws IOException if the given license isn't valid
     */
    public static Map<String, DecodedModule> extractModuleDecodedBlocksAndSignatures(String stringWithModuleBlocks) throws IOException {
        // The map to return
        final Map<String, DecodedModule> moduleMap = new HashMap<String, DecodedModule>();
        // Start and end indexes into the string to decode
        int moduleBlockStartMarkerIx = 0;
        int moduleBlockEndMarkerIx = 0;

        // Loop over the string while there are still module blocks to decode
        for (int i = 0; i < stringWithModuleBlocks.lastIndexOf(ENCODED_BLOCK_END_MARKER); i = moduleBlockEndMarkerIx) {
            moduleBlockStartMarkerIx = stringWithModuleBlocks.indexOf(ENCODED_BLOCK_START_MARKER, moduleBlockEndMarkerIx);
            moduleBlockEndMarkerIx = stringWithModuleBlocks.indexOf(ENCODED_BLOCK_END_MARKER, moduleBlockStartMarkerIx);

            if (moduleBlockEndMarkerIx == -1) {
                throw new IOException("Premature end of license: missing " + ENCODED_BLOCK_END_MARKER);
            } else if (moduleBlockStartMarkerIx == -1) {
                throw new IOException("Premature end of license: missing " + ENCODED_BLOCK_START_MARKER);
            }

            // Extract the module block we're interested in
            String fullModuleBlock = stringWithModuleBlocks.substring(moduleBlockStartMarkerIx, moduleBlockEndMarkerIx);
            fullModuleBlock = fullModuleBlock + ENCODED_BLOCK_END_MARKER;
            DecodedModule decodedModule = extractDecodedModule(fullModuleBlock);

            // Store the module block (and it's name) in the result map
            String modName = getModuleType(decodedModule.getDecodedData());
            moduleMap.put(modName, decodedModule);
        }

        return moduleMap;
    }

    private static boolean checkLicenseNumberCorrespondenceBetweenDecodedModules(Map<String, DecodedModule> decodedModuleBlocks) throws IOException {
        String lastLicenseNumber = null;
        for (Iterator<DecodedModule> moduleBlockIterator = decodedModuleBlocks.values().iterator(); moduleBlockIterator.hasNext();) {
            DecodedModule decodedModule = moduleBlockIterator.next();
            final Properties moduleProperties = createNormalizedProperties(decodedModule.getDecodedData());
            if (lastLicenseNumber == null) {
                lastLicenseNumber = moduleProperties.getProperty(LICENSE_NUMBER_PROP);
            }
            if (!lastLicenseNumber.equals(moduleProperties.getProperty(LICENSE_NUMBER_PROP))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the signature given in single module text block. Each character of the text block is a Base64 char. This method extracts
     * them and reuses other methods to piece the script together again. The result is then decoded via Base64 to a byte[] array.
     *
     * @param moduleBlock the module block
     * @return the decoded signature as byte[]
     * @throws java.io.IOException if the module block couldn't be read
     */
    private static byte[] getDecodedSignature(String moduleBlock) throws IOException {
        String scriptPart = purgeAndReadTextBlockData(ENCODED_SIGNATURE_PREF, ENCODED_BLOCK_END_MARKER, moduleBlock);
        byte[] decodedSignatureBytes = scriptPart.getBytes();

        try {
            return Base64Utility.decode(decodedSignatureBytes);
        } catch (Throwable ex) {
            throw new RuntimeException("Error decoding Base64 signature, the license file format has been corrupted (" + ex.getMessage() + "): \n"
                    + "Check that each '" + ENCODED_SIGNATURE_PREF + "' property on your license text is in a new line");
        }
    }

    /**
     * Gets the decoded data of a module block. Each character of the text block is a Base64 char. This method extracts
     * them and reuses other methods to piece the script together again. The result is then decoded via Base64 to a String.
     *
     * @param moduleBlock the wanted module block.
     * @return String, the decoded data in module block.
     * @throws java.io.IOException if the module block couldn't be read
     */
    private static String getDecodedContent(String moduleBlock) throws IOException {
        final String encodedData = purgeAndReadTextBlockData(ENCODED_DATA_PREF, ENCODED_SIGNATURE_PREF, moduleBlock);
        try {
            return Base64Utility.decode(encodedData);
        } catch (Throwable e) {
            throw new RuntimeException("Error decoding Base64 data, the license file format has been corrupted (" + e.getMessage() + "): \n"
                    + "Check that each '" + ENCODED_DATA_PREF + "' property on your license text is in a new line");
        }
    }

    /**
     * Creates a property object with the given encoded data, if its invalid
     * (e.g. the decoded data isn't a valid property) an exception is throw.
     *
     * @param serializedProperties data which has the java property data format
     * @return properties which are interpreted from the given string data.
     * @throws java.io.IOException thrown if the given data isn't a valid java property format
     */
    private static Properties createProperties(String serializedProperties) throws IOException {
        final Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(serializedProperties.getBytes()));
        return properties;
    }

    /**
     * Build valid normalized properties. Valid means that also properties with multi lines (e.g. product-name-00, product-name-01) gets paste together
     * and adds the full text row back to the properties.
     *
     * @param serializedProperties which are converted into properties. String data also have to be paste together in correct order
     * @return normalized properties.
     * @throws java.io.IOException if the given serialized property hasn't the valid format (aka has empty or invalid values)
     */
    private static Properties createNormalizedProperties(String serializedProperties) throws IOException {
        final Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(serializedProperties.getBytes()));

        return extractAndNormalizeComposedProperties(properties, serializedProperties);
    }

    private static Properties extractAndNormalizeComposedProperties(Properties properties, String moduleBlock) throws IOException {
        final Properties normalizedProperties = new Properties();

        final Enumeration<String> propertyEnumeration = cast(properties);
        while (propertyEnumeration.hasMoreElements()) {
            final String propertyName = propertyEnumeration.nextElement();
            if (propertyName.endsWith(FIRST_NUMBERED_AFFIX)) {
                final String propertyNameWithoutSuffix = propertyName.substring(0, propertyName.length() - FIRST_NUMBERED_AFFIX.length());
                normalizedProperties.put(propertyNameWithoutSuffix, readFullTextBlockData(propertyNameWithoutSuffix, moduleBlock));
            }
        }
        properties.putAll(normalizedProperties);
        return properties;
    }

    protected static String readFullTextBlockData(String namePrefix, String moduleBlock) throws IOException {
        final Properties unsignedProperties = createProperties(moduleBlock);
        final String[] lines = new String[unsignedProperties.size()];
        final Enumeration<String> propertyEnumeration = cast(unsignedProperties);
        while (propertyEnumeration.hasMoreElements()) {
            final String propertyName = propertyEnumeration.nextElement();
            if (propertyName.startsWith(namePrefix + PROPERTY_NUMBER_SEPARATOR)) {
                int lineNumber = extractBlockLineNumber(propertyName);
                lines[lineNumber] = unsignedProperties.getProperty(propertyName);
            }
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null) {
                result.append(line);
            }
        }
        return result.toString();
    }

    private static Enumeration<String> cast(Properties unsignedProperties) {
        return (Enumeration<String>) unsignedProperties.propertyNames();
    }

    /**
     * Extracts a script part (a part of a property) from a module block.
     *
     * @param propertyPrefix Name/Prefix of the script part wanted.
     * @param nextToken      Next parts before the wanted one which could be a property with the same prefix.
     * @param moduleBlock    The module block the script parts should be extracted from.
     * @return the block as String (each character is a Base64 char)
     * @throws java.io.IOException if invalid values occur or if the given part is invalid
     */
    protected static String purgeAndReadTextBlockData(
            String propertyPrefix, String nextToken, String moduleBlock)
            throws IOException {
        final List<String> lines = new ArrayList<String>();
        moduleBlock = purgeText(moduleBlock);
        propertyPrefix = purgeText(propertyPrefix);
        nextToken = purgeText(nextToken);
        int startIx = moduleBlock.indexOf(propertyPrefix, 0);
        while (startIx != -1) {
            // Get after the equal sign
            int eqIx = moduleBlock.indexOf(PROPERTY_SEPARATOR, startIx);
            // The value ends at the next occurrence of the prefix, else at the next token, else at the end
            int endIx = moduleBlock.indexOf(propertyPrefix, eqIx);
            if (endIx == -1) {
                endIx = moduleBlock.indexOf(nextToken, eqIx);
                if (endIx == -1) {
                    endIx = moduleBlock.length();
                }
            }
            // Get the piece of script
            String line = moduleBlock.substring(eqIx + 1, endIx);
            lines.add(line);
            // Try to find next piece of script.
            startIx = moduleBlock.indexOf(propertyPrefix, endIx);
        }

        // Build the script from the pieces
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            result.append(line);
        }
        return result.toString();
    }

    private static String purgeText(String text) {
        Set<Integer> ixsToRemove = new TreeSet<Integer>();
        char[] original = new char[text.length()];
        text.getChars(0, original.length, original, 0);
        for (int i = 0; i < original.length; i++) {
            if ((original[i] == ' ') || (original[i] == '\n') || (original[i] == '\r')) {
                ixsToRemove.add(new Integer(i));
            }
        }
        if (ixsToRemove.size() == 0) {
            return text;
        }
        char[] purged = new char[original.length - ixsToRemove.size()];
        int purgedIx = 0;
        for (int i = 0; i < original.length; i++) {
            if (!ixsToRemove.contains(new Integer(i))) {
                purged[purgedIx] = original[i];
                purgedIx++;
            }
        }
        return new String(purged);
    }

    /**
     * Extracts a number of a property name.
     *
     * @param propertyName Name to be interpreted.
     * @return the extracted number in the propertyName
     * @throws java.io.IOException if there's an NumberFormat problem while interpreting and parsing the value
     */
    protected static int extractBlockLineNumber(String propertyName) throws IOException {
        int index = propertyName.lastIndexOf('-');
        String numberStr = propertyName.substring(index + 1, propertyName.length());
        try {
            return Integer.parseInt(numberStr);
        } catch (final NumberFormatException e) {
            throw new IOException(String.format("Illegal license format: '%s' is not an integer (property name: '%s').", numberStr, propertyName));
        }
    }

    private static DecodedModule extractDecodedModule(String fullModuleBlock) throws IOException {
        final String decodedData = getDecodedContent(fullModuleBlock);
        final byte[] decodedSignature = getDecodedSignature(fullModuleBlock);
        return DecodedModule.createAndCheckDecodedModule(fullModuleBlock, decodedData, decodedSignature);
    }

    private static String getModuleType(String moduleBlock) throws IOException {
        final Properties moduleProperties = new Properties();
        moduleProperties.load(new ByteArrayInputStream(moduleBlock.getBytes()));
        return moduleProperties.getProperty(MODULE_TYPE_PROP);
    }

}
