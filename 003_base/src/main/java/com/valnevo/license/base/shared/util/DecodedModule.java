package com.valnevo.license.base.shared.util;

import com.valnevo.license.base.shared.signature.VerifySignature;

import java.io.IOException;

/**
 * A decoded module is made of a full (raw) module block and the corresponding decoded data and signature.
 */
public class DecodedModule {

    private String fFullModuleBlock;
    private String fModuleData;
    private byte[] fModuleSignature;

    private DecodedModule(String fullModuleBlock, String data, byte[] signature) {
        fFullModuleBlock = fullModuleBlock;
        fModuleData = data;
        fModuleSignature = signature;
    }

    /**
     * Creates a decoded module and checks the modules signature to be valid. Signature are checked
     * with the dsa public key.
     *
     * @param fullModuleBlock the raw module it self
     * @param data            the raw module data
     * @param signature       the signature of the raw data
     * @return the created decoded module
     * @throws IOException if the module signature wasn't valid
     * @see {@link #isValidModule()}
     */
    public static DecodedModule createAndCheckDecodedModule(String fullModuleBlock, String data, byte[] signature) throws IOException {
        DecodedModule decodedModule = new DecodedModule(fullModuleBlock, data, signature);
        if (!decodedModule.isValidModule()) {
            throw new IOException("Invalid module signature");
        }
        return decodedModule;
    }

    /**
     * @return the decoded data of the module (in human readable format)
     */
    public String getDecodedData() {
        return fModuleData;
    }

    /**
     * @return the raw module data
     */
    public String getFullModuleBlock() {
        return fFullModuleBlock;
    }

    /**
     * @return the signature of the module data
     */
    public byte[] getDecodedSignature() {
        return fModuleSignature;
    }

    /**
     * Check if the module has a valid signature. Note but this method doesn't check the signature type the client waits for,
     * only check if a signature is a dsa signature.
     *
     * @return true if the signature is valid
     * @throws IOException if the signature couldn't be checked because something failed in the check
     */
    public boolean isValidModule() throws IOException {
        return VerifySignature.verifySignature(getDecodedData(), getDecodedSignature());
    }

}
