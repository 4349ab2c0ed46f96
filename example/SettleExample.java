// What a merchant's program does with the library: log in, list, settle, refund, log out, and
// check a signed bank message. Run it against the bank's stand-in, as the README shows.
import cmb.netpayment.Security;
import cmb.netpayment.Settle;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class SettleExample
{
	/**
	 * One Settle object serves every job below, so the jobs after LoginC run on the object that
	 * logged in.
	 */
	private static Settle m_Settle = new Settle();

	/**
	 * Prints the job, its result code and GetLastErr's text for that code, then any text a query
	 * left in sbBuf.
	 */
	private static void Print(String strJob, int iRet, StringBuffer sbBuf)
	{
		System.out.println(strJob + ": " + iRet + " " + m_Settle.GetLastErr(iRet));
		if (sbBuf != null)
			System.out.print(sbBuf);
	}

	public static void main(String[] args) throws Exception
	{
		// Eight arguments are required; KeyFile and Message are optional and are used only when
		// both are given.
		if (args.length < 8)
		{
			System.out.println("Usage: SettleExample Server BranchID CoNo Pwd Key Date BillNo Amount [KeyFile Message]");
			return;
		}
		String strToday = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		StringBuffer sbBuf;

		// No result code stops the run, so after a failed LoginC the later jobs are still tried
		// and printed.
		Print("SetOptions", m_Settle.SetOptions(args[0]), null);
		m_Settle.testit();
		Print("LoginC", m_Settle.LoginC(args[1], args[2], args[3]), null);
		sbBuf = new StringBuffer();
		Print("QueryUnsettledOrder", m_Settle.QueryUnsettledOrder(sbBuf), sbBuf);
		Print("SettleOrder " + args[6], m_Settle.SettleOrder(args[6], ""), null);
		sbBuf = new StringBuffer();
		// Begin and end date are both args[5], so only orders of that one date are listed.
		Print("QuerySettledOrder " + args[5], m_Settle.QuerySettledOrder(args[5], args[5], sbBuf), sbBuf);
		Print("RefundOrder " + args[6] + " " + args[7], m_Settle.RefundOrder(args[5], args[6], args[7], "refund", args[4]), null);
		sbBuf = new StringBuffer();
		// strToday is in yyyyMMdd form, such as 20261201, so this lists only refunds dated today.
		Print("QueryRefundByDate " + strToday, m_Settle.QueryRefundByDate(strToday, strToday, sbBuf), sbBuf);
		Print("Logout", m_Settle.Logout(), null);

		if (args.length >= 10)
			System.out.println("checkInfoFromBank: " + new Security(args[8]).checkInfoFromBank(args[9]));
	}
}
