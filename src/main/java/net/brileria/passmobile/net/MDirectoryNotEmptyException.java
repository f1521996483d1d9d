package net.brileria.passmobile.net;

/**
 * A more specific MFileException for a directory that is not empty; each constructor forwards its
 * message and cause unchanged to the superclass.
 */
public class MDirectoryNotEmptyException extends MFileException
{
	public MDirectoryNotEmptyException()
	{
		super();
	}

	public MDirectoryNotEmptyException(String message)
	{
		super(message);
	}

	public MDirectoryNotEmptyException(Exception networkException)
	{
		super(networkException);
	}
	
	public MDirectoryNotEmptyException(String message, Exception networkException)
	{
		super(message, networkException);
	}
}
