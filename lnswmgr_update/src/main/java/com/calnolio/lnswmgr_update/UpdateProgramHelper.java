/*
 * Update steps for the JDK and the software manager, run in two phases. updateJdk and
 * updateLnSwMgr only download a package into the update directory through a CDN built from the
 * context, listener and proxy. startAdminInstallation then claims the update directory as a single
 * instance, runs the admin installation, either the update service or the admin program, and waits
 * for the admin to send its outcome back through that instance. The outcome string decides between
 * returning, an InterruptedException and an UpdateException.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.lnswmgr_update._internal.WindowsUpdateServiceHandler;
import com.calnolio.lnswmgr_update.executor.ProcessExecutor;
import com.calnolio.program.JdkId;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.SwReleaseId;
import com.calnolio.singleinstance.SingleInstance;
import com.calnolio.singleinstance.SingleInstanceManager;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.calnolio.file.JdkFileBridge.toJdkPath;

/**
 * Downloads the update packages of the JDK and the software manager into the update directory, and
 * has the admin installation install them from there.
 */
final class UpdateProgramHelper {
    private static final Logger LOGGER = LogManager.getLogger(UpdateProgramHelper.class);
    /** How long the admin's outcome may arrive after it ended. */
    private static final long OUTCOME_TIMEOUT_SECONDS = 10;

    private UpdateProgramHelper() {
    }

    /**
     * The JDK package name is built from "jdk_", the JDK id, the OS and the architecture; see
     * packageName.
     */
    static void updateJdk(@Nullable URL launchURL, @NotNull JdkId jdkId, @NotNull ProxySettings proxySettings,
                          @NotNull OperatingSystem os, @NotNull CpuArchitecture arch, @NotNull IList<String> downloadLocations,
                          @NotNull InstallationContext context, @Nullable StatusListener statusListener) throws IOException, InterruptedException, UpdateException {
        downloadUpdatePackage(packageName("jdk_", jdkId.toString(), os, arch), launchURL, proxySettings, downloadLocations, context, statusListener);
    }

    /**
     * Same as updateJdk, with prefix "lnswmgr_" and the release id.
     */
    static void updateLnSwMgr(@Nullable URL launchURL, @NotNull SwReleaseId swReleaseId, @NotNull ProxySettings proxySettings,
                              @NotNull OperatingSystem os, @NotNull CpuArchitecture arch, @NotNull IList<String> downloadLocations,
                              @NotNull InstallationContext context, @Nullable StatusListener statusListener) throws IOException, InterruptedException, UpdateException {
        downloadUpdatePackage(packageName("lnswmgr_", swReleaseId.toString(), os, arch), launchURL, proxySettings, downloadLocations, context, statusListener);
    }

    /**
     * Owns the update directory's single instance while the admin installation runs: on Windows the
     * update service, where it is installed, else the admin program in the bin directory. The admin
     * reports "success", "failed" or "aborted" to it.
     */
    static void startAdminInstallation() throws UpdateException, InterruptedException {
        // Both download and installation use the directory resolved from null, so the admin finds
        // the packages where they were stored.
        DirectoryPath updateDirectory = UpdateProgramHandler.resolveDirectory(null);
        // Filled by the activation callback from another thread; read only after the admin has
        // ended.
        var outcome = new CompletableFuture<String>();
        SingleInstance singleInstance;
        try {
            // Creation failures are wrapped as ERROR_DURING_UPDATE; errors reported later by the
            // instance are only logged.
            singleInstance = SingleInstanceManager.initSingleInstance(toJdkPath(updateDirectory),
                    e -> LOGGER.error(e.getMessage(), e), activation -> {
                        // "init" is left unanswered, as only "kill" would stop the admin; anything else is the outcome
                        if (activation.length == 1 && !activation[0].equals("init")) {
                            // Only the first message completes the future; later ones are ignored
                            // by CompletableFuture.complete.
                            outcome.complete(activation[0]);
                        }
                        return null;
                    });
        } catch (IOException e) {
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
        }
        try {
            // Proceeds only when isLocal is true; otherwise it fails before any admin is started.
            if (!singleInstance.isLocal()) {
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
            }
            runAdminInstallation(updateDirectory);
            // The 10-second timer starts only now, after the admin has returned; an outcome
            // received earlier is kept, and silence yields "failed".
            String result = outcome.completeOnTimeout("failed", OUTCOME_TIMEOUT_SECONDS, TimeUnit.SECONDS).join();
            LOGGER.info("admin installation ended: {}", result);
            // "aborted" becomes an InterruptedException, "success" returns normally, and every
            // other text, including the timeout's "failed", is an update error.
            if (result.equals("aborted")) {
                throw new InterruptedException();
            }
            if (!result.equals("success")) {
                throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
            }
        } finally {
            // Released on every path, including timeouts and exceptions, so a later update can
            // claim the directory again.
            singleInstance.destroy();
        }
    }

    private static void runAdminInstallation(DirectoryPath updateDirectory) throws UpdateException, InterruptedException {
        // The service is used only on Windows and only where it is installed; everywhere else the
        // admin program is started as a process.
        boolean windows = OperatingSystem.get() == OperatingSystem.WINDOWS;
        try {
            if (windows && WindowsUpdateServiceHandler.isInstalled()) {
                UpdateServiceHandler service = new WindowsUpdateServiceHandler();
                // The update directory is passed as the only additional argument, then the call
                // blocks until the service has stopped.
                service.startUpdateService(List.of(updateDirectory.toString()));
                service.waitForUpdateService();
            } else {
                var admin = ProgramPaths.get().programDirectory.binDirectory.filePathOf(windows ? "CalnoLioAdmin.exe" : "CalnoLioAdmin");
                // inheritIO shares this console with the admin; the exit code is not read, as the
                // outcome arrives through the single instance.
                ProcessExecutor.execute(new ProcessBuilder(admin.toString(), updateDirectory.toString()).inheritIO()).waitFor();
            }
        } catch (IOException | ServiceUpdateException e) {
            throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
        }
    }

    private static String packageName(String prefix, String id, OperatingSystem os, CpuArchitecture arch) {
        // For example prefix "jdk_", an id printing as 11.0.2+9, OS LINUX and architecture X64
        // give "jdk_11.0.2+9_linux_x64.ln16"; Locale.ROOT keeps the lower-casing independent of
        // the default locale.
        return prefix + id + "_" + os.name().toLowerCase(Locale.ROOT) + "_" + arch.name().toLowerCase(Locale.ROOT) + ".ln16";
    }

    private static void downloadUpdatePackage(String packageName, @Nullable URL launchURL, ProxySettings proxySettings,
                                              IList<String> downloadLocations, InstallationContext context,
                                              @Nullable StatusListener statusListener) throws IOException, InterruptedException, UpdateException {
        // Without a launch URL the first download location serves as host, so at least one
        // location is then needed.
        URL host = launchURL != null ? launchURL : new URL(downloadLocations.iterator().next());
        DirectoryPath updateDirectory = UpdateProgramHandler.resolveDirectory(null);
        // Hosts, listener and proxy are set on the builder before build; the listener may be null.
        CDN cdn = CDN.connect(context)
                .setHosts(host, downloadLocations)
                .setStatusListener(statusListener)
                .setProxy(proxySettings)
                .build();
        try {
            // The package is fetched under its own name relative to the host and stored under the
            // same name in the update directory.
            cdn.download(null, RelativeFileSystemPath.of(packageName), true, updateDirectory.filePathOf(packageName));
        } finally {
            // Shutdown runs in finally, so the CDN is released even when the download fails or is
            // interrupted.
            cdn.shutdown();
        }
    }
}
