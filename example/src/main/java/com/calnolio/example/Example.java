/*
 * Example command-line caller of the update library, whose one class is at once the installation
 * context, the download status listener and the progress sink, printing every callback to standard
 * output. With "admin <dir>" as its only two arguments it runs the directory update handler and
 * returns; otherwise it reads the descriptor from the second argument and prints what the resource
 * downloader returns for the launch URL in the first. The class has no fields, so the two separate
 * instances passed to the downloader share no state.
 */
package com.calnolio.example;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.lnswmgr_update.InstallationContext;
import com.calnolio.lnswmgr_update.ProgramResourceDownloader;
import com.calnolio.lnswmgr_update.StatusListener;
import com.calnolio.lnswmgr_update.UpdateProgramFromDirHandler;
import com.calnolio.lnswmgr_update.progress.ProgressAccess;
import com.calnolio.lnswmgr_update.progress.ProgressStep;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;

import java.net.URL;

/**
 * The caller's part: {@code Example <launchURL> <descriptor.ln6>} downloads a program's resources and
 * installs the JDK and manager it needs; {@code Example admin <dir>} installs the update packages in
 * dir, as the admin program does.
 */
public final class Example implements InstallationContext, StatusListener, ProgressAccess {

    public static void main(String[] args) throws Exception {
        // Only exactly two arguments with "admin" first take the admin path; any other call is
        // read as a launch URL and a descriptor file.
        if (args.length == 2 && args[0].equals("admin")) {
            new UpdateProgramFromDirHandler(args[1]).execute();
            return;
        }
        // The descriptor is read with the resource verifier lookup of the program paths, before
        // any download starts.
        var descriptor = ProgramDescriptor.read(FilePath.of(args[1]), ProgramPaths.get().resourceVerifierLookup());
        System.out.println(ProgramResourceDownloader.downloadProgramResourcesAndExecuteUpdate(
                new Example(), new URL(args[0]), ProxySettings.NO_PROXY, descriptor, new Example(), true));
    }

    @Override
    public String getPreferredDownloadLocation() {
        // This constant asks the downloader to pick the fastest host itself instead of using one
        // location of the descriptor.
        return ProgramResourceDownloader.DOWNLOAD_OPTION_AUTO_SELECT_HOST;
    }

    @Override
    public void checkUserAborted() throws InterruptedException {
        // Thread.interrupted clears the flag, so after one abort a later check passes again unless
        // the thread is interrupted anew.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void addCreatedFile(FilePath file) {
        System.out.println("created " + file);
    }

    @Override
    public void addCreatedDirectory(DirectoryPath directory) {
        System.out.println("created " + directory);
    }

    @Override
    public void abortedByException(Exception exception) throws InterruptedException {
        // Any failure ends the work as an InterruptedException carrying only the message text.
        throw new InterruptedException(exception.getMessage());
    }

    @Override
    public StatusListener getDownloadStatusListener() {
        // Download events go to this same object, so they are printed beside the step messages.
        return this;
    }

    @Override
    public void setProgressStep(ProgressStep step) {
        System.out.println("step " + step);
    }

    @Override
    public void started(long total) {
        System.out.println("download of " + total + " bytes started");
    }

    @Override
    public void progress(long bytes) {
        // When fed by StatusInputStream, bytes is the count of one read, not a running total.
        System.out.println("read " + bytes + " bytes");
    }

    @Override
    public void skip(long bytes) {
        System.out.println("skipped " + bytes + " bytes");
    }

    @Override
    public void finished() {
        System.out.println("download finished");
    }
}
