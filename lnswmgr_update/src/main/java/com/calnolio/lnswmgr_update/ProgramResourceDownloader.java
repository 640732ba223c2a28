package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.base.time.Duration;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.http.HttpStatus;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;
import com.calnolio.lnswmgr_update._internal.StatusInputStream;
import com.calnolio.lnswmgr_update.cleanup.ResourceCleanupTask;
import com.calnolio.lnswmgr_update.progress.ProgressAccess;
import com.calnolio.lnswmgr_update.progress.ProgressStep;
import com.calnolio.lnswmgr_update.util.UpdateUtil;
import com.calnolio.lnswmgr_update.util.VerificationException;
import com.calnolio.lnswmgr_update.util.VerificationUtil;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.ProgramType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("java:S4663")
public class ProgramResourceDownloader {
  
  public static final String DOWNLOAD_OPTION_AUTO_SELECT_HOST = "FastestDownloadOption";
  private static final String CONTENT_LENGTH_HEADER = "Content-Length";
  private static final Logger LOGGER = LogManager.getLogger(ProgramResourceDownloader.class);
  
  
  /**
   * Downloads the required ProgramResources for the given Program and executes the update.
   * For online programs where the JDK but not the software manager was installed, the required resources
   * are downloaded again and the resource directory is cleaned up afterwards.
   *
   * @param verifyExisting if existing resource files should be verified or not.
   * @return what the update installed
   * @throws UpdateException for any problems during update.
   */
  public static UpdateResult downloadProgramResourcesAndExecuteUpdate(
    @NotNull InstallationContext context, @NotNull URL launchURL, @NotNull ProxySettings proxySettings,
    @NotNull ProgramDescriptor programDescriptor, @Nullable ProgressAccess progressAccess, boolean verifyExisting) throws UpdateException, InterruptedException, IOException {
    
    LOGGER.trace("Downloading resources");
    // perform download
    downloadProgramResources(context, launchURL, proxySettings, resource -> VerificationUtil.isRequiredResource(programDescriptor, resource),
        (resource, path) -> { },
      programDescriptor, progressAccess == null ? null : progressAccess.getDownloadStatusListener(), verifyExisting);
    
   
    // perform actual update of jdk and/or software manager
    UpdateResult result = executeUpdate(context, launchURL, proxySettings, programDescriptor, progressAccess);

    // Runs only for ONLINE programs whose JDK was updated while the software manager was not. The
    // resource directory is cleaned only after this second download.
    if (programDescriptor.programType == ProgramType.ONLINE && result.jdkInstalled() && !result.swmInstalled()) {
      // download the required resources again
      downloadProgramResources(context, launchURL, proxySettings, resource -> VerificationUtil.isRequiredResource(programDescriptor, resource),
          (resource, path) -> { },
        programDescriptor, progressAccess == null ? null : progressAccess.getDownloadStatusListener(), verifyExisting);

      // now cleanup the resource directory
      ResourceCleanupTask.cleanUp(context, programDescriptor, ProgramPaths.get().programDataDirectory.resourceDirectory);
    }
    return result;
  }

  @NotNull
  public static UpdateResult executeUpdate(
    @NotNull InstallationContext context, @Nullable URL launchURL, @NotNull ProxySettings proxySettings,
    @NotNull ProgramDescriptor programDescriptor, @Nullable ProgressAccess progressAccess
  ) throws UpdateException, InterruptedException, IOException {

    // Runs on every call, before anything is checked or installed.
    ResourceCleanupTask.cleanUp(context, programDescriptor, ProgramPaths.get().programDataDirectory.resourceDirectory);

    reportProgressStep(progressAccess, ProgressStep.CHECK_JDK);
    boolean jdkUpdateNeeded = UpdateUtil.isJDKUpdateNeeded(programDescriptor.jdkId);

    reportProgressStep(progressAccess, ProgressStep.CHECK_SWM);
    boolean lnSwMgrUpdateNeeded = UpdateUtil.isLnSwMgrUpdateNeeded(programDescriptor.minSoftwareManagerSwReleaseId);

    // update jdk (if needed) and lnSwMgr (if needed). 
    if(jdkUpdateNeeded) {
      // The JDK is always handled before the software manager. Each step is reported before its
      // download starts.
      reportProgressStep(progressAccess, ProgressStep.DOWNLOAD_JDK);
      UpdateProgramHelper.updateJdk(
        launchURL, programDescriptor.jdkId, proxySettings, OperatingSystem.get(), CpuArchitecture.get(),
        programDescriptor.downloadLocations, context,
        progressAccess == null ? null : progressAccess.getDownloadStatusListener());
    }
    if(lnSwMgrUpdateNeeded) {
      reportProgressStep(progressAccess, ProgressStep.DOWNLOAD_SWM);
      UpdateProgramHelper.updateLnSwMgr(
        launchURL, programDescriptor.minSoftwareManagerSwReleaseId, proxySettings, OperatingSystem.get(), CpuArchitecture.get(),
        programDescriptor.downloadLocations, context,
        progressAccess == null ? null : progressAccess.getDownloadStatusListener());
    }

    // start the admin installation if anything was downloaded
    if (jdkUpdateNeeded || lnSwMgrUpdateNeeded) {
      // Exactly one install step is reported, matching what was downloaded above.
      if (jdkUpdateNeeded && lnSwMgrUpdateNeeded) {
        reportProgressStep(progressAccess, ProgressStep.INSTALL_JDK_AND_SWM);
      } else if (jdkUpdateNeeded) {
        reportProgressStep(progressAccess, ProgressStep.INSTALL_JDK);
      } else {
        reportProgressStep(progressAccess, ProgressStep.INSTALL_SWM);
      }
      // A single admin installation covers both downloads. It is skipped when neither update is
      // needed.
      UpdateProgramHelper.startAdminInstallation();
    }
    // signal back what we've been doing so that we can clean up unnecessary files later on
    return new UpdateResult(lnSwMgrUpdateNeeded, jdkUpdateNeeded);
  }

  /**
   * Download the program resources accepted by the filter to the resource directory.
   * Resources that already exist in the program directory or the resource directory are skipped.
   *
   * @param context installation context that tracks created directories and user aborts
   * @param launchURL host used for the download
   * @param proxySettings for using a proxy to reach the hosts (either the cdn hosts or the launchURL)
   * @param downloadFileFilter predicate on which files to download
   * @param consumer after each file has been downloaded or skipped this is called with the file; can be used to further process it
   * @param programDescriptor describing the program whose resources we want to download
   * @param statusListener can be used to track the download progress
   * @param verifyExisting if existing resource files should be verified or not.
   * @throws InterruptedException if the current {@link Thread} was {@linkplain Thread#interrupt interrupted}.
   * @throws IOException if a download or file operation fails
   */
  public static void downloadProgramResources(
      @NotNull InstallationContext context,
      @NotNull URL launchURL,
      @NotNull ProxySettings proxySettings,
      @NotNull Predicate<ProgramResource> downloadFileFilter,
      @NotNull RequestedResourceConsumer consumer,
      @NotNull ProgramDescriptor programDescriptor,
      @Nullable StatusListener statusListener, boolean verifyExisting) throws IOException, InterruptedException {
    
    final DirectoryPath resourcesDirectoryPath = ProgramPaths.get().programDataDirectory.resourceDirectory;
    final Optional<StatusListener> optionalEventListener = Optional.ofNullable(statusListener);
    if (!resourcesDirectoryPath.exists()) {
      resourcesDirectoryPath.create();
      // The directory is registered with the context only when it was created here, never when it
      // already existed.
      context.addCreatedDirectory(resourcesDirectoryPath);
    }

    // only download files we are interested in
    ObjectIterable<ProgramResource> downloadFileIterable = programDescriptor.programResources.filter(downloadFileFilter);

    // notify callbacks about the total size
    long totalLength =
      Arrays.stream(downloadFileIterable.toArray(ProgramResource.class)).mapToLong(resource -> resource.length).sum();

    // The total includes files that are skipped later. Each skip reports its length, so the
    // progress still adds up to this value.
    optionalEventListener.ifPresent(listener -> listener.started(totalLength));

    // prepare resources required for download
    Set<ProgramResource> resourcesToDownload = new HashSet<>();
    // Stays null until build succeeds, so the finally block only shuts down a CDN that was
    // actually built.
    CDN cdn = null;

    try {
      // skip existing files to be downloaded
      for (final ProgramResource resource : downloadFileIterable) {
        // Checked once per resource, before any file is touched.
        context.checkUserAborted();
        LOGGER.trace("Downloading file {}", resource.relativePath);

        // check if file is already in the ProgramDir, if yes we skip
        @NotNull FilePath programPath = ProgramPaths.get().programDirectory.resourceDirectory.filePathOf(resource.relativePath);

        // A copy in the program directory takes precedence. The consumer receives that path, and
        // the resource directory is not consulted.
        if (programPath.exists()) {
          LOGGER.trace("\talready exists in ProgramDir, skipping.");
          consumer.accept(resource, programPath);
          // also notify callbacks that the file was skipped
          notifySkipped(resource, statusListener);
          continue;
        }

        // go on, this resource does not exist in our ProgramDir

        @NotNull FilePath localDestination = resourcesDirectoryPath.filePathOf(resource.relativePath);
        // With verifyExisting false, an existing file is accepted without checking size or
        // checksum.
        if (localDestination.exists()) {
          try {
            // file exists: verify its size and checksum locally
            if (verifyExisting) {
              // Throws VerificationException when the file does not match the resource's checksum
              // or length.
              createResourceVerifier().accept(localDestination, resource);
            }
            // verification passed: skip the file which does not need to be downloaded again
            // also notify callbacks that the file was skipped
            notifySkipped(resource, statusListener);
            LOGGER.trace("\talready exists in ProgramDataDir, skipping.");
            consumer.accept(resource, localDestination);
            continue;

          } catch (ClosedByInterruptException e) {
            // interrupted: let the context handle the abort
            context.abortedByException(e);
          } catch (VerificationException e) {
            // verification failed: re-download this resource
            LOGGER.warn(String.format("Program Resource '%s' had invalid checksum.", resource.relativePath));
            // The invalid file is removed and the resource falls through to be queued for
            // download.
            localDestination.deleteIfExists();
          }
        }

        // mark for download
        resourcesToDownload.add(resource);
      }

      // download all missed files now
      cdn = CDN.connect(context)
              .setHosts(launchURL, programDescriptor.downloadLocations) // transfer host addresses
              .setStatusListener(statusListener)
              .setProxy(proxySettings)
              .setResourceVerifier(createResourceVerifier())
              .build();

      // run actual download and invoke callback after each file
      cdn.download(resourcesToDownload, resourcesDirectoryPath, (resource, file) ->
        consumer.accept(resource, resourcesDirectoryPath.filePathOf(resource.relativePath)));

    } finally {
      // Shutdown also runs on failure or abort. In those cases the exception skips the finished()
      // notification below.
      if (cdn != null) {
        cdn.shutdown();
      }
    }

    // notify everyone that the download is finished
    optionalEventListener.ifPresent(StatusListener::finished);
  }

  /**
   * Downloads a single file from the given URL to the destination.
   *
   * @param downloadURL where to load from
   * @param reportSizeAndFinish if true: will register event listener for start and end of download - otherwise not
   * @param proxySettings for using a proxy to reach the downloadURL
   * @param destination where to store the downloaded file.
   * @param statusListener can be used to track the download progress
   * @return the download rate in bytes per second
   * @throws InterruptedException if the current {@link Thread} was {@linkplain Thread#interrupt interrupted}.
   * @throws IOException if the request or the file copy to destination fails
   */
  public static long downloadFile(URL downloadURL, boolean reportSizeAndFinish, ProxySettings proxySettings, FilePath destination, @Nullable StatusListener statusListener) throws IOException, InterruptedException {
    LOGGER.trace("downloading from {} to {}", downloadURL, destination);
    final Optional<StatusListener> eventListener = Optional.ofNullable(statusListener);
    // Taken before the request is sent, so the rate also covers connection and response latency.
    long now = System.currentTimeMillis();
    long fileSize;

    try {
      // Try-with-resources closes bodyStream before response. If sendDownloadRequest throws, there
      // is nothing to close here.
      try (var response = sendDownloadRequest(downloadURL, proxySettings);
           var bodyStream = wrapWithStatusListener(JdkIoBridge.asJdkInputStream(response.body()), statusListener)) {
        // When false, the caller owns started/finished, but bytes read are still reported through
        // the wrapped stream.
        if (reportSizeAndFinish) {
          // A missing or unparsable Content-Length makes this report a total of 0.
          eventListener.ifPresent(listener -> listener.started(parseContentLength(response.httpHeader())));
        }
        // REPLACE_EXISTING overwrites a file left at destination by an earlier attempt. The
        // returned byte count feeds the rate calculation below.
        fileSize = Files.copy(
          bodyStream, JdkFileBridge.toJdkPath(destination), StandardCopyOption.REPLACE_EXISTING);
        if (reportSizeAndFinish) {
          // Only reached after the whole body has been copied.
          eventListener.ifPresent(StatusListener::finished);
        }
      }
    } catch (ClosedByInterruptException e) {
      // clear the interrupt status, which is expected to be set at this point
      boolean interrupted = Thread.interrupted();
      assert interrupted;
      // The flag is cleared before the InterruptedException is thrown, so the interrupt is
      // reported exactly once. The assert only runs when assertions are enabled.
      throw new InterruptedException();
    }

    // calculate and return bytes processed per second
    long elapsedMillis = System.currentTimeMillis() - now;
    // The elapsed value is in milliseconds, hence the division by 1000.0. For example, 5,000,000
    // bytes in 2,500 ms gives 2,000,000 bytes per second. An elapsed time of 0 ms divides by 0.0,
    // and Math.round turns the resulting Infinity into Long.MAX_VALUE.
    return Math.round(fileSize / (elapsedMillis / 1000.0));
  }

  /**
   * Sends the GET request for the download.
   *
   * @param downloadURL where to load from
   * @param proxySettings for using a proxy to reach the downloadURL
   * @return the result of the request (Response instance holds the status code, header information like content length, etc.).
   * @throws IOException when the request fails, the proxy authentication fails or the server returns an error status
   * @throws InterruptedException if the current thread from where this method was called was interrupted
   */
  @NotNull
  private static Response sendDownloadRequest(@NotNull URL downloadURL, @NotNull ProxySettings proxySettings) throws InterruptedException, IOException {
    try {
      var response = Request.GET(downloadURL.toURI())
                       .proxy(proxySettings)
                       .timeout(Duration.of(Math.round(TimeoutHandler.get().readTimeoutInMs()/1000.0)))
                       .send()
                       .get();
      if (response.status() == HttpStatus.PROXY_UNAUTHORIZED) {
        // This response is never returned on this path, so it has to be closed here.
        response.close(); // close connection
        var authMethod = response.httpHeader().firstValue("proxy-authenticate");
        throw new IOException("Proxy authentication failed! Authentication method: " + authMethod.orElse(null));
      }

      if (response.status().isError()) {
        // The body is read before close so it can become the exception message. A blank body falls
        // back to a message naming the status.
        String errorBody = response.bodyAsString(StandardCharsets.UTF_8);
        response.close(); // close connection
        if(errorBody.isBlank()) {
          errorBody = "could not get download file from server, error code " + response.status();
        }
        throw new IOException(errorBody);
      }

      // The caller owns the returned response and must close it. downloadFile does this through
      // try-with-resources.
      return response;

    } catch (URISyntaxException e) {
      // toURI fails for URLs that are not valid URIs. This is reported as an unchecked argument
      // error, not as an IOException.
      throw new IllegalArgumentException(e);

    } catch(ExecutionException e) {
      // get() wraps any failure of the send in ExecutionException, so it is unwrapped here.
      if(e.getCause() instanceof IOException cause) {
        // pass IOExceptions through without wrapping them again
        throw cause;
      } else {
        throw new IOException(e);
      }
    } catch (ClientException e) {
      throw new IOException(e);
    }
  }


  /**
   * Decorate the src InputStream in one that reports the bytes read to the listener.
   * Does not mutate the src stream!
   * @return either a derived InputStream that reports back to listener regarding how many bytes read from src, or src
   * if listener is null.
   */
  private static InputStream wrapWithStatusListener(@NotNull InputStream src, @Nullable StatusListener listener) {
    // Without a listener, the stream is returned as is and bytes read are not reported.
    return listener == null ? src : new StatusInputStream(src, listener);
  }


  /**
   * Report to the listener that there was a "downloaded" file that was actually skipped, since it was already
   * existing locally in the resource directory or in the program directory.
   * @param download that is equivalent to an already downloaded file; "length" property of download will be used to
   *                 estimate how much data it contains
   * @param statusListener that is being informed regarding already downloaded data
   */
  private static void notifySkipped(ProgramResource download, @Nullable StatusListener statusListener) {
        if (statusListener != null) {
          // The resource's declared length is counted instead of the size of the file on disk.
          statusListener.skip(download.length);
        }
  }

  private static void reportProgressStep(@Nullable ProgressAccess progressAccess, @NotNull ProgressStep progressStep) {
    if (progressAccess != null) {
      progressAccess.setProgressStep(progressStep);
    }
  }

  private static long parseContentLength(@NotNull RHttpHeader httpHeader) {
    Optional<String> contentLengthOptional = httpHeader.firstValue(CONTENT_LENGTH_HEADER);
    if (contentLengthOptional.isPresent()) {
      try {
        // The value is used unchecked, so a negative header value is passed through.
        return Long.parseLong(contentLengthOptional.get());
      } catch (NumberFormatException e) {
        LOGGER.warn("Could not parse " + CONTENT_LENGTH_HEADER + " header!");
        // Unparsable values are treated like a missing header: a total of 0.
        return 0;
      }
    }
    return 0;
  }

  private static CDN.@NotNull ResourceVerifier createResourceVerifier() {
    return (destination, programResource) -> {
      // ClosedByInterruptException extends IOException, so its catch must stay ahead of the
      // IOException catch. Otherwise an interrupt would be reported as a failed verification.
      try {
        VerificationUtil.checkFile(destination, programResource.checksum, programResource.length);
      } catch (ClosedByInterruptException e) {
        // pass interruptions through unchanged
        throw e;
      } catch (IOException e) {
        // Every other I/O failure while checking counts as a failed verification. In the download
        // loop, that leads to deletion and a fresh download.
        throw new VerificationException("could not verify resource: " + programResource.relativePath, e);
      }
    };
  }

  @FunctionalInterface
  public interface RequestedResourceConsumer {
    /**
     * May throw checked exceptions, unlike BiConsumer, so the callbacks can do file work and
     * observe interrupts.
     */
    void accept(ProgramResource resource, FilePath path) throws IOException, InterruptedException;
  }
}
