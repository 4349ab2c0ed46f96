package cmb;

import java.security.MessageDigest;

/**
 * Digests that the merchant's requests carry, such as the refund's Vcode.
 */
public class MerchantCode
{
	/**
	 * Returns the digest named by strAlgorithm (for example "SHA1") over the GB2312 bytes of
	 * strText, as lower-case hex text. An unknown algorithm throws.
	 */
	public static String hashString(String strText, String strAlgorithm) throws Exception
	{
		MessageDigest mdDigest = MessageDigest.getInstance(strAlgorithm);
		byte[] baDigest = mdDigest.digest(strText.getBytes("GB2312"));
		StringBuffer sbHex = new StringBuffer();
		for (int i = 0; i < baDigest.length; i ++)
		{
			// The mask gives 0..255, and %02x keeps the leading zero, so 10 becomes "0a" and the
			// result is always two characters per byte.
			sbHex.append(String.format("%02x", baDigest[i] & 0xff));
		}
		return sbHex.toString();
	}
}
