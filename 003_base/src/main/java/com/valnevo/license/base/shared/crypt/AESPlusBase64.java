package com.valnevo.license.base.shared.crypt;

import com.valnevo.license.base.shared.util.Base64Utility;

/**
 * This class encodes/decodes data by shifting each char below
 * {@link #MAX_SHIFT_VALUE} by one and applying Base64 encoding.
 */
public class AESPlusBase64
{
	/** Chars below this value are shifted by one. */
	public static final int MAX_SHIFT_VALUE = 128;

	/** Internal coding. */
	private static String internalCode(final String clearMessage) throws Exception
	{
		final char[] charSequence = new char[clearMessage.length()];
		clearMessage.getChars(0, clearMessage.length(), charSequence, 0);

		for (int i = 0; i < charSequence.length; i++)
		{
			if (charSequence[i] < MAX_SHIFT_VALUE)
			{
				charSequence[i]--;
			}
		}

		return new String(charSequence);
	}

	/** Internal decoding. */
	private static String internalDecode(final String codedMessage) throws Exception
	{
		final char[] charSequence = new char[codedMessage.length()];
		codedMessage.getChars(0, codedMessage.length(), charSequence, 0);

		for (int i = 0; i < charSequence.length; i++)
		{
			if (charSequence[i] < MAX_SHIFT_VALUE)
			{
				charSequence[i]++;
			}
		}

		return new String(charSequence);
	}

	/**
	 * Encodes message by shifting its chars and applying Base64.
	 * 
	 * @param clearMessage
	 *            The message to encode
	 * @return The coded message
	 * @throws Exception
	 *             if an error occurs
	 */
	public static String encode(final String clearMessage) throws Exception
	{
		return new String(Base64Utility.encode(internalCode(clearMessage)));
	}

	/**
	 * Decodes message which is Base64 encoded with shifted chars.
	 * 
	 * @param codedMessage
	 *            The message to decode
	 * @return The clear message
	 * @throws Exception
	 *             if an error occurs
	 */
	public static String decode(final String codedMessage) throws Exception
	{
		return internalDecode(Base64Utility.decode(codedMessage));
	}
}
