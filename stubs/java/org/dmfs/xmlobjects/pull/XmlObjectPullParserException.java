// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.pull;

public class XmlObjectPullParserException extends Exception
{
	public XmlObjectPullParserException(String message)
	{
		super(message);
	}

	public XmlObjectPullParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
