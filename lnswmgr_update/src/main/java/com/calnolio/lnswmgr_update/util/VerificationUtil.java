/*
 * Checks a downloaded resource file against its expected length and SHA-256 checksum, and decides
 * whether a descriptor's resource applies to the running operating system. checkFile compares the
 * size first, so a file of the wrong length fails without being read, and only then streams the
 * whole file through a digest.
 */
package com.calnolio.lnswmgr_update.util;

import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

public final class VerificationUtil {

    private VerificationUtil() {
    }

    /**
     * @throws VerificationException when the file's length or SHA-256 checksum differs
     */
    public static void checkFile(@NotNull FilePath file, @NotNull String checksum, long length) throws IOException, VerificationException {
        var path = JdkFileBridge.toJdkPath(file);
        long fileLength = Files.size(path);
        // The cheap size comparison comes before hashing, so a truncated or oversized download is
        // rejected without reading any of its bytes.
        if (fileLength != length) {
            throw new VerificationException(String.format("'%s' has %d bytes, expected %d", file, fileLength, length));
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(path), digest)) {
            // Copying into a null stream pushes every byte through the DigestInputStream; the
            // digest is read only after the stream is closed and fully consumed.
            in.transferTo(OutputStream.nullOutputStream());
        }
        String fileChecksum = HexFormat.of().formatHex(digest.digest());
        // HexFormat.of() produces lower-case hex, so the case-insensitive comparison also accepts
        // an expected checksum written in upper case.
        if (!fileChecksum.equalsIgnoreCase(checksum)) {
            throw new VerificationException(String.format("'%s' has checksum %s, expected %s", file, fileChecksum, checksum));
        }
    }

    /**
     * @return whether the descriptor lists the resource and it is meant for this operating system
     * (a resource that names none is meant for all)
     */
    public static boolean isRequiredResource(@NotNull ProgramDescriptor descriptor, @NotNull ProgramResource resource) {
        // Uses identity (==), so a resource counts as listed only when this very object appears in
        // the descriptor, not an equal copy.
        boolean listed = descriptor.programResources.filter(listedResource -> listedResource == resource).iterator().hasNext();
        return listed && (resource.operatingSystem == null || resource.operatingSystem == OperatingSystem.get());
    }
}
