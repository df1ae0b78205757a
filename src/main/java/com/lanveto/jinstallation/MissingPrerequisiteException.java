package com.lanveto.jinstallation;

/**
 * Thrown when an installer cannot be initialized because something it needs is missing.
 */
public class MissingPrerequisiteException extends Exception
{
	private static final long serialVersionUID = 2868393005622046121L;

	public MissingPrerequisiteException(String message)
	{
		super(message);
	}
}
