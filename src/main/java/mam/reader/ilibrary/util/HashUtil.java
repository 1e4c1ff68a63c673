package mam.reader.ilibrary.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lowercase hex, e.g. hash("SHA-1", text) gives 40 hex digits and
 * hash("SHA-256", text) gives 64. Book archives and PDFs are opened with these digests of their
 * passwords.
 */
public class HashUtil
{
	public static String hash(String algorithm, String text)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] bytes = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
			{
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException(algorithm, e);
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
