package net.brileria.passmobile.net;

/**
 * Checked exception for file operations; its four constructors pass the optional message and
 * wrapped exception straight to Exception.
 */
public class MFileException extends Exception
{
	public MFileException()
	{
		super();
	}

	public MFileException(String message)
	{
		super(message);
	}

	public MFileException(Exception networkException)
	{
		super(networkException);
	}
	
	public MFileException(String message, Exception networkException)
	{
		super(message, networkException);
	}
}
