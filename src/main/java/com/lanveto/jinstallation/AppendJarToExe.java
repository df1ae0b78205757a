package com.lanveto.jinstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that writes destExe as the bytes of sourceExe followed directly by the bytes of
 * sourceJar.
 */
public class AppendJarToExe extends Task
{
	private String destExe;
	private String sourceExe;
	private String sourceJar;
	
	public void setDestExe(String destExe) 
	{
		this.destExe = destExe;
    }

    public void setSourceExe(String sourceExe) 
    {
        this.sourceExe = sourceExe;
    }

    public void setSourceJar(String sourceJar) 
    {
        this.sourceJar = sourceJar;
    }
    
	@Override
    public void execute() throws BuildException 
	{		
		try
		{
			File f = new File(destExe);
			// Creates any missing parent directories so the output stream can open destExe. A bare
			// file name has no parent of its own, so the absolute path's parent is used.
			f.getAbsoluteFile().getParentFile().mkdirs();
			System.out.println("destExe: " + f.getAbsolutePath());
			
			f = new File(sourceExe);
			System.out.println("sourceExe: " + f.getAbsolutePath());
			
			// Opening truncates an existing destExe, so a rerun replaces the file instead of
			// appending a second copy.
			try (FileOutputStream fos = new FileOutputStream(new File(destExe)))
			{
				final int LENGTH = 8192;
				byte[] buffer = new byte[LENGTH];
				
				int read = 0;
				
				try (FileInputStream fis = new FileInputStream(new File(sourceExe)))
				{
					// read returns -1 only at end of stream. Only the bytes actually read are written.
					while((read = fis.read(buffer, 0, LENGTH)) > -1)
					{
						fos.write(buffer, 0, read);
					}
				}
				
				fos.flush();
				
				// The same output stream stays open, so the jar lands right after the last
				// executable byte.
				try (FileInputStream fis = new FileInputStream(new File(sourceJar)))
				{
					while((read = fis.read(buffer, 0, LENGTH)) > -1)
					{
						fos.write(buffer, 0, read);
					}
				}
				
				fos.flush();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			// A missing source or a failed write fails the build.
			throw new BuildException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new BuildException(e);
		}
    }
}
