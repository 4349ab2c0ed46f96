package cmb.netpayment;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The bank's RSA public key, read from its X.509 SubjectPublicKeyInfo DER bytes (the form that
 * "openssl rsa -pubout -outform DER" writes). Bytes that are not such a key make the constructor
 * throw.
 */
public class RSAPubKey implements RSAPublicKey
{
	private RSAPublicKey m_rsaKey;

	/**
	 * strName names the key for the caller, such as "NETPAYMENT"; the key itself is baPublicKey.
	 */
	public RSAPubKey(byte[] baPublicKey, String strName) throws Exception
	{
		// Only the SubjectPublicKeyInfo form parses here. A bare PKCS#1 RSA key makes
		// generatePublic throw.
		m_rsaKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(baPublicKey));
	}

	public BigInteger getModulus()
	{
		return m_rsaKey.getModulus();
	}

	public BigInteger getPublicExponent()
	{
		return m_rsaKey.getPublicExponent();
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "X.509";
	}

	/**
	 * These bytes are in the X.509 form the constructor accepts.
	 */
	public byte[] getEncoded()
	{
		return m_rsaKey.getEncoded();
	}
}
