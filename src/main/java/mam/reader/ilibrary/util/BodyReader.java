package mam.reader.ilibrary.util;

/**
 * Reads the body of an event-stream message: the data lines joined by line breaks, without the
 * trailing line break. No data reads as "".
 */
public class BodyReader
{
	private final String data;

	public BodyReader(String data)
	{
		this.data = data;
	}

	public String read()
	{
		if (data == null)
			return "";
		String body = data;
		while (body.endsWith("\n") || body.endsWith("\r"))
			body = body.substring(0, body.length() - 1);
		return body;
	}
}
