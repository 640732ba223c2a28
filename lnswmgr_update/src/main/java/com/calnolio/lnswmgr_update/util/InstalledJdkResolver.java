package com.calnolio.lnswmgr_update.util;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.program.JdkId;

import java.io.IOException;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class InstalledJdkResolver {

    private InstalledJdkResolver() {
    }

    /**
     * @return the id whose folder in the jdk directory serves the required JDK: the required id when its
     * folder exists, else the newest installed one of the same feature version that is at least as new,
     * else the required id
     */
    public static @NotNull JdkId resolve(@NotNull DirectoryPath jdkDirectory, @NotNull JdkId required) throws IOException {
        if (jdkDirectory.directoryPathOf(required.toString()).exists() || !jdkDirectory.exists()) {
            return required;
        }
        try (var installed = jdkDirectory.children()) {
            JdkId newest = installed.filter(FileSystemPath::isExistingDirectory).map(FileSystemPath::name).filter(JdkId::isValid)
                    .map(JdkId::of).filter(id -> id.featureVersion() == required.featureVersion() && id.compareTo(required) >= 0)
                    .sorted(Comparator.reverseOrder()).firstOrNull();
            return newest != null ? newest : required;
        }
    }
}
