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
	private BigInteger m_biModulus;
	private BigInteger m_biExponent;
	private byte[]     m_baEncoded;

	/**
	 * strName names the key for the caller, such as "NETPAYMENT"; the key itself is baPublicKey.
	 */
	public RSAPubKey(byte[] baPublicKey, String strName) throws Exception
	{
		RSAPublicKey rsaKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(baPublicKey));
		m_biModulus  = rsaKey.getModulus();
		m_biExponent = rsaKey.getPublicExponent();
		m_baEncoded  = rsaKey.getEncoded();
	}

	public BigInteger getModulus()
	{
		return m_biModulus;
	}

	public BigInteger getPublicExponent()
	{
		return m_biExponent;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return m_baEncoded.clone();
	}
}
