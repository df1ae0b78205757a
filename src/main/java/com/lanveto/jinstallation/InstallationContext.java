package com.lanveto.jinstallation;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Holds attributes of the installation context and provides convenient methods
 * for accessing installation properties.
 */
public abstract class InstallationContext
{
	/**
	 * The flags start false and stay false when no installed java is found. The Properties start
	 * empty, so their getters never return null.
	 */
	private boolean installationFailed = false;
	private boolean javaVersionSame = false;
	private boolean architectureSame = false;
	private Properties installerJavaProperties = new Properties();
	private Properties installedJavaProperties = new Properties();
	
	public abstract boolean isWindows();

	public abstract String getChronicallPath();

	public abstract boolean isUpdater();

	public abstract boolean isOpex();
	
	public boolean isInstallationFailed()
	{
		return installationFailed;
	}
	
	public void setInstallationFailed(boolean installationFailed)
	{
		this.installationFailed = installationFailed;
	}
	
	/**
	 * @return True if the java that will be using when installing Chronicall is same as the current performing update/install
	 */
	public boolean isJavaVersionSame()
	{
		return javaVersionSame;
	}
	
	/**
	 * @return True if the java being used when installing Chronicall is same architecture as the current performing update/install
	 */
	public boolean isArchitectureSame()
	{
		return architectureSame;
	}
	
	/**
	 * Resolved against the working directory. For example, a working directory of /opt/setup/a/b
	 * gives /opt/setup.
	 */
	public static Path getSetupRoot()
	{
		return Paths.get("../..").toAbsolutePath().normalize();
	}

	/**
	 * Relies on com.sun.management.OperatingSystemMXBean, which is specific to
	 * Sun/Oracle-derived JVMs.
	 */
	public int getMaxSystemMemoryInMb()
	{
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		long totalPhysicalMemorySizeInBytes = os.getTotalPhysicalMemorySize();
		// Integer division converts bytes to MiB. For example, 17179869184 bytes gives 16384.
		return (int) (totalPhysicalMemorySizeInBytes / 1024 / 1024);
	}

	/**
	 * The installer's properties are always loaded first, so is32Bit works on fresh installs. The
	 * installed properties are read only when a java directory exists. Any failure, including a
	 * missing file, is rethrown as an Error.
	 */
	public void initializeJavaProperties()
	{
		Path installerPath = getSetupRoot();
		try
		{
			installerJavaProperties = loadJavaProperties(installerPath.resolve("java").toFile());

			if (isChronicallJavaInstalled())
			{
				installedJavaProperties = loadJavaProperties(Paths.get(getChronicallPath(), "java").toFile());
				
				checkForIncorrectJavaArchitecture(installedJavaProperties, installerJavaProperties);
				checkForJavaVersionIssues(installedJavaProperties, installerJavaProperties);
			}
		}
		catch (Throwable t)
		{
			throw new Error("Failed to validate java architecture", t);
		}
	}

	/**
	 * Compare the installed java architecture (32 or 64 bit) vs the java of the
	 * installer and record whether they match.
	 */
	private void checkForIncorrectJavaArchitecture(Properties installedJavaProperties,
			Properties installerJavaProperties)
	{
		String installedJavaArch = installedJavaProperties.getProperty("arch");
		String installerJavaArch = installerJavaProperties.getProperty("arch");

		System.out.println("Checking architecture. Installed: " + installedJavaArch + " Installer: " + installerJavaArch);

		// Exact string match. If the installed file has no arch key, this throws, and the caller
		// turns that into an Error.
		architectureSame = installedJavaArch.equals(installerJavaArch);
	}
	
	/**
	 * Compare the installed java version vs the java version of the installer
	 * and record whether they match.
	 */	
	private void checkForJavaVersionIssues(Properties installedJavaProperties,
			Properties installerJavaProperties)
	{
		String installedJavaVersion = installedJavaProperties.getProperty("version");
		String installerJavaVersion = installerJavaProperties.getProperty("version");
		
		System.out.println("Checking java versions. Installed: " + installedJavaVersion + " Installer: " + installerJavaVersion);
		
		// Exact string match, so any difference in the version text counts as not the same.
		javaVersionSame = installedJavaVersion.equals(installerJavaVersion);					
	}

	public boolean isChronicallJavaInstalled()
	{
		String chronicallPath = getChronicallPath();
		// A null or empty path counts as not installed, so an unset path never matches a stray
		// java directory.
		return !(chronicallPath == null || chronicallPath.isEmpty())
				&& new File(chronicallPath, "java").exists();
	}

	public boolean isChronicallInstalled()
	{
		String chronicallPath = getChronicallPath();
		// An install is recognised by its tomcat directory. A java directory alone is not enough.
		return !(chronicallPath == null || chronicallPath.isEmpty())
				&& new File(chronicallPath, "tomcat").exists();
	}
	
	private Properties loadJavaProperties(File javaDir)
	{
		Properties props = new Properties();
		
		// Reads java.properties inside the given directory. An IOException is wrapped as
		// unchecked.
		try(InputStream in = new FileInputStream(new File(javaDir, "java.properties")))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Problem loading java.properties in installer", e);
		}
		
		return props;
	}
	
	public Properties getInstallerJavaProperties()
	{
		return installerJavaProperties;
	}

	public Properties getInstalledJavaProperties()
	{
		return installedJavaProperties;
	}
	
	/**
	 * Checks the installer's JVM, not the installed one. Any arch containing "32" counts as
	 * 32-bit, and everything else counts as 64-bit. An arch key must already have been loaded.
	 */
	public boolean is32Bit()
	{
		String arch = installerJavaProperties.getProperty("arch");
		
		return arch.contains("32");
	}
	
	public boolean is64Bit()
	{
		return !is32Bit();
	}
	
	public boolean isLinux()
	{
		return !isWindows();
	}
	
	public boolean isInstaller()
	{
		return !isUpdater();
	}
}
