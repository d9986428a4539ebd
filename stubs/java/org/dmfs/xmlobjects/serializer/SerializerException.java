// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.serializer;

public class SerializerException extends Exception
{
	public SerializerException(String message)
	{
		super(message);
	}

	public SerializerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
