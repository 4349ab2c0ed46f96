// Stand-in for the bank's net-payment server, which cannot be had here. It serves, on localhost,
// the HTTP commands that cmb.netpayment.Settle sends, in the reply shapes that Settle reads, and
// works on one merchant account and its orders read from a plain text file (see orders.txt).
// Start: java stubs/BankServer.java PORT DATAFILE
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class BankServer
{
	// One paid order; m_strState is UNSETTLED, SETTLED or CANCELLED.
	private static class Order
	{
		String m_strDate, m_strBillNo, m_strAmount, m_strState = "UNSETTLED", m_strSettleDate = "", m_strSettled = "";

		String Row()
		{
			return m_strDate + "," + m_strBillNo + "," + m_strAmount + "," + m_strState + "," + m_strSettleDate + "," + m_strSettled + "\n";
		}
	}

	private HttpServer m_hsServer;
	private String m_strBranchID, m_strCoNo, m_strPwd, m_strKey;
	private List<Order> m_lstOrders = new ArrayList<Order>();
	// Rows of RefundDate,Date,BillNo,Amount,Desc.
	private List<String[]> m_lstRefunds = new ArrayList<String[]>();
	// "ClientNo/SerialNo" of each open session, and whether it has logged in.
	private Map<String, Boolean> m_mapSessions = new HashMap<String, Boolean>();
	private int m_iNextSession;

	public static void main(String[] args) throws Exception
	{
		BankServer bs = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Bank stand-in listening on localhost:" + bs.port());
	}

	public static BankServer start(int iPort, String strDataFile) throws IOException
	{
		BankServer bs = new BankServer();
		for (String strLine : Files.readAllLines(Paths.get(strDataFile)))
		{
			String[] aFields = strLine.trim().split("\\s+");
			if (aFields[0].equals("merchant"))
			{
				bs.m_strBranchID = aFields[1];
				bs.m_strCoNo = aFields[2];
				bs.m_strPwd = aFields[3];
				bs.m_strKey = aFields[4];
			}
			else if (aFields[0].equals("order"))
			{
				Order o = new Order();
				o.m_strDate = aFields[1];
				o.m_strBillNo = aFields[2];
				o.m_strAmount = aFields[3];
				bs.m_lstOrders.add(o);
			}
		}
		bs.m_hsServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		bs.m_hsServer.createContext("/NetPayment/", bs::Handle);
		bs.m_hsServer.start();
		return bs;
	}

	public int port()
	{
		return m_hsServer.getAddress().getPort();
	}

	public void stop()
	{
		m_hsServer.stop(0);
	}

	/** Forgets every session, so that the next command on one gets R. */
	public synchronized void forgetSessions()
	{
		m_mapSessions.clear();
	}

	private synchronized void Handle(HttpExchange he) throws IOException
	{
		String strReply;
		try
		{
			Map<String, String> mapParams = new HashMap<String, String>();
			for (String strPair : new String(he.getRequestBody().readAllBytes(), "GB2312").split("&"))
			{
				int i = strPair.indexOf('=');
				if (i > 0)
					mapParams.put(strPair.substring(0, i), strPair.substring(i + 1));
			}
			if (he.getRequestURI().getPath().equals("/NetPayment/ServerName.txt"))
				strReply = "localhost:" + port();
			else
				strReply = Command(he.getRequestURI().getRawQuery(), mapParams);
		}
		catch (Exception e)
		{
			strReply = "N" + e.getMessage() + "\n";
		}
		byte[] baReply = strReply.getBytes("GB2312");
		he.sendResponseHeaders(200, baReply.length);
		OutputStream os = he.getResponseBody();
		os.write(baReply);
		os.close();
	}

	private static String Today()
	{
		return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private String Command(String strCmd, Map<String, String> mapParams) throws Exception
	{
		String strSession = mapParams.get("ClientNo") + "/" + mapParams.get("SerialNo");
		if ("DirectEnter".equals(strCmd))
		{
			m_iNextSession ++;
			String strClientNo = String.format("%08d", m_iNextSession);
			String strSerialNo = Long.toString(System.nanoTime());
			m_mapSessions.put(strClientNo + "/" + strSerialNo, false);
			return "Y\n" + strClientNo + "\n" + strSerialNo + "\n";
		}
		if ("DirectLogonC".equals(strCmd))
		{
			if (!m_mapSessions.containsKey(strSession))
				throw new Exception("Unknown session");
			if (!m_strBranchID.equals(mapParams.get("BranchID")) || !m_strCoNo.equals(mapParams.get("CoNo")) || !m_strPwd.equals(mapParams.get("Pwd")))
				throw new Exception("Wrong BranchID, CoNo or password");
			m_mapSessions.put(strSession, true);
			return "Y\n";
		}
		if (!Boolean.TRUE.equals(m_mapSessions.get(strSession)))
			return "R\n";

		String strBegin = mapParams.get("BeginDate"), strEnd = mapParams.get("EndDate");
		switch (strCmd)
		{
		case "DirectExit":
			m_mapSessions.remove(strSession);
			return "Y\n";
		case "DirectSettleOrder":
		case "DirectSettlePartOrder":
			Order o = FindUnsettled(mapParams.get("BillNo"));
			if ("N".equals(mapParams.get("Validate")))
			{
				o.m_strState = "CANCELLED";
				return "Y\n";
			}
			String strAmount = o.m_strAmount;
			if (strCmd.equals("DirectSettlePartOrder"))
			{
				strAmount = mapParams.get("PartAmount");
				BigDecimal bdPart = new BigDecimal(strAmount);
				if (bdPart.signum() <= 0 || bdPart.compareTo(new BigDecimal(o.m_strAmount)) > 0)
					throw new Exception("Part amount must be above 0 and not above " + o.m_strAmount);
			}
			else if (!"Y".equals(mapParams.get("Validate")))
				throw new Exception("Validate must be Y or N");
			o.m_strState = "SETTLED";
			o.m_strSettleDate = Today();
			o.m_strSettled = strAmount;
			return "Y\n";
		case "DirectQueryUnsettledOrder":
			return Whole(Rows(x -> x.m_strState.equals("UNSETTLED")));
		case "DirectQuerySettledOrder":
			return Whole(Rows(x -> x.m_strState.equals("SETTLED") && Within(x.m_strDate, strBegin, strEnd)));
		case "DirectQuerySingleOrder":
			List<String> lstRows = Rows(x -> x.m_strDate.equals(mapParams.get("Date")) && x.m_strBillNo.equals(mapParams.get("BillNo")));
			if (lstRows.isEmpty())
				throw new Exception("No such order");
			return "Y\n" + lstRows.get(0);
		case "DirectRefund":
			return Refund(mapParams);
		case "DirectQuerySettledOrderByPage":
			boolean bBySettleDate = "1".equals(mapParams.get("Type"));
			return Page(Rows(x -> x.m_strState.equals("SETTLED") && Within(bBySettleDate ? x.m_strSettleDate : x.m_strDate, strBegin, strEnd)), mapParams);
		case "DirectQueryUnsettledOrderByPage":
			return Page(Rows(x -> x.m_strState.equals("UNSETTLED")), mapParams);
		case "DirectQueryRefundByDate":
			List<String> lstRefunds = new ArrayList<String>();
			for (String[] aRefund : m_lstRefunds)
			{
				if (Within(aRefund[0], strBegin, strEnd))
					lstRefunds.add(String.join(",", aRefund) + "\n");
			}
			return Page(lstRefunds, mapParams);
		default:
			throw new Exception("Unknown command " + strCmd);
		}
	}

	private String Refund(Map<String, String> mapParams) throws Exception
	{
		String strDate = mapParams.get("Date"), strBillNo = mapParams.get("BillNo");
		String strAmount = mapParams.get("Amount"), strDesc = mapParams.get("Desc");
		if (Rows(x -> x.m_strState.equals("SETTLED") && x.m_strDate.equals(strDate) && x.m_strBillNo.equals(strBillNo)).isEmpty())
			throw new Exception("No settled order " + strBillNo + " of " + strDate);
		String strText = mapParams.get("SerialNo") + m_strKey + mapParams.get("ClientNo") + m_strBranchID + m_strCoNo + strDate + strBillNo + strAmount + strDesc;
		byte[] baDigest = MessageDigest.getInstance("SHA1").digest(strText.getBytes("GB2312"));
		if (!String.format("%040x", new BigInteger(1, baDigest)).equals(mapParams.get("Vcode")))
			throw new Exception("Wrong Vcode");
		m_lstRefunds.add(new String[] { Today(), strDate, strBillNo, strAmount, strDesc });
		return "Y\n";
	}

	private Order FindUnsettled(String strBillNo) throws Exception
	{
		for (Order o : m_lstOrders)
		{
			if (o.m_strBillNo.equals(strBillNo))
			{
				if (!o.m_strState.equals("UNSETTLED"))
					throw new Exception("Order " + strBillNo + " is already " + o.m_strState.toLowerCase());
				return o;
			}
		}
		throw new Exception("No such order " + strBillNo);
	}

	private static boolean Within(String strDate, String strBegin, String strEnd)
	{
		return strDate.compareTo(strBegin) >= 0 && strDate.compareTo(strEnd) <= 0;
	}

	private List<String> Rows(Predicate<Order> pWanted)
	{
		List<String> lstRows = new ArrayList<String>();
		for (Order o : m_lstOrders)
		{
			if (pWanted.test(o))
				lstRows.add(o.Row());
		}
		return lstRows;
	}

	// The old whole queries: a count line, then the rows.
	private static String Whole(List<String> lstRows)
	{
		return "Y\n" + lstRows.size() + "\n" + String.join("", lstRows);
	}

	// A page from pos (empty for the first), count rows long: the next pos, Y when more follow, the rows.
	private static String Page(List<String> lstRows, Map<String, String> mapParams)
	{
		String strPos = mapParams.get("pos");
		int iPos = strPos.length() == 0 ? 0 : Integer.parseInt(strPos);
		int iEnd = Math.min(lstRows.size(), iPos + Integer.parseInt(mapParams.get("count")));
		return "Y\n" + iEnd + "\n" + (iEnd < lstRows.size() ? "Y" : "N") + "\n" + String.join("", lstRows.subList(iPos, iEnd));
	}
}
