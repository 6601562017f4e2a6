/*
 * Static file helpers that raise only unchecked exceptions. The access check throws
 * IllegalStateException, and the move and read helpers wrap any IOException in a
 * CheckedExceptionTunnel, so callers need no throws clause.
 */
package com.valnevo.license.shared;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers that throw unchecked exceptions; an IOException is tunnelled.
 */
public class FileUtils {

    private FileUtils() {

    }

    /**
     * The file must exist and be readable and writable.
     */
    public static void assertFullyAccessible(File file) {

        // Existence is checked first, so a missing file gets its own message rather than the
        // access one.
        if (!file.exists()) {
            throw new IllegalStateException(String.format("'%s' does not exist.", file.getAbsolutePath()));
        }
        if (!file.canRead() || !file.canWrite()) {
            throw new IllegalStateException(String.format("'%s' is not readable and writable.", file.getAbsolutePath()));
        }
    }

    public static void move(File source, File destination) {

        try {
            // REPLACE_EXISTING overwrites a destination file that already exists instead of
            // failing.
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CheckedExceptionTunnel(e);
        }
    }

    public static String loadToString(File file) {

        try {
            // The bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new CheckedExceptionTunnel(e);
        }
    }
}
