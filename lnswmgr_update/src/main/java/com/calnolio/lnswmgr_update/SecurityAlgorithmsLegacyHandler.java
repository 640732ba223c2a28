package com.calnolio.lnswmgr_update;

import com.calnolio.lnswmgr_update.util.PathsUtil;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import static com.calnolio.file.JdkFileBridge.toJdkPath;

/**
 * Carries the security settings that were changed in a legacy JDK's java.security into the software
 * manager's config directory, before that JDK's default security file is deleted.
 */
public final class SecurityAlgorithmsLegacyHandler {
    static final String ADDED_SECURITY_SETTINGS_FILE = "addedSecuritySettings.properties";

    private final Path securityFile;

    private SecurityAlgorithmsLegacyHandler(Path securityFile) {
        this.securityFile = securityFile;
    }

    /**
     * @return a handler when the JDK's folder in the jdk directory holds a java.security file
     */
    public static @NotNull Optional<SecurityAlgorithmsLegacyHandler> forJdk(@NotNull JdkId jdkId) {
        return Optional.of(securityFileOf(jdkId)).filter(Files::isRegularFile).map(SecurityAlgorithmsLegacyHandler::new);
    }

    /**
     * Writes the settings of the legacy file that the running JDK's java.security lacks, or holds with
     * another value, to a properties file in the config directory; nothing when there are none.
     */
    public void extractAddedSecuritySettings() throws IOException {
        Properties legacySettings = load(securityFile);
        Properties runningJdkSettings = load(Path.of(System.getProperty("java.home"), "conf", "security", "java.security"));
        Properties addedSettings = new Properties();
        for (String name : legacySettings.stringPropertyNames()) {
            if (!legacySettings.getProperty(name).equals(runningJdkSettings.getProperty(name))) {
                addedSettings.setProperty(name, legacySettings.getProperty(name));
            }
        }
        if (!addedSettings.isEmpty()) {
            try (Writer out = Files.newBufferedWriter(toJdkPath(PathsUtil.getSoftwareManagerConfigDir().filePathOf(ADDED_SECURITY_SETTINGS_FILE)))) {
                addedSettings.store(out, "security settings added to " + securityFile);
            }
        }
    }

    public static void deleteDefaultSecurityFile(@NotNull JdkId jdkId) throws IOException {
        Files.deleteIfExists(securityFileOf(jdkId));
    }

    private static Properties load(Path file) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    private static Path securityFileOf(JdkId jdkId) {
        return toJdkPath(ProgramPaths.get().programDirectory.jdkDirectory.directoryPathOf(jdkId.toString())).resolve("conf/security/java.security");
    }
}
