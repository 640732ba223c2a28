package com.calnolio.lnswmgr_update;

import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.file.JdkFileBridge.toJdkPath;

/**
 * Carries the certificates that were added to the trust store of a legacy JDK into the software
 * manager's config directory, before that JDK's default trust store is deleted.
 */
public final class CertificateLegacyHandler {
    /** The JDK that release 3 of the software manager ran on. */
    public static final JdkId SW_MGR_3_Jdk_Id = JdkId.of("11.0.2+9");
    static final String ADDED_CERTIFICATES_FILE = "addedCertificates.p12";
    private static final char[] TRUST_STORE_PASSWORD = "changeit".toCharArray();

    private final Path trustStore;

    private CertificateLegacyHandler(Path trustStore) {
        this.trustStore = trustStore;
    }

    /**
     * @return a handler when the JDK's folder in the jdk directory holds a trust store
     */
    public static @NotNull Optional<CertificateLegacyHandler> forJdk(@NotNull JdkId jdkId) {
        return Optional.of(trustStoreOf(jdkId)).filter(Files::isRegularFile).map(CertificateLegacyHandler::new);
    }

    /**
     * Writes the certificates of the legacy trust store that the running JDK's default trust store
     * lacks to a PKCS12 trust store in the config directory; nothing when there are none.
     */
    public void extractAddedCertificates() throws IOException {
        try {
            KeyStore runningJdkStore = KeyStore.getInstance(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(), TRUST_STORE_PASSWORD);
            Set<Certificate> known = new HashSet<>();
            for (String alias : Collections.list(runningJdkStore.aliases())) {
                known.add(runningJdkStore.getCertificate(alias));
            }
            KeyStore legacyStore = KeyStore.getInstance(trustStore.toFile(), TRUST_STORE_PASSWORD);
            KeyStore addedStore = KeyStore.getInstance("PKCS12");
            addedStore.load(null, TRUST_STORE_PASSWORD);
            for (String alias : Collections.list(legacyStore.aliases())) {
                Certificate certificate = legacyStore.getCertificate(alias);
                if (certificate != null && !known.contains(certificate)) {
                    addedStore.setCertificateEntry(alias, certificate);
                }
            }
            if (addedStore.size() > 0) {
                try (OutputStream out = Files.newOutputStream(toJdkPath(PathsUtil.getSoftwareManagerConfigDir().filePathOf(ADDED_CERTIFICATES_FILE)))) {
                    addedStore.store(out, TRUST_STORE_PASSWORD);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("could not carry the certificates of " + trustStore + " over", e);
        }
    }

    public static void deleteDefaultTrustStore(@NotNull JdkId jdkId) throws IOException {
        Files.deleteIfExists(trustStoreOf(jdkId));
    }

    private static Path trustStoreOf(JdkId jdkId) {
        return toJdkPath(ProgramPaths.get().programDirectory.jdkDirectory.directoryPathOf(jdkId.toString())).resolve("lib/security/cacerts");
    }
}
