/*
 * Tests Security.checkInfoFromBank with a fresh RSA key pair. A message is signed with SHA1withRSA
 * over its GB2312 bytes, and the signature is appended as signed decimal bytes, each followed by
 * '|'. That message must check true and must fail once its text changes. Messages without a
 * well-formed signature, and key files that are absent or hold no key, must be refused.
 */
package cmb.netpayment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityTest
{
	@Rule
	public TemporaryFolder m_tfFolder = new TemporaryFolder();

	private String WriteFile(byte[] baData) throws Exception
	{
		File f = m_tfFolder.newFile();
		Files.write(f.toPath(), baData);
		return f.getPath();
	}

	@Test
	public void checksMessageSignedByTheBank() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		String strData = "BillNo=000001&Amount=1.00";
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(kp.getPrivate());
		sig.update(strData.getBytes("GB2312"));
		StringBuffer sbSig = new StringBuffer();
		// Java bytes are signed, so values such as -3 appear here as they are.
		for (byte b : sig.sign())
		{
			sbSig.append(b).append('|');
		}
		Security sec = new Security(WriteFile(kp.getPublic().getEncoded()));

		assertTrue(sec.checkInfoFromBank(strData + "&signature=" + sbSig));
		// The signature is the same but the amount is 2.00 instead of 1.00, so the check must
		// fail.
		assertFalse(sec.checkInfoFromBank("BillNo=000001&Amount=2.00&signature=" + sbSig));
	}

	@Test
	public void refusesMalformedMessagesAndKeyFiles() throws Exception
	{
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// This constructor takes the DER key bytes themselves rather than a file path.
		Security sec = new Security(kp.getPublic().getEncoded());
		assertFalse(sec.checkInfoFromBank("BillNo=000001"));
		assertFalse(sec.checkInfoFromBank("BillNo=000001&sign"));
		assertFalse(sec.checkInfoFromBank("BillNo=000001&signature=12|x4|"));
		StringBuffer sbLong = new StringBuffer("BillNo=000001&signature=");
		for (int i = 0; i < 1025; i ++)
		{
			sbLong.append("1|");
		}
		// 1025 values make an oversized signature, which must give false; any exception would fail
		// the test instead.
		assertFalse(sec.checkInfoFromBank(sbLong.toString()));

		String[] aPaths = { new File(m_tfFolder.getRoot(), "missing.der").getPath(), WriteFile("not a key".getBytes()) };
		for (String strPath : aPaths)
		{
			try
			{
				new Security(strPath);
				fail("loaded " + strPath);
			}
			catch (Exception e)
			{
				// A missing file and a file of non-key bytes must both fail with this message
				// prefix.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Load publickey files failed because: "));
			}
		}
	}
}
