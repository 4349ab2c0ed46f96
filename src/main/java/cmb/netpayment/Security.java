/*
 * Checks a message's RSA signature (SHA1withRSA) against a public key that a constructor loads
 * once, either from raw bytes or from a file. The string overload of checkInfoFromBank encodes the
 * text as GB2312 and passes it to the byte overload. That overload splits the message at its last
 * '&' and decodes the signature digits into bytes. It then hands the parameter bytes and signature
 * bytes to CheckSign, which verifies them with the stored key.
 */
package cmb.netpayment;

import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

public class Security {
	/**
	 * Set only by a constructor through SetPublicKey; CheckSign reads it for every verification.
	 */
	private RSAPubKey         m_RSAPubKey;	
	
	private void SetPublicKey(byte[] baPublicKey) throws Exception{
		m_RSAPubKey=new RSAPubKey(baPublicKey,"NETPAYMENT");
	}
	public Security(byte[] baPublicKey)  throws Exception{
		try{
			SetPublicKey(baPublicKey);
		}
		catch(Throwable e){
		    // Any failure, including an Error thrown while building the key, is rethrown as a
		    // plain Exception carrying the cause's message.
		    throw new Exception("Load publickey files failed because: "+e.getMessage());   
		}
	}
	public Security(String strPublicKeyFilePath)  throws Exception{
		try{
			File f;
			byte[] baPublicKey;
			FileInputStream  fisFile;
         
			f = new File(strPublicKeyFilePath);
			// The buffer is sized from the file length, so the whole file is taken as the key
			// bytes.
			baPublicKey = new byte[(int)f.length()];            		
			fisFile = new FileInputStream(strPublicKeyFilePath);		        
			fisFile.read(baPublicKey);
			fisFile.close();
			SetPublicKey(baPublicKey);
		}
		catch(Throwable e){
		    throw new Exception("Load publickey files failed because: "+e.getMessage());   
		}
	}
	
	public boolean checkInfoFromBank(String strMessage){
		
	
		byte[] baMessage=null;
		try{
			// An encoding failure is reported as an invalid message rather than thrown.
			baMessage = strMessage.getBytes("GB2312");
		}
		catch(Exception e)
		{
			return false;
		}

        return checkInfoFromBank(baMessage);
	}
	public boolean checkInfoFromBank(byte[] baMessage){
		byte       bFlag = '&';
		byte[]     baParam=null; 
		byte[]     baSignature=null; 
		byte[]     baSigBuf;
		byte[]     baSig;
		int        i;
		byte       bTemp;
		String     strFlag;
		String     strNum;
		int        iMsgLength =  baMessage.length;
		int        iIndex     =  -1;		
		int        iFlagLength;
		int        iTemp;
		
		
		//首先查找最后一个"&"的位置
		for(i=iMsgLength-1;i>=0;i--)
		{
			bTemp = baMessage[i];
			
			if (bTemp == bFlag)
			{
				iIndex  =  i;
				break;
			}
		}

		if (iIndex  == -1)
			return false;
				
	    strFlag      =  "&signature=";
		iFlagLength  =  strFlag.length();

		// Only the length after '&' is checked; the following bytes are skipped by the flag's
		// length. For "a=1&signature=12|34|" (20 bytes), '&' is at 3, the flag is 11 long, so
		// baParam is "a=1" and the signature text is "12|34|" (6 bytes).
		if (iMsgLength - iIndex < iFlagLength)
			return false;

		baParam      = new byte[iIndex];
		baSignature = new byte[iMsgLength-iIndex-iFlagLength];
		
		System.arraycopy(baMessage,0,baParam,0,iIndex);		
		System.arraycopy(baMessage,iIndex+iFlagLength,baSignature,0,iMsgLength-iIndex-iFlagLength);
							
		
		iMsgLength = baSignature.length;
				
		//签名为以"|"结尾的十进制数字序列，每个数字对应一个字节
		bFlag = '|';
		iIndex  = 0;
		baSigBuf = new byte[1024];
		strNum  = ""; 
		for(i=0;i<iMsgLength;i++)
		{
			bTemp = baSignature[i];
			
			if (bTemp == bFlag)
			{
				// At most 1024 signature bytes are accepted.
				if (iIndex >= baSigBuf.length)
					return false;

				try {
					// Two adjacent '|' give an empty string here, which fails to parse and returns
					// false.
					iTemp = Integer.parseInt(strNum);
				}
				catch (NumberFormatException e) {
					return false;
				}
		
				// The cast keeps the low 8 bits, so 200 becomes -56.
				baSigBuf[iIndex] = (byte)iTemp;
				iIndex++;		
					
				strNum = "";
			}
			else
			{
				char cNum = (char)bTemp;  
				strNum = strNum + cNum;
			}		
		}

		// Digits after the last '|' are never stored.
		baSig = new byte[iIndex];
		System.arraycopy(baSigBuf,0,baSig,0,iIndex);
		
				
		return CheckSign(baParam,baSig);			
	}
	
	public boolean CheckSign(byte[] baParam,byte[] baSig){
		boolean bvalid  = false;

        //验证
        try {
            Signature signCheck = Signature.getInstance("SHA1withRSA");
            
            signCheck.initVerify(m_RSAPubKey);
            signCheck.update(baParam);

            bvalid = signCheck.verify(baSig);
        }
        catch (NoSuchAlgorithmException e){
            System.out.println("CheckSign: invalid Algorithm."+e.toString());
        }
        catch (InvalidKeyException e){
            System.out.println("CheckSign: invalid public key."+e.toString());
        }
        catch (SignatureException e){
            System.out.println("CheckSign: invalid sinature."+e.toString());
        }
        catch (Exception e){
            System.out.println("CheckSign: "+e.toString());
        }
   	                   
        return bvalid;	
	}
	

}
