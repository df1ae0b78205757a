package com.lanveto.jinstallation.tools;

import com.lanveto.jinstallation.tools.filesystem.FileNode;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility to copy resources to the file system.
 *
 *
 */
public class FileExtraction {

    /**
     * 16 KiB buffer per stream copy.
     */
    private static final int BUFFER_SIZE = 16384;

    /**
     * Extracts the given InputStream to a file with the latest timestamp at the specified destination path.
     */
    public static void copyFileFromStream(final InputStream io, final String fileName) throws IOException {
        // Stamps the file with the current time.
        copyFileFromStream(io, fileName, System.currentTimeMillis());
    }

    /**
     * Extracts the given InputStream to a file with the specified timestamp at the specified destination path.
     */
    public static void copyFileFromStream(final InputStream io, final String fileName, final long lastModified) throws IOException {

        final File out = new File(fileName);
        System.out.println(" Copying from stream: " + fileName);
        // An existing target is removed first. Otherwise its parent directories are created, so
        // fileName must have a parent component.
        if (out.exists()) {
            out.delete();
        } else {
            out.getParentFile().mkdirs();
        }

        // Closes the caller's stream as well, so the stream cannot be reused afterwards. Both
        // streams are closed even when the copy fails; a null stream fails the copy.
        try (InputStream in = io; FileOutputStream fos = new FileOutputStream(out)) {
            final byte[] buf = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = in.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
            fos.flush();
        }

        // Set after closing, so the writes above do not replace the requested timestamp.
        out.setLastModified(lastModified);
    }

    /**
     * Extracts all files from the resource bundle to the specified destination path.
     * 
     * @param c
     *            the class whose classloader will load the resources.
     * @param source
     *            the directory in the resource bundle to copy to the destination directory.
     * @param dest
     *            the absolute directory path that will be the root for all copied files (generally the destination
     *            root).
     * @param files
     *            the file system listing the resources to copy.
     * @throws Exception
     *             if the file nodes of the source directory cannot be listed.
     */
    public static void copyDirectoryFromResource(final Class<?> c, final String source, final String dest, final FileSystem files) throws Exception {
        for (FileNode node : files.getFileNodeList(source)) {
            // Keeps the full node path under dest, including its first segment.
            // copyDirectoryContentsFromResource strips that segment.
            File f = new File(dest + "/" + node.getPath());
            if (node.isDirectory()) {
                f.mkdirs();
            } else {
                // A failure for one file, such as a missing resource, is printed and the remaining
                // nodes are still processed.
                try {
                    final String resource = "/" + node.getPath();
                    copyFileFromStream(c.getResourceAsStream(resource), f.getAbsolutePath(), node.getLastModified());
                } catch (Exception e) {
                    System.err.println("Failed to copy " + f.getAbsolutePath() + " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Drops everything up to the first '/'. For example, "root/lib/a.jar" becomes "lib/a.jar", and
     * a path without '/' gives null.
     */
    private static String stripOffRoot(String path) {
        final int index = path.indexOf('/');
        if (index < 0) {
            return null;
        }
        return path.substring(index + 1);
    }

    /**
     * Extracts all files under another directory from the resource bundle to the specified destination path.
     * 
     * @param c
     *            the class whose classloader will load the resources.
     * @param source
     *            the directory in the resource bundle whose contents are copied to the destination directory.
     * @param dest
     *            the absolute directory path that will be the root for all copied files (generally the destination
     *            root).
     * @param files
     *            the file system listing the resources to copy.
     * @throws Exception
     *             if the file nodes of the source directory cannot be listed.
     */
    public static void copyDirectoryContentsFromResource(final Class<?> c, final String source, final String dest, final FileSystem files)
            throws Exception {
        for (FileNode node : files.getFileNodeList(source)) {
            // The destination loses the first segment, but the resource is still read from the
            // full node path.
            String path = stripOffRoot(node.getPath());
            File f = new File(dest + "/" + path);
            if (node.isDirectory()) {
                f.mkdirs();
            } else {
                try {
                    final String resource = "/" + node.getPath();
                    copyFileFromStream(c.getResourceAsStream(resource), f.getAbsolutePath(), node.getLastModified());
                } catch (Exception e) {
                    System.err.println("Failed to copy " + f.getAbsolutePath() + " " + e.getMessage());
                }
            }
        }
    }

    /**
     * Delete matching files indicated by the contents of the resource bundle at a different location.
     * 
     * @param resourceBase
     *            the directory in the resource bundle whose files are deleted from the destination directory.
     * @param destinationBase
     *            the absolute directory path that will be the root for all removed files (generally the destination and
     *            root of all upcoming changes).
     * @param files
     *            a set of files used to determine which files to delete.
     * @throws IOException
     *             if the file nodes of the resource directory cannot be listed.
     */
    public static void deleteFilesFromNode(final String resourceBase, final String destinationBase, final FileSystem files) throws IOException {
        // The delete result is ignored. File.delete removes a directory only when it is empty, so
        // a directory listed before its children stays.
        for (final FileNode node : files.getFileNodeList(resourceBase)) {
            final File f = new File(destinationBase + "/" + node.getPath());
            f.delete();
        }
    }

    /**
     * The destination's parent must already exist, since no directories are created here. The copy
     * reads until -1 marks the end of stream.
     */
    public static void copyFile(final URL source, final File destination, final long lastModified) throws IOException {
        final URLConnection connection = source.openConnection();
        try (FileOutputStream fos = new FileOutputStream(destination); InputStream is = connection.getInputStream()) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;

            while ((read = is.read(buffer)) > -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        }
        destination.setLastModified(lastModified);
    }

    /**
     * A null or missing src throws FileNotFoundException with its path, or a null message for
     * null. dst receives src's modification time.
     */
    public static void copyFile(final File src, final File dst) throws IOException {
        if (src != null && src.exists()) {
            if (!dst.exists() && dst.getParentFile() != null) {
                dst.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            dst.setLastModified(src.lastModified());
        } else {
            throw new FileNotFoundException(src == null ? null : src.getAbsolutePath());
        }
    }

    /**
     * The resource name is made absolute. Any failure, including a missing resource, is printed
     * and yields null. A wrong type surfaces as ClassCastException where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T extractObject(String resource) {
        if (!resource.startsWith("/")) {
            resource = "/" + resource;
        }
        try (ObjectInputStream ois = new ObjectInputStream(FileExtraction.class.getResourceAsStream(resource))) {
            return (T) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
