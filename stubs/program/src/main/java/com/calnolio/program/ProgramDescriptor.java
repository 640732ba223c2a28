// Stand-in for the maker's program library: a program descriptor (.ln6), here a plain properties file:
//   programId, swReleaseId, programType (ONLINE or OFFLINE), jdkId, minSoftwareManagerSwReleaseId,
//   downloadLocations (comma-separated, optional) and resource.<n>=<relative path>;<length>;<SHA-256>
//   [;<extracts native libraries: true|false>[;<operating system, none for all>]].
package com.calnolio.program;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

public final class ProgramDescriptor {
    public final String programId;
    public final SwReleaseInfo swReleaseInfo;
    public final ProgramType programType;
    public final JdkId jdkId;
    public final SwReleaseId minSoftwareManagerSwReleaseId;
    public final IList<String> downloadLocations;
    public final IList<ProgramResource> programResources;

    private ProgramDescriptor(Properties properties) {
        programId = required(properties, "programId");
        swReleaseInfo = new SwReleaseInfo(SwReleaseId.of(required(properties, "swReleaseId")));
        programType = ProgramType.valueOf(required(properties, "programType"));
        jdkId = JdkId.of(required(properties, "jdkId"));
        minSoftwareManagerSwReleaseId = SwReleaseId.of(required(properties, "minSoftwareManagerSwReleaseId"));
        String locations = properties.getProperty("downloadLocations", "").trim();
        downloadLocations = IList.of(locations.isEmpty() ? new String[0] : locations.split("\\s*,\\s*"));
        programResources = IList.of(properties.stringPropertyNames().stream()
                .filter(name -> name.startsWith("resource."))
                .sorted(Comparator.comparing(name -> Integer.parseInt(name.substring("resource.".length()))))
                .map(name -> resource(properties.getProperty(name).split(";", -1)))
                .toArray(ProgramResource[]::new));
    }

    public static ProgramDescriptor read(FilePath file, ResourceVerifierLookup lookup) throws IOException {
        var properties = new Properties();
        try (Reader reader = Files.newBufferedReader(JdkFileBridge.toJdkPath(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return new ProgramDescriptor(properties);
        } catch (RuntimeException e) {
            throw new IOException("not a program descriptor: " + file, e);
        }
    }

    public String calcFileName() {
        return programId + "-" + swReleaseInfo.swReleaseId + ".ln6";
    }

    private static String required(Properties properties, String name) {
        String value = properties.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value.trim();
    }

    private static ProgramResource resource(String[] fields) {
        if (fields.length < 3) {
            throw new IllegalArgumentException("resource needs a path, a length and a checksum: " + Arrays.toString(fields));
        }
        boolean extractNativeLibraries = fields.length > 3 && Boolean.parseBoolean(fields[3].trim());
        OperatingSystem operatingSystem = fields.length > 4 && !fields[4].isBlank() ? OperatingSystem.valueOf(fields[4].trim()) : null;
        return new ProgramResource(RelativeFileSystemPath.of(fields[0].trim()), Long.parseLong(fields[1].trim()),
                fields[2].trim(), extractNativeLibraries, operatingSystem);
    }

    public static final class SwReleaseInfo {
        public final SwReleaseId swReleaseId;

        private SwReleaseInfo(SwReleaseId swReleaseId) {
            this.swReleaseId = swReleaseId;
        }
    }
}
