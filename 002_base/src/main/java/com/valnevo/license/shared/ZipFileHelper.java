/*
 * Reads one entry of a zip archive fully into memory. Try-with-resources closes the archive and
 * the entry stream on every path. Any IOException, including one from opening the archive, is
 * wrapped in a CheckedExceptionTunnel.
 */
package com.valnevo.license.shared;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileHelper {

    private ZipFileHelper() {

    }

    /**
     * The content of the named entry, or null when the archive has no such entry.
     */
    public static byte[] getZipEntryContent(String zipPath, String entryName) {

        try (ZipFile zipFile = new ZipFile(zipPath)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                return inputStream.readAllBytes();
            }
        } catch (IOException e) {
            throw new CheckedExceptionTunnel(e);
        }
    }
}
