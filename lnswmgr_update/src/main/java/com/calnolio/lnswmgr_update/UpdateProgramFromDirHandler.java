/*
 * Installs every update archive found in the update directory into the program directory.
 * doExecute first saves legacy JDK certificates and security settings, then passes each accepted
 * resource to installUpdate, and then runs the patch, delete and cleanup steps. installUpdate
 * unpacks the archive into a temp directory under the program directory and moves its dot-named
 * subfolders to their program folders. Everything left over goes into the program root. Interrupts
 * are checked for throughout and surface as Aborted.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.io.bytes.WRandomAccessByteTunnel;
import com.calnolio.base.io.zip.RZipEntry;
import com.calnolio.base.io.zip.RZipTunnel;
import com.calnolio.base.io.zip.ZipTunnels;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileSystemPath;
import com.calnolio.file.FileTunnels;
import com.calnolio.lnswmgr_update.cleanup.CleanupProgramDataTask;
import com.calnolio.lnswmgr_update.cleanup.CleanupProgramDirTask;
import com.calnolio.program.ProgramPaths;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.SwReleaseId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.calnolio.file.JdkFileBridge.toJdkPath;
import static com.calnolio.file.ShallOverwriteFileCallback.OVERWRITE;
import static com.calnolio.lnswmgr_update.CertificateLegacyHandler.SW_MGR_3_Jdk_Id;
import static com.calnolio.lnswmgr_update.UpdateProgramFromDirHandler.MoveOption.OVERRIDE;
import static com.calnolio.lnswmgr_update.UpdateProgramFromDirHandler.MoveOption.SKIP_EXISTING;
import static java.nio.file.Files.move;
import static java.nio.file.Files.notExists;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;

/**
 * Holds no state beyond the inherited updateDirectory; each resource's temp directory exists only
 * within one installUpdate call.
 */
public class UpdateProgramFromDirHandler extends UpdateProgramHandler {

	private static final Set<PosixFilePermission> executePermissions = Set.of(GROUP_EXECUTE, OTHERS_EXECUTE, OWNER_EXECUTE);
	private final static int readBufferSize = 0x10;
	private static final String jdkResourcePrefix = "jdk_";
	private static final String programResourcePrefix = "lnswmgr_";
	private static final Logger logger = LogManager.getLogger("Update Dir Handler with Admin Privileges");

	public UpdateProgramFromDirHandler(@Nullable String dir) throws UpdateException {
		super(dir);
	}

	/**
	 * Each legacy and post-install step has its own catch, so its failure is only logged and the
	 * remaining steps still run. A failed install or an unreadable update directory ends with
	 * UpdateException.
	 */
	@Override
	public void doExecute() throws UpdateException {
		try {
			var optionalLegacyCertificates = CertificateLegacyHandler.forJdk(SW_MGR_3_Jdk_Id);
			if (optionalLegacyCertificates.isPresent()) {
				optionalLegacyCertificates.get().extractAddedCertificates();
			}
		} catch (IOException e) {
			logger.error("Could not extract added certificates!", e);
		}

		try {
			var optionalLegacySecuritySettings = SecurityAlgorithmsLegacyHandler.forJdk(SW_MGR_3_Jdk_Id);
			if (optionalLegacySecuritySettings.isPresent()) {
				optionalLegacySecuritySettings.get().extractAddedSecuritySettings();
			}
		} catch (IOException e) {
			logger.error("Could not extract added Security Settings!", e);
		}

		try (var allUpdates = updateDirectory.children()) {
			// allMatch stops at the first install that returns false, so later resources are not
			// attempted and stay in the directory.
			boolean allUpdatesInstalled = allUpdates
				.filter(e -> isUpdateResource(e))
				.map(e -> e.toExistingFilePath())
				.allMatch(this::installUpdate);
			if (!allUpdatesInstalled) {
				throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE);
			}

			try {
				var binDir = ProgramPaths.get().programDirectory.binDirectory;
				ExecutablePatcher.create().applyAvailablePatches(binDir, binDir);
			} catch (IOException e) {
				logger.error("Could not patch executables!", e);
			}

			try {
				CertificateLegacyHandler.deleteDefaultTrustStore(SW_MGR_3_Jdk_Id);
			} catch (IOException e) {
				logger.error("Could not delete default JDK trust store!", e);
			}

			try {
				SecurityAlgorithmsLegacyHandler.deleteDefaultSecurityFile(SW_MGR_3_Jdk_Id);
			} catch (IOException e) {
				logger.error("Could not delete default JDK security file!", e);
			}

			try {
				CleanupProgramDirTask.deleteUnusedResources();
				CleanupProgramDataTask.deleteUnusedResources(true);
			} catch (IOException e) {
				logger.error("Could not delete unused resources!", e);
			}
		} catch (IOException e) {
			logger.fatal("could not scan update directory: " + updateDirectory, e);
			throw new UpdateException(UpdateException.Type.ERROR_DURING_UPDATE, e);
		}
	}

	/**
	 * Accepts only existing files ending in .ln16 that start with jdk_ or lnswmgr_. For example,
	 * jdk_a.ln16 passes, while lnswmgr_a.zip and a directory named jdk_x.ln16 are logged and
	 * ignored.
	 */
	private boolean isUpdateResource(FileSystemPath f) {
		var fileName = f.name();
		var validUpdateResource =
			f.isExistingFile() && fileName.endsWith(".ln16") && (fileName.startsWith(jdkResourcePrefix) || fileName.startsWith(programResourcePrefix));

		if (!validUpdateResource) {
			logger.info("ignoring  " + f + ", that is not a valid update resource. ");
		}

		return validUpdateResource;
	}

	/**
	 * Returns false when extraction or a move fails. The resource file is deleted in every path
	 * except an Aborted thrown during extraction, and a rejected archive is deleted as corrupt.
	 */
	private boolean installUpdate(FilePath updateResource) {
		logger.trace("installing update: " + updateResource);
		var updateResourceFileName = updateResource.name();
		checkInterrupted();

		DirectoryPath extractDestDir;
		try {
			extractDestDir = extractUpdateResource(updateResource, updateResourceFileName);
		} catch (IOException e) {
			logger.error("Could not extract updateResource, deleting corrupt resource " + updateResource, e);
			deleteUpdateResource(updateResource);
			return false;
		}

		// nativelibs is moved file by file before its parent .resource, because a SKIP_EXISTING
		// move of .resource would skip the whole existing nativelibs folder. Each call deletes its
		// source folder, so the final catch-all move into the program root only sees the remaining
		// top-level entries.
		try {
			moveExtractedResources(
				extractDestDir.directoryPathOf(".resource").directoryPathOf("nativelibs"),
				ProgramPaths.get().programDirectory.resourceDirectory.directoryPathOf("nativelibs"),
				SKIP_EXISTING
			);
			moveExtractedResources(extractDestDir.directoryPathOf(".resource"), ProgramPaths.get().programDirectory.resourceDirectory, SKIP_EXISTING);
			moveExtractedResources(extractDestDir.directoryPathOf(".jdk"), ProgramPaths.get().programDirectory.jdkDirectory, SKIP_EXISTING);
			// Only .bin and the catch-all move replace existing files; the other folders keep what
			// is already installed.
			moveExtractedResources(extractDestDir.directoryPathOf(".bin"), ProgramPaths.get().programDirectory.binDirectory, OVERRIDE);
			moveExtractedResources(extractDestDir.directoryPathOf(".computer"), ProgramPaths.get().programDirectory.computerDirectory, SKIP_EXISTING);
			// Release-id folders are taken with SKIP_EXISTING ahead of the catch-all OVERRIDE
			// move.
			moveSWReleaseIds(extractDestDir, ProgramPaths.get().programDirectory.path);
			moveExtractedResources(extractDestDir, ProgramPaths.get().programDirectory.path, OVERRIDE);
		} catch (IOException e) {
			logger.error("Could not process updateResource " + updateResource, e);
			return false;
		} finally {
			try {
				extractDestDir.deleteIfExists();
			} catch (IOException e) {
				logger.fatal("Could not delete temp directory: " + extractDestDir, e);
			}
			deleteUpdateResource(updateResource);
		}

		return true;
	}

	private void deleteUpdateResource(FilePath updateResource) {
		try {
			updateResource.delete();
		} catch (IOException e) {
			logger.fatal("Could not delete update resource: " + updateResource, e);
		}
	}

	/**
	 * The resource is read through ProgramResource with the verifier lookup from ProgramPaths; any
	 * IOException from that read or from writing makes installUpdate treat the file as corrupt.
	 * Directory entries are created as folders. File entries are written with OVERWRITE, and files
	 * that isExecutable selects get execute bits.
	 */
	private DirectoryPath extractUpdateResource(FilePath updateResource, String updateResourceFileName) throws IOException {
		// The temp directory lives under the program directory, so the later ATOMIC_MOVE calls
		// stay within the same directory tree.
		var tempDir = DirectoryPath.of(Files.createTempDirectory(toJdkPath(ProgramPaths.get().programDirectory.path), "$temp_update").toAbsolutePath().toString());
		try (RZipTunnel zipTunnel = ZipTunnels.read(ProgramResource.read(
			updateResource,
			updateResourceFileName,
			readBufferSize,
			ProgramPaths.get().resourceVerifierLookup()))) {
			logger.trace("Using tempdir: " + tempDir);
			while (zipTunnel.hasNext()) {
				try (RZipEntry next = zipTunnel.next()) {
					// An interrupt is checked once per entry, so a kill signal stops extraction
					// between entries.
					checkInterrupted();
					if (next.isDirectory()) {
						tempDir.directoryPathOf(next.name()).createIfNotExists();
					} else {
						var name = tempDir.filePathOf(next.name());
						logger.trace("Extracting: " + name);

						try (WRandomAccessByteTunnel out = FileTunnels.create(name, OVERWRITE)) {
							next.transferRemaining(out);
						}

						if (isExecutable(name)) {
							makeExecutable(toJdkPath(name));
						}
					}
				}
			}
		} catch (IOException | Aborted e) {
			// A partial extraction is removed before the failure or the abort is passed on.
			try {
				tempDir.deleteIfExists();
			} catch (IOException e1) {
				logger.fatal("Could not delete temp directory: " + tempDir, e1);
			}

			// an interrupt may also arrive wrapped in another IOException
			if (e instanceof Aborted || e instanceof ClosedByInterruptException || e.getCause() instanceof ClosedByInterruptException) {
				throw new Aborted();
			}

			throw e;
		}

		return tempDir;
	}

	/**
	 * Package-private. Example: tmp/.bin/tool has parent bin and is selected, and
	 * tmp/.jdk/lib/jspawnhelper matches by suffix.
	 */
	boolean isExecutable(@NotNull FilePath resource) {
		// native executables are the files within a folder called bin, plus lib/jspawnhelper
		return resource.parent().name().equals("bin") || resource.toString().endsWith("lib/jspawnhelper");
	}

	/**
	 * Adds the three execute bits to the permissions the file has. Non-POSIX file systems are left
	 * unchanged, and failures are only logged.
	 */
	private static void makeExecutable(@NotNull Path file) {
		try {
			if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
				// Copies into a new set and adds to it, so existing read and write bits are kept.
				var permissions = new HashSet<>(Files.getPosixFilePermissions(file));
				permissions.addAll(executePermissions);
				Files.setPosixFilePermissions(file, permissions);
			}
		} catch (IOException | RuntimeException e) {
			logger.warn("could not make file '" + file + "' executable", e);
		}
	}

	/**
	 * Moves entries named with a dot plus a valid SwReleaseId, such as .<id>, into toDir. An
	 * existing one is kept.
	 */
	private void moveSWReleaseIds(DirectoryPath fromDir, DirectoryPath toDir) throws IOException {
		try (var children = fromDir.children()) {
			children.filter(p -> {
					String s = p.name();
					if (!s.startsWith(".")) return false;
					return SwReleaseId.isValid(s.substring(1));
				})
				.forEach(p -> moveResource(p, toDir, SKIP_EXISTING));
		} catch (UncheckedIOException e) {
			// moveResource wraps IOException because stream lambdas cannot throw checked
			// exceptions; here it is unwrapped back to IOException.
			throw e.getCause();
		}
	}

	/**
	 * A missing source folder is a normal case, since an archive need not contain every
	 * dot-folder. After its children are moved, the source folder is deleted.
	 */
	private void moveExtractedResources(DirectoryPath fromDir, DirectoryPath toDir, MoveOption options) throws IOException {
		if (!fromDir.exists()) { // skip all non-existent resources
			return;
		}

		try (var children = fromDir.children()) {
			children.forEach(e -> moveResource(e, toDir, options));
		} catch (UncheckedIOException e) {
			throw e.getCause();
		}

		fromDir.delete();
	}

	/**
	 * Moves one entry into the directory `to` under its own name. After a successful move the
	 * source no longer exists, so the delete below only acts on entries that were skipped or had
	 * an unknown option.
	 */
	private void moveResource(FileSystemPath from, DirectoryPath to, MoveOption options) {
		checkInterrupted();
		try {
			var toResource = toJdkPath(to).resolve(from.name());
			if (options == MoveOption.OVERRIDE) {
				logger.trace(String.format("Moving extracted resource '%s' to '%s'. ", from, to));
				move(toJdkPath(from), toResource, REPLACE_EXISTING, ATOMIC_MOVE);
			} else if (options == MoveOption.SKIP_EXISTING) {
				if (notExists(toResource)) {
					logger.trace(String.format("Moving extracted resource '%s' to '%s'. ", from, to));
					move(toJdkPath(from), toResource, ATOMIC_MOVE);
				} else {// delete, because skipping
					logger.trace(String.format("Skipping resource and deleting temp, because it is present '%s' to '%s'. ", from, to));
				}
			} else {
				logger.warn(String.format("unknown MoveOption (%s) for resource '%s' to '%s'. ", options, from, to));
			}

			if (from.isExistingFile()) {
				from.toExistingFilePath().delete();
			} else if (from.isExistingDirectory()) {
				from.toExistingDirectoryPath().delete();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Thread.interrupted clears the flag, so Aborted is the only trace of the interrupt from here
	 * on.
	 */
	private void checkInterrupted() {
		if (Thread.interrupted()) {
			throw new Aborted();
		}
	}

	/**
	 * SKIP_EXISTING keeps an existing target, and OVERRIDE replaces it atomically.
	 */
	public enum MoveOption { SKIP_EXISTING, OVERRIDE }
}
