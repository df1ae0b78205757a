package com.lanveto.jinstallation.tools.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;

public class Directory {
	
	public static boolean delete(final Path directory) {
		return delete(directory.toFile());
	}
	
	public static boolean delete(final String directory) {
		return delete(new File(directory));
	}

	/**
	 * Deletes depth-first: children go before their parent because File.delete fails on a
	 * non-empty directory. A symbolic link is deleted itself, never what it points to. Returns
	 * false if any single delete failed, or if a directory cannot be listed.
	 */
	public static boolean delete(final File file) {
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			boolean success = true;
			final File[] listFiles = file.listFiles();
			if (listFiles == null) {
				return false;
			}
			for (final File f : listFiles) {
				// The non-short-circuit &= means every remaining child is still tried after one
				// fails.
				success &= delete(f);
			} // end for
			return success &= file.delete();
		} else {
			return file.delete();
		} // end if
	}
	
	/**
	 * Deletes only regular files whose name ends with one of the suffixes, recursing into
	 * subdirectories; directories are always kept. A non-directory argument, or a symbolic link to
	 * a directory, deletes nothing and returns true.
	 */
	public static boolean deleteMatchingFiles(final File file, final String ... endsWith) {
		if (endsWith == null) {
			return false;
		}
		boolean success = true;
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {

			final File[] listFiles = file.listFiles();
			if (listFiles == null) {
				return false;
			}
			for (final File f : listFiles) {
				if (f.isDirectory()) {
					success &= deleteMatchingFiles(f, endsWith);
				} else {
					for (final String end : endsWith) {
						if (f.getName().endsWith(end)) {
							success &= f.delete();
							// A name that matches a second suffix is already gone.
							break;
						} // end if
					} // end for
				} // end if
			} // end for
		} // end if - is directory
		
		return success;
	}


	// Recursively copies the source directory tree into the destination directory.
	public static boolean copyWithFiles(final Path source, final Path destination) throws IOException {
		if (source == null || destination == null || !Files.isDirectory(source)) {
			return false;
		}

		// AtomicBoolean because the anonymous visitor can only capture effectively final
		// variables.
		final AtomicBoolean copiedSomething = new AtomicBoolean(false);
		Files.createDirectories(destination);

		final Path destinationAbsolutePath = destination.toAbsolutePath();
		final Path sourceAbsolutePath = source.toAbsolutePath();

		// The absolute source is walked, so the walked paths share its name count.
		Files.walkFileTree(sourceAbsolutePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

				// For example, source /a/b, destination /x and file /a/b/c/d.txt map to
				// /x/c/d.txt.
				final Path newPath = replaceStartOfPath(file, sourceAbsolutePath, destinationAbsolutePath);
				Files.copy(file, newPath, StandardCopyOption.REPLACE_EXISTING);
				copiedSomething.set(true);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				final Path newPath = replaceStartOfPath(dir, sourceAbsolutePath, destinationAbsolutePath);
				if (!Files.exists(newPath)) {
					Files.createDirectory(newPath);
				} // end if
				return FileVisitResult.CONTINUE;
			}

			private Path replaceStartOfPath(Path path, Path currentStart, Path newStart) {
				// The root of the walk maps to the destination itself.
				if (currentStart.getNameCount() == path.getNameCount()) {
					return newStart;
				} // end if
				
				final Path subpath = path.subpath(currentStart.getNameCount(), path.getNameCount());
				return newStart.resolve(subpath);
			}
		});

		// A tree that holds only directories returns false, even though its directories were
		// created.
		return copiedSomething.get();
	}
}
