package net.sf.cymerel;

import java.util.Arrays;
import java.util.Base64;

/** Base64 byte array utility. */
public class Base64Encoder {
	/** Encodes length bytes of data from offset as standard Base64 */
	public static String encode(byte[] data, int offset, int length) {
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, offset, offset + length));
	}
}
