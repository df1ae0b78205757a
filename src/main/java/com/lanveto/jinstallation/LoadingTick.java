package com.lanveto.jinstallation;

import java.io.PrintStream;

/**
 * Console progress for a long load: the message, then a dot per tick, all on one line that clear
 * ends.
 */
public class LoadingTick
{
	private final PrintStream out;
	private final String message;

	private LoadingTick(PrintStream out, String message)
	{
		this.out = out;
		this.message = message;
	}

	public static LoadingTick create(PrintStream out, String message)
	{
		return new LoadingTick(out, message);
	}

	public void printInitialMessage()
	{
		out.print(message);
		out.flush();
	}

	public void tick()
	{
		out.print('.');
		out.flush();
	}

	public void clear()
	{
		out.println();
		out.flush();
	}
}
