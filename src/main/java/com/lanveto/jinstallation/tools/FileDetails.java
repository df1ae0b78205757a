package com.lanveto.jinstallation.tools;

import com.lanveto.jinstallation.graphicalinstall.StatusUpdateListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Basic data class to store the details necessary for a file copy.
 * 
 *
 */
public class FileDetails {

	/**
	 * Relative directory under the base path. It shapes only the destination; the resource lookup
	 * uses the filename alone.
	 */
	private final String path;
	private final String filename;

	public FileDetails(String path, String filename) {
		this.path = path;
		this.filename = filename;
	}

	/**
	 * Joined with "/" and no normalisation. For example, base "C:/app", path "lib" and filename
	 * "a.jar" give "C:/app/lib/a.jar". An empty path leaves a double slash.
	 */
	public String getAbsolutePath(String chronicallDirectory) {
		return chronicallDirectory + "/" + path + "/" + filename;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Copies in array order, reporting each index to the listener first. The first unrecoverable
	 * failure ends the loop, and files copied before it stay on disk.
	 */
	public static void copyFilesFromResource(FileDetails[] filesToCopy, String basePath, Class<?> resourceClass, StatusUpdateListener listener)
	        throws ResourceNotFoundException, IOException {
		for (int i = 0; i < filesToCopy.length; i++) {
			final FileDetails fd = filesToCopy[i];
			final String fileName = fd.getFilename();
			final String absolutePath = fd.getAbsolutePath(basePath);

			listener.updateStatus(i, "Copying " + fileName + "...");

			/**
			 * Try to find the installation file in a few different locations. Preserve the original exception in case
			 * we fail, as the base location is expected to have the file anyway and it makes more sense to diagnose the
			 * actual problem with it if the file does not show up for some reason.
			 */
			try {
				// The catch below takes Exception, yet the rethrow still fits the throws clause.
				// Java's precise rethrow narrows the never-reassigned originalException to the two
				// checked types copyFileFromResource declares.
				copyFileFromResource(resourceClass, fileName, absolutePath);
			} catch (Exception originalException) {
				try {
					// First fallback: the same filename under the library folder of the bundled
					// webapp.
					copyFileFromResource(resourceClass, "update/tomcat/webapps/ROOT/WEB-INF/lib/" + fileName, absolutePath);
				} catch (Exception nextException) {
					try {
						copyFileFromResource(resourceClass, "update/tomcat/webapps/ROOT/" + fileName, absolutePath);
					} catch (Exception thirdException) {
						/**
						 * If all three of the above locations fail though, the original exception is passed on to the
						 * caller.
						 */
						throw originalException;
					}
				}
			}
		}
	}

	private static void copyFileFromResource(Class<?> resourceClass, String fileName, final String absolutePath)
	        throws ResourceNotFoundException, IOException {
		// The leading "/" makes the name absolute on the classpath instead of relative to
		// resourceClass's package.
		final InputStream is = resourceClass.getResourceAsStream("/" + fileName);
		if (is == null) {
			throw new ResourceNotFoundException(fileName);
		}
		FileExtraction.copyFileFromStream(is, absolutePath);
	}

	/**
	 * Extracts a list of files (not FileNodes) from the resource bundle to the specified destination path.
	 * 
	 * @param filesToCopy
	 *            the filenames of all the files to copy.
	 * @param basePath
	 *            the absolute directory path that will be the root for all copied files.
	 * @param resourceClass
	 *            the class whose classloader will load the resources.
	 * @param listener
	 *            the listener to notify when a file is being copied.
	 * @throws ResourceNotFoundException
	 *             if a resource file cannot be found.
	 * @throws IOException
	 *             if a resource file cannot be copied.
	 */
	public static void copyFilesFromResource(String[] filesToCopy, String basePath, Class<?> resourceClass, StatusUpdateListener listener)
	        throws ResourceNotFoundException, IOException {
		// Unlike the FileDetails variant, there are no fallback locations, and each file lands
		// directly at basePath + "/" + filename.
		for (int i = 0; i < filesToCopy.length; i++) {
			final String filename = filesToCopy[i];

			listener.updateStatus(i, "Copying " + filename + "...");

			final InputStream is = resourceClass.getResourceAsStream("/" + filename);
			if (is == null) {
				throw new ResourceNotFoundException(filename);
			}
			FileExtraction.copyFileFromStream(is, basePath + "/" + filename);
		}
	}

	/**
	 * Entries that do not exist are skipped. A failed delete is retried by deleteOnExit. Any
	 * exception is printed and the loop moves on to the next entry.
	 */
	public static void deleteFiles(FileDetails[] filesToDelete, String basePath, StatusUpdateListener listener) {
		for (int i = 0; i < filesToDelete.length; i++) {
			try {
				final FileDetails fd = filesToDelete[i];
				listener.updateStatus(i, "Removing " + fd.getFilename() + "...");

				final File f = new File(fd.getAbsolutePath(basePath));
				if (f.exists()) {
					final boolean deleted = f.delete();
					if (!deleted) {
						f.deleteOnExit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delete a list of files (not FileNodes) under the specified destination path. Files that cannot be deleted right
	 * away are deleted on exit.
	 * 
	 * @param filesToDelete
	 *            the filenames of all the files to delete.
	 * @param basePath
	 *            the absolute directory path that will be the root for all removed files.
	 * @param listener
	 *            the listener to notify when a file is being removed.
	 */
	public static void deleteFiles(String[] filesToDelete, String basePath, StatusUpdateListener listener) {
		for (int i = 0; i < filesToDelete.length; i++) {
			try {
				final String filename = filesToDelete[i];
				listener.updateStatus(i, "Removing " + filename + "...");

				final File f = new File(basePath + "/" + filename);
				if (f.exists()) {
					final boolean deleted = f.delete();
					if (!deleted) {
						f.deleteOnExit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
