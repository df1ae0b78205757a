/*
 * Installer helpers: escaping spaces in paths, writing and deleting files, probing local TCP ports
 * by binding them, listing IPv4 addresses of active interfaces, and wrapping text at spaces. Only
 * saveFile turns a failure into InstallationTaskFailedException for the given task. The other
 * helpers print a message, return false or return what they collected.
 */
package com.lanveto.jinstallation.tools.linux;

import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class LinuxTools {
	public static String encodePath(final String path) {
		// The replacement string is a backslash and a space, so "my dir" becomes "my\ dir"; only
		// spaces are escaped.
		return path.replaceAll(" ", "\\\\ ");
	}

	public static String encodePath(final File path) {
		return path.getAbsolutePath().replaceAll(" ", "\\\\ ");
	}

	public static boolean existsWithSize(final File f) {
		// A zero-length file counts as absent, so deleteFileIfExists leaves empty files in place.
		if (f.exists() && f.length() > 0) {
			return true;
		}
		return false;
	}

	public static void saveFile(final JInstallationTask task, final String file, final String content)
			throws InstallationTaskFailedException {
		saveFile(task, new File(file), content);
	}

	public static void saveFile(final JInstallationTask task, final File file, final String content)
			throws InstallationTaskFailedException {
		BufferedWriter bw = null;
		try {
			try {
				// For a bare file name getParentFile returns null; that exception is only logged
				// and the write still goes ahead.
				file.getParentFile().mkdirs();
			} catch (final Exception e) {
				System.out.println("Couldn't create parent directory for file: " + file.getAbsolutePath());
				e.printStackTrace();
			}
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			bw.write(content);
			// Closing here lets a flush error reach the catch and become
			// InstallationTaskFailedException; the second close in finally has no effect then.
			bw.close();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new InstallationTaskFailedException(task, e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void deleteFileIfExists(final JInstallationTask task, final String qualifiedFilepathString) {
		deleteFileIfExists(task, new File(qualifiedFilepathString));
	}

	public static void deleteFileIfExists(final JInstallationTask task, final File file) {
		// A failed delete is only reported on the console, never thrown.
		if (existsWithSize(file)) {
			boolean wasDeleted = false;
			try {
				wasDeleted = file.delete();
			} catch (final Exception e) {

			}
			if (!wasDeleted) {
				LinuxConsole.writeLine("Could not delete file " + file.getAbsolutePath() + " even though it exists!");
			}
		}
	}

	public static boolean isPortRangeAvailable(final int basePort, final int rangeLength) {

		// Checks basePort up to basePort + rangeLength - 1 and stops at the first busy port;
		// (8080, 3) tests 8080, 8081 and 8082. A rangeLength of 0 or less returns true.
		int currentPort = basePort;
		for (int i = 0; i < rangeLength; i++) {
			if (!isPortAvailable(currentPort)) {
				return false;
			} // end if
			currentPort++;
		} // end for

		return true;
	}

	public static boolean isPortAvailable(final int port) {
		ServerSocket ss = null;
		try {
			// A successful bind shows the port is free at that moment only. The socket is closed
			// right away, so another process can take the port before the caller uses it. Any
			// Throwable, including a port outside 0 to 65535, gives false.
			ss = new ServerSocket(port);
			return true;
		} catch (final Throwable e) {
			return false;
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean mkdirs(final String path) {
		final File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			return true;
		}
		// Fails when the path exists as a regular file.
		return dir.mkdirs();
	}

	public static LinkedList<String> getIpV4Addresses() {

		final LinkedList<String>ipV4Addresses = new LinkedList<>();

		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				final NetworkInterface current = interfaces.nextElement();
				// Down, loopback and virtual sub-interfaces are skipped. A SocketException partway
				// through keeps the addresses already collected.
				if (!current.isUp() || current.isLoopback() || current.isVirtual()) {
					continue;
				}
				final Enumeration<InetAddress> addresses = current.getInetAddresses();
				while (addresses.hasMoreElements()) {
					final InetAddress currentAddress = addresses.nextElement();
					if (currentAddress.isLoopbackAddress()) {
						continue;
					}
					// IPv6 addresses are dropped; getHostAddress gives the dotted text form.
					if (currentAddress instanceof Inet4Address) {
						ipV4Addresses.add(currentAddress.getHostAddress());
					} // end if
				}
			}
		} catch (final SocketException e) {
			e.printStackTrace();
		}
		return ipV4Addresses;
	}
	
	/**
	 * A line wrap function that takes in the characters per line and a string.  It wraps at the first space found after charsPerLine characters.
	 */
	public static String lineWrap(final int charsPerLine, final boolean isHTML, final String str) {
		return lineWrap(charsPerLine, isHTML, str, "");
	}
	/**
	 * A line wrap function that takes in the characters per line and a string.  It wraps at the first space found after charsPerLine characters
	 * and starts each wrapped line with the given indentation.
	 */
	public static String lineWrap(final int charsPerLine, final boolean isHTML, final String str, final String indentation) {
		final StringBuilder sb = new StringBuilder();
		final String newLineChar = isHTML ? "<br/>" : "\n";
		
		final int indentationLength = indentation.length();
		
		int startIndex = 0;
		// Example: charsPerLine 5, "aaa bbbbbb cc". The search from index 5 finds the space at 10,
		// giving "aaa bbbbbb", a newline, then "cc". Lines can run past charsPerLine until the
		// next space.
		int spaceIndex = str.indexOf(' ', startIndex + charsPerLine);
		
		// A space as the last character ends the loop, so no empty wrapped line is produced. That
		// space stays in the tail.
		while (spaceIndex != -1 && spaceIndex != (str.length() - 1)) {
			
			sb.append(str.substring(startIndex, spaceIndex));			
			sb.append(newLineChar + indentation);
			startIndex = spaceIndex + 1;

			// Later searches start charsPerLine minus the indentation length past the start, so
			// the indentation counts toward each wrapped line's width.
			spaceIndex = str.indexOf(' ', startIndex + charsPerLine - indentationLength);
		} // end while
		
		sb.append(str.substring(startIndex));
		
		return sb.toString();
	}
}
