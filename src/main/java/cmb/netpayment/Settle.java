/*
 * Client for a merchant payment server that logs in over HTTP or HTTPS, then settles, cancels,
 * refunds and queries orders by posting form-encoded GB2312 requests and reading replies whose
 * first character is a status flag. SetOptions stores the root server, then LoginC resolves the
 * working host, obtains a ClientNo and SerialNo pair and logs on; every later request sends that
 * pair and first checks m_bLogin. In the settle, refund and query methods a Y flag means success,
 * N carries an error text, and R clears m_bLogin, logs in again with the stored credentials and
 * retries the request. Paged queries share a cursor kept in m_strLastPos and m_bIsLastPage, and
 * concatPages loops over pages. Public methods return the INET_ codes, which GetLastErr turns into
 * text together with the stored m_strErrMsg.
 */
package cmb.netpayment;

import cmb.MerchantCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

public class Settle
{

	// 内部错误标识
	private static final int INET_SUCCESS               = 0;
	private static final int INET_COMMUNICATION_FAILURE = 1;
	private static final int INET_ALREADY_LOGIN         = 2;
	private static final int INET_NOT_LOGIN             = 3;
	private static final int INET_LOGIN_FAILURE         = 4;
	private static final int INET_LOGOUT_FAILURE        = 5;
	private static final int INET_INPUTPARA_ERROR       = 6;
	private static final int INET_CANNOT_QUERYONEORDER  = 7;
	private static final int INET_CANNOT_QUERYSETTLEDORDER = 8;
	private static final int INET_CANNOT_QUERYCOUNT     = 9;
	private static final int INET_CANNOT_QUERYUNSETTLEDORDER = 10;
	private static final int INET_CANNOT_SETTLEORDER    = 11;
	private static final int INET_CANNOT_QUERYSINGLEORDER = 12;
	private static final int INET_CANNOT_REFUNDORDER    = 13;
	private static final int INET_CANNOT_FIND_PUBLICKEYFILE = 14;
	private static final int INET_MESSAGE_UNTRUTHFUL    = 15;
	private static final int INET_CANNOT_QUERYREFUND	= 16;
	private static final int INET_UNKOWN_FAILURE        = 17;

	/**
	 * Indexed by the INET_ codes: element n is the message for code n, so the order of addElement
	 * calls in the constructor must match the constant values 0 to 17.
	 */
	private Vector szStatusInfo;
	private boolean m_bHttps = true;
	/**
	 * Set by SetOptions and handed to GetServerName by LoginC to find the host actually used.
	 */
	private String m_strRootServer = new String();
	/**
	 * Host for every request; filled by LoginC before GetCookieInfo runs, because GetCookieInfo
	 * builds its URL from it.
	 */
	private String m_strHttpServer = new String();
	private String m_strPort;
	private String m_strPath = "NetPayment/BaseHttp.dll?";
	/**
	 * Set only after a full successful LoginC; the settle, refund, query and logout methods return
	 * INET_NOT_LOGIN while it is false.
	 */
	private boolean m_bLogin;
	/**
	 * Session pair received from the DirectEnter reply and sent as ClientNo and SerialNo with
	 * every later request.
	 */
	private String m_strClientNo;
	private String m_strSerialNo;
	/**
	 * Kept by LoginC so that an R reply can log in again without the caller supplying credentials.
	 */
	private String m_strBranchID;
	private String m_strCoNo;
	private String m_strPwd;
	private String m_strProxyIP = new String();
	private char []m_szStatusBuf;
	/**
	 * Detail text from the most recent call that set it; GetLastErr appends it to the code message
	 * when non-empty.
	 */
	private String m_strErrMsg;
	/**
	 * Set by PageQuery from each Y reply: true when the page flag before the second newline is not
	 * 'Y', which stops concatPages.
	 */
	public  boolean m_bIsLastPage;
	/**
	 * Position token returned by the server and sent back as pos to fetch the next page; empty
	 * means start from the first page.
	 */
	private String m_strLastPos;
	
	/**
	 * Rewinds the paging cursor; concatPages calls it before looping, while callers of the ByPage
	 * methods must call it themselves before requesting the first page.
	 */
	public void PageReset(){
		m_bIsLastPage=false;
		m_strLastPos="";
	}

	/**
	 * Starts logged out with empty session values; the error-message table is filled in code order
	 * so GetLastErr can index it directly.
	 */
	public Settle()
	{
		m_bLogin = false;
		m_strClientNo = new String();
		m_strSerialNo = new String();
		m_strCoNo = new String();
		m_strPwd = new String();
		m_strErrMsg = new String();

		szStatusInfo = new Vector();
		szStatusInfo.addElement("Success");
		szStatusInfo.addElement("Communication failed");
		szStatusInfo.addElement("You have already loged in");
		szStatusInfo.addElement("You have not loged in");
		szStatusInfo.addElement("Login failed");
		szStatusInfo.addElement("Logout failed");
		szStatusInfo.addElement("Inputed parameters are not correct");
		szStatusInfo.addElement("Can't query this order bill");
		szStatusInfo.addElement("Can't get settled orders");
		szStatusInfo.addElement("Can't get the count of unsettled order");
		szStatusInfo.addElement("Can't get unsettled orders");
		szStatusInfo.addElement("Can't settle or cancel this order bill");
		szStatusInfo.addElement("Can't get single order");
		szStatusInfo.addElement("Can't do refund for this order");
		szStatusInfo.addElement("Can't find public key file");
		szStatusInfo.addElement("This message can NOT be trusted");
		szStatusInfo.addElement("Can't get refund data");
		szStatusInfo.addElement("Some unknown error");
	}

	/**
	 * 功能:从服务器获取数据、返回服务器返回的数据
	 */
	private String ContactServer(String strURL, String postget)
	{
		BufferedInputStream isMerchant; // 从连接读取数据的输入流
		HttpURLConnection hucNote; 		// HttpURLConnection连接对象
		byte []baBuffer;				// 缓冲区
		StringBuffer sbResult;			// 返回的结果
		int iReadNumber;				// 每次读取的字节数
		String strResult;				// 返回的String结果

		try
		{
			// An empty method name falls back to GET, so callers may pass "" as GetCookieInfo
			// does.
			if (postget.length() == 0)
			{
				postget = "GET";
			}
			URL uNote = new URL(strURL);
			// 打开一个连接
			hucNote =  (HttpURLConnection)uNote.openConnection();
			// 设置连接参数
			hucNote.setRequestMethod(postget);
			// 与服务器直接通信
			isMerchant = new BufferedInputStream(hucNote.getInputStream());

			// Reads in 4096-byte blocks, decoding each block as GB2312 and appending it, until
			// read returns -1 at end of stream.
			baBuffer = new byte[4096];
			sbResult = new StringBuffer();
			iReadNumber = 0;

			while(iReadNumber != -1)
			{
				iReadNumber = isMerchant.read(baBuffer, 0 , 4096);
				if (iReadNumber != -1)
				{
					String strTemp = new String(baBuffer, 0, iReadNumber, "GB2312");
					sbResult.append(strTemp);
				}

			}

			isMerchant.close();
			hucNote.disconnect();
			strResult = sbResult.toString();
			return strResult;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Opens the URL with caching disabled and returns the whole response body decoded as GB2312
	 * through ReadByteStream; exceptions propagate to the caller.
	 */
	private static String URLConnect(String urlStr) throws Exception
	{
		URL u = new URL(urlStr);
		URLConnection con = u.openConnection();
		con.setUseCaches(false);
		con.setDoInput(true);

		BufferedInputStream in = new BufferedInputStream(con.getInputStream());
		String strFromSvr = ReadByteStream(in);
		in.close();
		return strFromSvr;
	}
	
	/**
	 * Reads the stream in 128-byte pieces into a list, counting the total, then copies them into
	 * one array so the whole body is decoded as GB2312 in a single step.
	 */
	static private String ReadByteStream(BufferedInputStream in) throws IOException
	{
		LinkedList bufList = new LinkedList();
		int size = 0;
		for( ; ; ) {
			byte buf[] = new byte[128];
			int num = in.read(buf);
			if (num == -1) break;
			size += num;
			bufList.add(new mybuf(buf, num));
		}
		// Second pass: each stored piece contributes only its first size bytes, so a final short
		// read of, say, 40 bytes adds exactly 40 bytes.
		byte buf[] = new byte[size];
		int pos = 0;
		for (ListIterator p = bufList.listIterator(); p.hasNext(); ) {
			mybuf b = (mybuf) p.next();
			for (int i = 0; i < b.size; i ++) {
				buf[pos ++] = b.buf[i];
			}
		}
		return new String(buf, "GB2312");
	}

	/**
	 * 功能:以POST方式向服务器提交数据、返回服务器返回的数据,失败时返回空串
	 */
	private String DoPostCmd(String strURL, String req) {
        // Posts req as the request body and reads the whole reply; every exception returns "", so
        // an empty result is the only failure signal callers see.
        String result = null;
        try
		{
			URL url = new URL(strURL);
			URLConnection con = url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			BufferedOutputStream out =
				new BufferedOutputStream(con.getOutputStream());
			// The body is encoded as GB2312, matching how the reply is decoded in ReadByteStream.
			byte[] outBuf = req.getBytes("GB2312");
			out.write(outBuf);
			out.close();
			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			result = ReadByteStream(in);
			in.close();
		} catch (IOException ex)
		{
		    return "";
		} catch (Exception ex)
		{
		    return "";
		}

		if (result == null)
		{
			return "";
		}

        return result;
    }

	/**
	 * Returns the host to use for all requests: any root name other than the fixed root host is
	 * returned as given (upper-cased), otherwise the host is read from ServerName.txt on the root
	 * host.
	 */
	private String GetServerName(String strRootServer)
	{
   		String cstrRootServer = "WWW.CMBCHINA.COM";
		String strHttp;
		String strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		// Comparison is case-insensitive because the input is upper-cased first; note the
		// upper-cased value is what gets returned for other hosts.
		strRootServer = strRootServer.toUpperCase();
		if (!strRootServer.equals(cstrRootServer)) {
   		    strResult = strRootServer;
   		    return strResult;
   		}

		// An empty result here makes LoginC report INET_COMMUNICATION_FAILURE.
		strResult = ContactServer(strHttp + cstrRootServer + "/NetPayment/ServerName.txt", "GET");
		return strResult;
	}

	/**
	 * Returns the characters before the first cEnd, or the whole string if cEnd never occurs; for
	 * example GetText("C1\nS2", '\n') gives "C1", and with (char)0 it usually returns the entire
	 * remainder.
	 */
	private String GetText(String strSource, char cEnd)
	{
		int nLen = strSource.length();
		String strText = new String();

		char cTemp;
		int nEndIndex = nLen - 1;
		for (int i = 0; i < nLen; i ++)
		{
			cTemp = strSource.charAt(i);
			if (cTemp == cEnd)
			{
				nEndIndex = i;
				break;
			}
			else
				strText = strText + cTemp;
		}
		return (strText);
	}

	/**
	 * Fetches the session pair with a GET of DirectEnter and always adds exactly three strings to
	 * retVec, in the order ClientNo, SerialNo, error text, whether it succeeds or not.
	 */
	private boolean GetCookieInfo(Vector retVec)
	{
		// Get ClientNo、SerialNo
		String strClientNo		= new String();
		String strSerialNo      = new String();
		String strErrMsg        = new String();
		String strResult        = new String();

		String strHttp;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}
		boolean bRet = true;
		strResult = ContactServer(strHttp + m_strHttpServer + "/" + m_strPath + "DirectEnter", "");
		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			String strTemp;
			switch (cFlag)
			{
			case 'Y':
				// For a reply such as "Y\nC1\nS2\n", skipping two characters leaves "C1\nS2\n";
				// the first line gives ClientNo "C1" and the line after the first newline gives
				// SerialNo "S2".
				strTemp = strResult.substring(2);
				strClientNo = GetText(strTemp, '\n');

				strTemp = strTemp.substring(strTemp.indexOf("\n") + 1);
				strSerialNo = GetText(strTemp, '\n');
				break;
			case 'N':
				// Drops the flag and the last character, so a reply "Nbad\n" yields "bad".
				strErrMsg = strResult.substring(1, strResult.length() - 1);
				bRet = false;
				break;
			default:
				strErrMsg = "Can't recognize the returned flag";
				bRet = false;
				break;
			}
			// LoginC reads these positions by index, so the element order must stay fixed.
			retVec.addElement(strClientNo);
			retVec.addElement(strSerialNo);
			retVec.addElement(strErrMsg);

			return (bRet);

		} else
		{
			strErrMsg = "return null";
			retVec.addElement(strClientNo);
			retVec.addElement(strSerialNo);
			retVec.addElement(strErrMsg);
            return false;
		}
	}

	/**
	 * Sets JVM-wide system properties, so the proxy applies to HTTPS connections opened anywhere
	 * in the process, not just this instance.
	 */
	public void SetProxy(String pszProxyIP, String pszPort)
	{
		Properties systemSettings = System.getProperties();
		systemSettings.put("https.proxyHost", pszProxyIP);
		systemSettings.put("https.proxyPort", pszPort);

	}

	/**
	 * Only requires a non-empty server name; the port and proxy locals start empty, so the port
	 * always comes from m_bHttps, 443 for HTTPS and 80 otherwise.
	 */
	public int SetOptions(String pszHttpServer)
	{
		String pszPort;
		String pszProxyIP;

		pszPort = "";
		pszProxyIP = "";
		m_strErrMsg = "";
		boolean bValid = true;
		if (pszHttpServer.length() == 0)
		{
			bValid = false;
		}

		if (!bValid)
		{
			return INET_INPUTPARA_ERROR;
		}

		m_strRootServer = pszHttpServer;

		if (pszPort.length() != 0)
		{
			m_strPort = pszPort;
		}
		else
		{
			if (m_bHttps)
			{
				m_strPort = "443";
			}
			else
			{
				m_strPort = "80";
			}
		}

		if (pszProxyIP.length() != 0)
		{
			m_strProxyIP = pszProxyIP;
		}

		return INET_SUCCESS;
	}

	/**
	 * Login runs in three ordered steps: resolve the host, obtain ClientNo and SerialNo, then post
	 * credentials with that pair; only when all succeed are the credentials stored and m_bLogin
	 * set.
	 */
	public int LoginC(String pszBranchID, String pszCoNo, String pszPwd)
	{
		m_strErrMsg = "";
		if (m_bLogin)
			return INET_ALREADY_LOGIN;

		boolean bValid=true;
		if (pszBranchID.length() == 0 || pszCoNo.length() == 0 || pszPwd.length() == 0)
		{
			bValid = false;
		}

		if (!bValid)
		{
			return INET_INPUTPARA_ERROR;
		}

		// Must run first because GetCookieInfo and DirectLoginC build their URLs from
		// m_strHttpServer.
		String strHttpServer = GetServerName(m_strRootServer);
		if (strHttpServer.length() != 0)
		{
			m_strHttpServer = strHttpServer;
			String strClientNo = new String();
			String strSerialNo = new String();
			String strErrMsg   = new String();

			Vector retVec = new Vector();
			
			// On success the session pair is stored immediately, even though the final logon step
			// may still fail.
			if (GetCookieInfo(retVec))
			{
				strClientNo = (String)retVec.elementAt(0);
				strSerialNo = (String)retVec.elementAt(1);
				strErrMsg   = (String)retVec.elementAt(2);

				m_strClientNo = (String)retVec.elementAt(0);
				m_strSerialNo = (String)retVec.elementAt(1);
			}
			else
			{
				// Index 2 always exists because GetCookieInfo adds three elements on every path.
				m_strErrMsg = (String)retVec.elementAt(2);
				return INET_COMMUNICATION_FAILURE;
			}

			// DirectLoginC sets m_strErrMsg itself, so only the code is returned here.
			if (!DirectLoginC(pszBranchID, pszCoNo, pszPwd, strClientNo, strSerialNo))
				return INET_LOGIN_FAILURE;
			// Stored only after a successful logon, for use by the automatic re-login on R
			// replies.
			m_strBranchID = pszBranchID;
			m_strCoNo     = pszCoNo;
			m_strPwd      = pszPwd;

			m_bLogin = true;
			return INET_SUCCESS;
		}
		else
			return INET_COMMUNICATION_FAILURE;

	}

	/**
	 * Posts the credentials with the session pair to DirectLogonC and returns true only for a
	 * reply starting with 'Y', setting m_strErrMsg otherwise.
	 */
	private boolean DirectLoginC(String strBranchID, String strCoNo, String strPwd, String strClientNo, String strSerialNo)
	{
		boolean bRet = true;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		// The body is built by plain concatenation, for example
		// "BranchID=01&CoNo=123&Pwd=x&ClientNo=C1&SerialNo=S2", so values go out exactly as given.
		strPara = strPara + "BranchID=" + strBranchID;
		strPara = strPara + "&CoNo=" + strCoNo;
		strPara = strPara + "&Pwd=" + strPwd;
		strPara = strPara + "&ClientNo=" + strClientNo;
		strPara = strPara + "&SerialNo=" + strSerialNo;
		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectLogonC", strPara);
 		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			switch (cFlag)
			{
			case 'Y':
				break;
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				bRet = false;
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				bRet = false;
				break;
			}
			return bRet;

		} else
		{
			m_strErrMsg = strResult;
            return false;
		}
	}

	/**
	 * Posts the session pair to DirectExit; only a reply starting with 'Y' clears the stored
	 * session and credentials and marks the client logged out.
	 */
	public int Logout()
	{
		m_strErrMsg = "";
		if (!m_bLogin)
			return INET_NOT_LOGIN;

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		strPara = strPara + "ClientNo=" + m_strClientNo;
		strPara = strPara + "&SerialNo=" + m_strSerialNo;
		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectExit", strPara);

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			switch (cFlag)
			{
			case 'Y':
				m_strCoNo     = "";
				m_strPwd      = "";
				m_strClientNo = "";
				m_strSerialNo = "";
				m_bLogin = false;
				break;
			// Any other flag, including 'N', is reported as INET_LOGOUT_FAILURE and leaves the
			// session in place.
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_LOGOUT_FAILURE;
				break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_LOGOUT_FAILURE;
		}
		return isRet;
	}

	/**
	 * Shared by SettleOrder, SettlePartOrder and CancelOrder; the operation letter chooses the
	 * request, and an R reply logs in again and repeats the same operation.
	 */
	private int ProcOrder(String pszBillNo, String pszRefNo, String pszPartAmount, String strOperation)
	{
		m_strErrMsg = "";
		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		String pszCoNo = m_strCoNo;
		boolean bValid = true;
		// Returns INET_INPUTPARA_ERROR when the stored company number or the bill number is empty.
		if ("".equals(pszCoNo) || "".equals(pszBillNo) || "".equals(pszBillNo))
		{
			bValid = false;
		}
		if (!bValid)
		{
			return INET_INPUTPARA_ERROR;
		}

		String strHttp, strResult = "";
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";
		// Y or N goes to DirectSettleOrder with the letter as Validate; neither branch runs for
		// other letters, leaving strResult empty and giving INET_CANNOT_SETTLEORDER.
		if (strOperation == "Y" || strOperation == "N")
		{
			strPara = strPara + "CoNo=" + pszCoNo;
			strPara = strPara + "&BillNo=" + pszBillNo;
			strPara = strPara + "&RefNo=" + pszRefNo;
			strPara = strPara + "&Validate=" + strOperation;
			strPara = strPara + "&ClientNo=" + m_strClientNo;
			strPara = strPara + "&SerialNo=" + m_strSerialNo;

			strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectSettleOrder", strPara);
		}

		if (strOperation == "P")
		{
			if ("".equals(pszPartAmount))
			{
				return INET_INPUTPARA_ERROR;
			}
			else
			{
				// A part amount that parses to zero, such as "0.00", is rejected; text that is not
				// a number makes Float.valueOf throw NumberFormatException out of this method.
				if (Float.valueOf(pszPartAmount).floatValue() == 0.0)
				{
					return INET_INPUTPARA_ERROR;
				}
			}
			strPara = strPara + "CoNo=" + pszCoNo;
			strPara = strPara + "&BillNo=" + pszBillNo;
			strPara = strPara + "&RefNo=" + pszRefNo;
			strPara = strPara + "&PartAmount=" + pszPartAmount;
			strPara = strPara + "&ClientNo=" + m_strClientNo;
			strPara = strPara + "&SerialNo=" + m_strSerialNo;

			strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectSettlePartOrder", strPara);
		}

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			switch (cFlag)
			{
			case 'Y':
				break;
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = INET_CANNOT_SETTLEORDER;
				break;
			// m_bLogin is cleared first because LoginC returns INET_ALREADY_LOGIN while it is set.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While Settle or cancel Order";
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = ProcOrder(pszBillNo, pszRefNo, pszPartAmount, strOperation);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_CANNOT_SETTLEORDER;
				break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_CANNOT_SETTLEORDER;
		}
		return isRet;
	}

	/**
	 * Fetches settled orders for a date range in one request; on Y the flag line and the following
	 * line are skipped and the rest, up to any NUL character, is appended to ppBuf.
	 */
	public int QuerySettledOrder0(String pszBeginDate, String pszEndDate, java.lang.StringBuffer ppBuf)
	{
		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		strPara = strPara + "CoNo=" + m_strCoNo;
		strPara = strPara + "&BeginDate=" + pszBeginDate;
		strPara = strPara + "&EndDate=" + pszEndDate;
		strPara = strPara + "&ClientNo=" + m_strClientNo;
		strPara = strPara + "&SerialNo=" + m_strSerialNo;

		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectQuerySettledOrder", strPara);

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			String strTemp;
			switch (cFlag)
			{
			case 'Y':
				// For "Y\nhead\nrows", substring(2) gives "head\nrows", and the text after the
				// first newline, "rows", is what reaches ppBuf.
				strTemp = strResult.substring(2);
				String strBuf = GetText(strTemp, '\n');
				strTemp = strTemp.substring(strTemp.indexOf("\n") + 1);
				strBuf  = GetText(strTemp, (char)0);
				ppBuf.append(strBuf);
				break;
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = INET_CANNOT_QUERYSETTLEDORDER;
				break;
			// After a successful re-login the orders are fetched through QuerySettledOrder, the
			// paged form, into the same ppBuf.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While QuerySettledOrder";
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = QuerySettledOrder(pszBeginDate, pszEndDate, ppBuf);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_CANNOT_QUERYSETTLEDORDER;
				break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_CANNOT_QUERYSETTLEDORDER;
		}

		return isRet;
	}

	/**
	 * Looks up one order under the stored company number.
	 */
	public int QuerySingleOrder(String pszDate, String pszBillNo, java.lang.StringBuffer ppBuf)
	{
		  return QuerySingleOrder0 (m_strCoNo, pszDate, pszBillNo, ppBuf);
	}
	
	/**
	 * Same lookup but sends the literal "Full" as CoNo in place of the stored company number.
	 */
	public int QuerySingleOrderSpecial(String pszDate, String pszBillNo, java.lang.StringBuffer ppBuf)
	{
		  return QuerySingleOrder0 ("Full", pszDate, pszBillNo, ppBuf);
	}
	
	/**
	 * On a Y reply everything after the two leading characters, up to any NUL, is appended to
	 * ppBuf; an R reply logs in again and repeats with the same arguments.
	 */
	private int QuerySingleOrder0(String strCoNo, String pszDate, String pszBillNo, java.lang.StringBuffer ppBuf)
	{
		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		strPara = strPara + "CoNo=" + strCoNo;
		strPara = strPara + "&Date=" + pszDate;
		strPara = strPara + "&BillNo=" + pszBillNo;
		strPara = strPara + "&ClientNo=" + m_strClientNo;
		strPara = strPara + "&SerialNo=" + m_strSerialNo;

		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectQuerySingleOrder", strPara);

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			String strTemp;
			switch (cFlag)
			{
			case 'Y':
				strTemp = strResult.substring(2);
				String strBuf  = GetText(strTemp, (char)0);
				ppBuf.append(strBuf);
				break;
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = INET_CANNOT_QUERYSINGLEORDER;
				break;
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While Do Order Refund ";
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = QuerySingleOrder0(strCoNo, pszDate, pszBillNo, ppBuf);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_CANNOT_QUERYSINGLEORDER;
				break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_CANNOT_QUERYSINGLEORDER;
		}

		return isRet;
	}

	/**
	 * Sends a refund request authenticated by Vcode, a SHA1 digest computed through
	 * MerchantCode.hashString over the session values, stored login data, pszKey and the refund
	 * fields; pszKey itself is not sent.
	 */
	public int RefundOrder(String pszDate, String pszBillNo, String pszAmt, String pszDesc, String pszKey)
	{
		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}


		// The digest input is the plain concatenation serial, key, client, branch, company, date,
		// bill, amount, description; changing this order changes Vcode.
		String strVCode = "";
		try
		{
		        StringBuffer sbVCode = new StringBuffer();
		        sbVCode.append(m_strSerialNo);
		        sbVCode.append(pszKey);
		        sbVCode.append(m_strClientNo);
		        sbVCode.append(m_strBranchID);
			sbVCode.append(m_strCoNo);
			sbVCode.append(pszDate);
		        sbVCode.append(pszBillNo);
		        sbVCode.append(pszAmt);
		        sbVCode.append(pszDesc);

		        strVCode = MerchantCode.hashString(sbVCode.toString(), "SHA1");

		} catch (Exception exp)
		{
		        // A digest failure returns INET_CANNOT_REFUNDORDER without contacting the server.
		        m_strErrMsg = new StringBuffer().append("Do Digest error:").append(exp.getMessage()).toString();
		        isRet = INET_CANNOT_REFUNDORDER;
			return isRet;
		}

		StringBuffer sbPara = new StringBuffer();
		sbPara.append("Date=");
		sbPara.append(pszDate);
		sbPara.append("&BillNo=");
		sbPara.append(pszBillNo);
		sbPara.append("&Amount=");
		sbPara.append(pszAmt);
		sbPara.append("&Desc=");
		sbPara.append(pszDesc);
		sbPara.append("&Vcode=");
		sbPara.append(strVCode);
		sbPara.append("&ClientNo=");
		sbPara.append(m_strClientNo);
		sbPara.append("&SerialNo=");
		sbPara.append(m_strSerialNo);

		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectRefund", sbPara.toString());

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			switch (cFlag)
			{
			case 'Y':
				break;
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = INET_CANNOT_REFUNDORDER;
				break;
			// A successful re-login repeats the whole refund, recomputing Vcode with the new
			// session pair.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While Do Order Refund ";
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = RefundOrder(pszDate, pszBillNo, pszAmt, pszDesc, pszKey);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_CANNOT_REFUNDORDER;
				break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_CANNOT_REFUNDORDER;
		}

		return isRet;
	}


	/**
	 * Fetches unsettled orders in one request; on Y the flag and the first line are skipped and
	 * the remaining text up to any NUL is appended to ppBuf.
	 */
	public int QueryUnsettledOrder0(java.lang.StringBuffer ppBuf)
	{
		m_strErrMsg = "";
		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		strPara = strPara + "CoNo=" + m_strCoNo;
		strPara = strPara + "&ClientNo=" + m_strClientNo;
		strPara = strPara + "&SerialNo=" + m_strSerialNo;
		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + "DirectQueryUnsettledOrder", strPara);

		if (strResult.length() != 0)
		{
			char cFlag = strResult.charAt(0);
			String strTemp;
			switch (cFlag)
			{
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = INET_CANNOT_QUERYUNSETTLEDORDER;
				break;
			case 'Y':
				strTemp = strResult.substring(2);
				strTemp = strTemp.substring(strTemp.indexOf("\n") + 1);
				String strBuf = GetText(strTemp, (char)0);
				ppBuf.append(strBuf);
				break;
			// After a successful re-login the orders are fetched through QueryUnsettledOrder, the
			// paged form.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = "While QueryUnsettledOrder";
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = QueryUnsettledOrder(ppBuf);
				}
				break;
			default:
                m_strErrMsg = "Can't recognize the returned flag";
				isRet = INET_CANNOT_QUERYUNSETTLEDORDER;
			    break;
			}
		} else
		{
			m_strErrMsg = strResult;
			isRet = INET_CANNOT_QUERYUNSETTLEDORDER;
		}

		return isRet;
	}

	/**
	 * Settles the whole order through ProcOrder with operation "Y".
	 */
	public int SettleOrder(String pszBillNo, String pszRefNo)
	{
		return ProcOrder(pszBillNo, pszRefNo, "", "Y");
	}

	/**
	 * Settles part of the order; ProcOrder rejects an empty or zero amount before any request.
	 */
	public int SettlePartOrder(String pszBillNo, String pszRefNo, String pszPartAmount)
	{
		return ProcOrder(pszBillNo, pszRefNo, pszPartAmount, "P");
	}

	/**
	 * Cancels the order through ProcOrder with operation "N", sent as Validate=N.
	 */
	public int CancelOrder(String strBillNo, String strRefNo)
	{
		return ProcOrder(strBillNo, strRefNo, "", "N");
	}


	/**
	 * Codes outside 0 to 17 are mapped to INET_UNKOWN_FAILURE; for example code 6 with m_strErrMsg
	 * "x" gives "Inputed parameters are not correct: x".
	 */
	public String GetLastErr(int isNo)
	{
		if (isNo > INET_UNKOWN_FAILURE || isNo < 0)
			return GetLastErr(INET_UNKOWN_FAILURE);
		String strErr = (String)szStatusInfo.elementAt(isNo);
		if (m_strErrMsg.length() != 0)
		{
			strErr = strErr + ": " + m_strErrMsg;
		}
		return strErr;
	}

	/**
	 * Fetches one page of up to iCount records for cmd, appending the page body to ppBuf and
	 * moving the cursor; iFailCode and strFail let each caller report its own error code and
	 * re-login context.
	 */
	private int PageQuery(String cmd, String strPara1, int iCount, int iFailCode, String strFail, java.lang.StringBuffer ppBuf){

		if (!m_bLogin)
		{
			return INET_NOT_LOGIN;
		}

		boolean bRet = true;
		int isRet = INET_SUCCESS;
		String strPara = "";

		String strHttp, strResult;
		if (m_bHttps)
		{
			strHttp = "https://";
		} else
		{
			strHttp = "http://";
		}

		// The cursor and count come first and strPara1 is appended after, so strPara1 must start
		// with "&", as every caller's builder does.
		strPara = "ClientNo=" + m_strClientNo + "&" + "SerialNo=" + m_strSerialNo
					+ "&pos=" + m_strLastPos + "&count=" + iCount;
		strResult = DoPostCmd(strHttp + m_strHttpServer + "/" + m_strPath + cmd,
				strPara + strPara1);

		if (strResult.length() != 0){
			char cFlag = strResult.charAt(0);

			switch (cFlag){
			case 'N':
				m_strErrMsg = strResult.substring(1, strResult.length() - 1);
				isRet = iFailCode;
				break;

			case 'Y':
				// For "Y\n123\nY\ndata", the first newline after index 2 is at 5, so pos becomes
				// "123"; the next newline is at 7, the character before it is 'Y', so more pages
				// follow, and "data" is appended.
				int i= strResult.indexOf('\n',2),i1;
				m_strLastPos = strResult.substring(2,i);
				i1 = strResult.indexOf('\n',i+1);
				m_bIsLastPage=(strResult.charAt(i1-1)!='Y');
				ppBuf.append(strResult.substring(i1+1));
				break;

			// The retry keeps m_strLastPos, so the same page is requested again after re-login.
			case 'R':
				m_bLogin = false;
				if (LoginC(m_strBranchID, m_strCoNo, m_strPwd) != INET_SUCCESS)
				{
					m_strErrMsg = strFail;
					isRet = INET_LOGIN_FAILURE;
				}
				else
				{
					isRet = PageQuery(cmd, strPara1, iCount, iFailCode , strFail, ppBuf);
				}
				break;
			default:
				m_strErrMsg = "Can't recognize the returned flag";
			    isRet = iFailCode;
			    break;
			}
		}
		else{
              isRet = iFailCode;
              m_strErrMsg = "Server returns nothing";
		}

		return isRet;
	}

	/**
	 * Builds the date range and Type parameters for one page of DirectQuerySettledOrderByPage.
	 */
	private int  QuerySettledOrderByPage0(String pszBeginDate, String pszEndDate, int iCount, int iType, java.lang.StringBuffer ppBuf){
		return PageQuery("DirectQuerySettledOrderByPage",
                         new StringBuffer().append("&BeginDate=").append(pszBeginDate)
                                           .append("&EndDate=").append(pszEndDate)
                                           .append("&Type=").append(iType).toString(),
                          iCount, INET_CANNOT_QUERYSETTLEDORDER, "While QuerySettledOrder", ppBuf);
	}
	
	/**
	 * Type 0 page query over a date range.
	 */
	public int QuerySettledOrderByPage(String pszBeginDate, String pszEndDate, int iCount, java.lang.StringBuffer ppBuf){
		return QuerySettledOrderByPage0(pszBeginDate, pszEndDate, iCount, 0, ppBuf);
	}
	
	/**
	 * Type 1 page query with the same date as both start and end.
	 */
	public int QueryTransactByPage(String pszDate, int iCount, java.lang.StringBuffer ppBuf){
		return QuerySettledOrderByPage0(pszDate, pszDate, iCount, 1, ppBuf);
	}
	
	/**
	 * Type 1 page query over a date range; same request as QueryTransactByPage when both dates are
	 * equal.
	 */
	public int QuerySettledOrderBySettleDateByPage(String pszBeginDate, String pszEndDate, int iCount, java.lang.StringBuffer ppBuf){
		return QuerySettledOrderByPage0(pszBeginDate, pszEndDate, iCount, 1, ppBuf);
	}

	/**
	 * One page of unsettled orders; no extra parameters beyond the shared cursor and count.
	 */
	public int  QueryUnsettledOrderByPage(int iCount, java.lang.StringBuffer ppBuf){

		return PageQuery("DirectQueryUnsettledOrderByPage", "",
                                iCount, INET_CANNOT_QUERYUNSETTLEDORDER,
                                "While QueryUnsettledOrder", ppBuf);

	}
	
	/**
	 * Rewinds the cursor, then requests pages of 100 until a call fails or the last page arrives;
	 * on failure buf keeps the pages already appended.
	 */
	private int concatPages(String cmd, String strPara1, 
	                                int iFail, String strFail,
	                                java.lang.StringBuffer buf){
      PageReset();
      int r;
      // A failure code stops the loop even when more pages remain, and that code is returned.
      do 
      	r = PageQuery(cmd, strPara1, 100, iFail, strFail, buf);
      while (r == INET_SUCCESS && !m_bIsLastPage);
      return r;
	}

	/**
	 * Builds the date range and Type parameters and gathers every page of settled orders into buf.
	 */
	private int  QuerySettledOrder0(String strBeginDate, String strEndDate, int iType, java.lang.StringBuffer buf){
		return concatPages("DirectQuerySettledOrderByPage", 
						  new StringBuffer().append("&BeginDate=").append(strBeginDate)
                                            .append("&EndDate=").append(strEndDate)
                                            .append("&Type=").append(iType).toString(),
					      INET_CANNOT_QUERYSETTLEDORDER, "While QuerySettledOrder", buf);
	}
	
	/**
	 * All settled orders in the range with Type 0.
	 */
	public int  QuerySettledOrder(String strBeginDate, String strEndDate, java.lang.StringBuffer buf){

		return QuerySettledOrder0(strBeginDate, strEndDate, 0, buf);

    }
	
	/**
	 * Type 1 over a single day.
	 */
	public int QueryTransact(String strDate, java.lang.StringBuffer buf){
		return QuerySettledOrder0(strDate, strDate, 1, buf);
	}


	public int QuerySettledOrderBySettleDate(String strBeginDate, String strEndDate, java.lang.StringBuffer buf){

		return QuerySettledOrder0(strBeginDate, strEndDate, 1, buf);

	}
     
	/**
	 * Gathers every page of unsettled orders into buf.
	 */
	public int QueryUnsettledOrder(java.lang.StringBuffer buf){
		return concatPages("DirectQueryUnsettledOrderByPage", "", 
					       INET_CANNOT_QUERYUNSETTLEDORDER, 
					       "While Query Unsettled Order", buf);
	}
	/**
	 * Switches all later URLs to plain HTTP; SetOptions picks port 80 when called after this.
	 */
	public void testit(){
     	m_bHttps = false;
 	}
	/**
	 * One page of refunds; both dates must be exactly 8 characters long, otherwise no request is
	 * made and INET_CANNOT_QUERYREFUND is returned.
	 */
	public int QueryRefundByDatePage(String pszBeginDate, String pszEndDate, int iCount, java.lang.StringBuffer ppBuf){
    
		if (pszBeginDate.length() == 8 && pszEndDate.length() == 8){
            return PageQuery("DirectQueryRefundByDate",
                                              new StringBuffer().append("&BeginDate=")
                                                                .append(pszBeginDate)
                                                                .append("&EndDate=")
                                                                .append(pszEndDate).toString(),
                                               iCount,INET_CANNOT_QUERYREFUND,"While QueryRefundByDate",ppBuf);
		}
		else{
			  m_strErrMsg="Invalid Date format";
			  return INET_CANNOT_QUERYREFUND;
		}
	}
	
	  /**
	   * Gathers every page of refunds for the range into buf; unlike the paged form it does not
	   * check the date length.
	   */
	  public int QueryRefundByDate(String pszBeginDate, String pszEndDate, java.lang.StringBuffer buf){
       return concatPages("DirectQueryRefundByDate",
       			      new StringBuffer().append("&BeginDate=").append(pszBeginDate)
                                        .append("&EndDate=").append(pszEndDate).toString(),
                                  INET_CANNOT_QUERYREFUND, "While Query Refund", buf);
	}
}
