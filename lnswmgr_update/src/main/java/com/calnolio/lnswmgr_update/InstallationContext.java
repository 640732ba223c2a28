package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;

/**
 * Handed in by the caller of a download or an update: the host it prefers, its abort check, and the
 * record of what was created.
 */
public interface InstallationContext {

    /**
     * @return a download location of the program's descriptor, or
     * {@link ProgramResourceDownloader#DOWNLOAD_OPTION_AUTO_SELECT_HOST} to take the fastest host
     */
    String getPreferredDownloadLocation();

    /**
     * @throws InterruptedException when the user aborted
     */
    void checkUserAborted() throws InterruptedException;

    void addCreatedFile(FilePath file);

    void addCreatedDirectory(DirectoryPath directory);

    /**
     * Called with the exception that interrupted the work; throws to end it.
     */
    void abortedByException(Exception exception) throws InterruptedException;
}
