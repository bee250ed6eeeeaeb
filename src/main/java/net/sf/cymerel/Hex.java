package net.sf.cymerel;

/** HEX byte array utility. */
public class Hex {
	/** Converts a byte[] to a hex string */
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 16, true);
	}
	
	
	/** Converts a byte[] to a hex string */
	public static String toHexString(byte[] bytes, int lineLength, boolean space) {
		StringBuffer hexString = new StringBuffer();
	    for (int i = 0; i < bytes.length; i++) {
	    	// Masking with 0xFF keeps negative bytes to two digits, e.g. -1 gives "ff".
	    	String s = Integer.toHexString(0xFF & bytes[i]);
	    	if (s.length() < 2) hexString.append('0');
	    	hexString.append(s);
	    	if (space) hexString.append(' ');
	    	// Adds CRLF after every lineLength bytes; zero or less gives one line.
	    	if (lineLength > 0 && i % lineLength == (lineLength - 1))
	    	    hexString.append("\r\n");
	    }
	    return hexString.toString();
	}
}
