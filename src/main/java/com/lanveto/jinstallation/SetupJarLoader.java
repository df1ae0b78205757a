package com.lanveto.jinstallation;

import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the setup jar: every entry goes into the FileSystem, and the concrete JInstaller classes
 * in it are collected. Loading is reported to the front end as a start, a tick per entry and an
 * end.
 */
public class SetupJarLoader
{
	private final AbstractInstaller installer;
	private final File jar;
	private final FileSystem files;
	private final FutureTask<List<Class<?>>> loading = new FutureTask<>(this::load);
	private boolean synchronous;

	/**
	 * A null jar loads nothing and gives no installer classes.
	 */
	public SetupJarLoader(AbstractInstaller installer, File jar, FileSystem files)
	{
		this.installer = installer;
		this.jar = jar;
		this.files = files;
	}

	/**
	 * True runs the load on the caller's thread; otherwise it runs on a thread of its own.
	 */
	public void enableSynchronousExecution(boolean synchronous)
	{
		this.synchronous = synchronous;
	}

	public void execute()
	{
		if (synchronous)
		{
			loading.run();
		}
		else
		{
			Thread thread = new Thread(loading, "Setup Jar Loader");
			thread.start();
		}
	}

	/**
	 * Waits for the load to finish.
	 */
	public List<Class<?>> getInstallerClasses() throws Exception
	{
		return loading.get();
	}

	private List<Class<?>> load() throws Exception
	{
		if (jar == null)
		{
			return Collections.emptyList();
		}
		List<Class<?>> installerClasses = new ArrayList<>();
		installer.startLoadingNotification();
		try (JarFile jarFile = new JarFile(jar))
		{
			// Left open: the classes it loads may still need it to load classes of their own.
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				files.add(name.endsWith("/") ? name.substring(0, name.length() - 1) : name, entry.isDirectory(), entry.getTime());
				if (name.endsWith(".class"))
				{
					addIfInstaller(installerClasses, name.substring(0, name.length() - ".class".length()).replace('/', '.'), loader);
				}
				installer.tickLoadingNotification();
			}
		}
		finally
		{
			installer.endLoadingNotification();
		}
		return installerClasses;
	}

	/**
	 * The class is not initialised, so no static state of the setup jar runs before the installer
	 * asks for it. A class that cannot be loaded, such as one needing a library that is absent at
	 * run time, is skipped.
	 */
	private static void addIfInstaller(List<Class<?>> installerClasses, String className, ClassLoader loader)
	{
		try
		{
			Class<?> clazz = Class.forName(className, false, loader);
			if (JInstaller.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers()))
			{
				installerClasses.add(clazz);
			}
		}
		catch (Throwable t)
		{
			System.err.println("Skipping " + className + ": " + t);
		}
	}
}
