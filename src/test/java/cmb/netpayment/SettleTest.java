/*
 * Drives Settle end to end against a BankServer started fresh for each test, from a temporary file
 * that holds one merchant and four unsettled orders, so no test sees another's settlements or
 * refunds. Each test checks Settle's result codes, GetLastErr's text for them, and the rows that
 * queries append to the caller's StringBuffer. Each row gives the date, bill number, amount,
 * state, settle date and settled amount. Paged queries are run after PageReset and append page
 * after page to one buffer, and m_bIsLastPage tells whether rows remain.
 */
package cmb.netpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BankServer;

/**
 * Each job of Settle, run against the bank stand-in from stubs/ on a free port of localhost.
 */
public class SettleTest
{
	// Settle's result codes.
	private static final int SUCCESS = 0, ALREADY_LOGIN = 2, NOT_LOGIN = 3, LOGIN_FAILURE = 4, INPUTPARA_ERROR = 6;
	private static final int CANNOT_SETTLEORDER = 11, CANNOT_QUERYSINGLEORDER = 12, CANNOT_REFUNDORDER = 13, CANNOT_QUERYREFUND = 16;

	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	private static final String ROW1 = "20261201,000001,100.00,";
	private static final String ROW2 = "20261201,000002,58.50,";
	private static final String ROW3 = "20261205,000003,12.00,";
	private static final String ROW4 = "20261210,000004,320.00,";
	/**
	 * The end of a row for an unsettled order: its state, then an empty settle date and an empty
	 * settled amount.
	 */
	private static final String UNSETTLED = "UNSETTLED,,\n";

	@Rule
	public TemporaryFolder m_tfFolder = new TemporaryFolder();
	private BankServer m_bsServer;
	private Settle m_Settle;

	@Before
	public void StartServer() throws Exception
	{
		// The merchant line gives BranchID, CoNo, password and refund key, which Login and
		// refundsOrder must match; each order line gives date, bill number and amount.
		File f = m_tfFolder.newFile("orders.txt");
		Files.write(f.toPath(), ("merchant 0755 000054 888888 refundkey\n"
			+ "order 20261201 000001 100.00\norder 20261201 000002 58.50\n"
			+ "order 20261205 000003 12.00\norder 20261210 000004 320.00\n").getBytes());
		// Port 0 lets the system choose a free port, which port() then reports to SetOptions.
		m_bsServer = BankServer.start(0, f.getPath());
		m_Settle = new Settle();
		assertEquals(SUCCESS, m_Settle.SetOptions("localhost:" + m_bsServer.port()));
		m_Settle.testit();
	}

	@After
	public void StopServer()
	{
		m_bsServer.stop();
	}

	private void Login()
	{
		assertEquals(SUCCESS, m_Settle.LoginC("0755", "000054", "888888"));
	}

	private void SettleBill(String strBillNo)
	{
		assertEquals(SUCCESS, m_Settle.SettleOrder(strBillNo, ""));
	}

	private String Unsettled()
	{
		StringBuffer sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QueryUnsettledOrder(sb));
		return sb.toString();
	}

	@Test
	public void logsInAndOut()
	{
		assertEquals(LOGIN_FAILURE, m_Settle.LoginC("0755", "000054", "wrong"));
		assertEquals("Login failed: Wrong BranchID, CoNo or password", m_Settle.GetLastErr(LOGIN_FAILURE));
		Login();
		// A second LoginC on a Settle that is already logged in is refused without ending the
		// session.
		assertEquals(ALREADY_LOGIN, m_Settle.LoginC("0755", "000054", "888888"));
		assertEquals(SUCCESS, m_Settle.Logout());
		// After a Logout, a second one finds no session.
		assertEquals(NOT_LOGIN, m_Settle.Logout());
	}

	@Test
	public void callBeforeLoginIsRefused()
	{
		// This Settle is never given a server by SetOptions and never logs in.
		Settle settle = new Settle();
		assertEquals(NOT_LOGIN, settle.QueryUnsettledOrder(new StringBuffer()));
		assertEquals("You have not loged in", settle.GetLastErr(NOT_LOGIN));
	}

	@Test
	public void settlesPartSettlesAndCancelsOrders()
	{
		Login();
		SettleBill("000001");
		assertEquals(CANNOT_SETTLEORDER, m_Settle.SettleOrder("000001", ""));
		assertEquals("Can't settle or cancel this order bill: Order 000001 is already settled", m_Settle.GetLastErr(CANNOT_SETTLEORDER));
		// Amounts of "0" and "" are refused as bad input.
		assertEquals(INPUTPARA_ERROR, m_Settle.SettlePartOrder("000002", "", "0"));
		assertEquals(INPUTPARA_ERROR, m_Settle.SettlePartOrder("000002", "", new String()));
		// 58.51 is one cent above order 000002's 58.50, and it is refused as CANNOT_SETTLEORDER.
		assertEquals(CANNOT_SETTLEORDER, m_Settle.SettlePartOrder("000002", "", "58.51"));
		assertEquals(SUCCESS, m_Settle.SettlePartOrder("000002", "", "20.00"));
		assertEquals(SUCCESS, m_Settle.CancelOrder("000003", ""));

		// Only 000004 is left: 000001 and 000002 were settled and 000003 was cancelled.
		assertEquals(ROW4 + UNSETTLED, Unsettled());
		StringBuffer sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QueryTransact(TODAY, sb));
		// 000002 shows the part amount 20.00 it was settled for; the cancelled 000003 is absent.
		assertEquals(ROW1 + "SETTLED," + TODAY + ",100.00\n" + ROW2 + "SETTLED," + TODAY + ",20.00\n", sb.toString());
	}

	@Test
	public void queriesUnsettledOrders()
	{
		Login();
		String strAll = ROW1 + UNSETTLED + ROW2 + UNSETTLED + ROW3 + UNSETTLED + ROW4 + UNSETTLED;
		assertEquals(strAll, Unsettled());

		StringBuffer sb = new StringBuffer();
		m_Settle.PageReset();
		// With pos 0 and count 3, the first page ends at row 3 of 4, so more rows follow.
		assertEquals(SUCCESS, m_Settle.QueryUnsettledOrderByPage(3, sb));
		assertEquals(ROW1 + UNSETTLED + ROW2 + UNSETTLED + ROW3 + UNSETTLED, sb.toString());
		assertFalse(m_Settle.m_bIsLastPage);
		// The next page starts at 3 and ends at min(4, 6) = 4, so it appends 000004 and is the
		// last page.
		assertEquals(SUCCESS, m_Settle.QueryUnsettledOrderByPage(3, sb));
		assertEquals(strAll, sb.toString());
		assertTrue(m_Settle.m_bIsLastPage);

		sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QueryUnsettledOrder0(sb));
		assertEquals(strAll, sb.toString());
	}

	@Test
	public void queriesSettledOrdersAndTransactions()
	{
		Login();
		SettleBill("000001");
		SettleBill("000003");
		String strSettled1 = ROW1 + "SETTLED," + TODAY + ",100.00\n", strSettled3 = ROW3 + "SETTLED," + TODAY + ",12.00\n";

		StringBuffer sb = new StringBuffer();
		// This filters by order date: 20261201 holds 000001 and 000002, but only 000001 is
		// settled.
		assertEquals(SUCCESS, m_Settle.QuerySettledOrder("20261201", "20261201", sb));
		assertEquals(strSettled1, sb.toString());
		sb = new StringBuffer();
		// Settlements carry TODAY as their settle date, so 20261201 finds none.
		assertEquals(SUCCESS, m_Settle.QuerySettledOrderBySettleDate("20261201", "20261201", sb));
		assertEquals("", sb.toString());
		// This appends to the same buffer, which was still empty.
		assertEquals(SUCCESS, m_Settle.QuerySettledOrderBySettleDate(TODAY, TODAY, sb));
		assertEquals(strSettled1 + strSettled3, sb.toString());

		sb = new StringBuffer();
		m_Settle.PageReset();
		// A page of 1 holds only 000001; 000003 is left for a next page.
		assertEquals(SUCCESS, m_Settle.QuerySettledOrderByPage("20261201", "20261231", 1, sb));
		assertEquals(strSettled1, sb.toString());
		assertFalse(m_Settle.m_bIsLastPage);
		sb = new StringBuffer();
		m_Settle.PageReset();
		// Two rows fit in a page of 5, so this is the last page.
		assertEquals(SUCCESS, m_Settle.QuerySettledOrderBySettleDateByPage(TODAY, TODAY, 5, sb));
		assertEquals(strSettled1 + strSettled3, sb.toString());
		assertTrue(m_Settle.m_bIsLastPage);
		sb = new StringBuffer();
		m_Settle.PageReset();
		assertEquals(SUCCESS, m_Settle.QueryTransactByPage(TODAY, 5, sb));
		assertEquals(strSettled1 + strSettled3, sb.toString());

		sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QuerySettledOrder0("20261205", "20261231", sb));
		assertEquals(strSettled3, sb.toString());
	}

	@Test
	public void queriesSingleOrder()
	{
		Login();
		StringBuffer sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QuerySingleOrder("20261205", "000003", sb));
		assertEquals(ROW3 + UNSETTLED, sb.toString());
		sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QuerySingleOrderSpecial("20261201", "000002", sb));
		assertEquals(ROW2 + UNSETTLED, sb.toString());
		// Order 000003 is dated 20261205, so asking for it under 20261201 fails.
		assertEquals(CANNOT_QUERYSINGLEORDER, m_Settle.QuerySingleOrder("20261201", "000003", sb));
	}

	@Test
	public void refundsOrder()
	{
		Login();
		// An order can be refunded only after it is settled.
		assertEquals(CANNOT_REFUNDORDER, m_Settle.RefundOrder("20261201", "000001", "30.00", "damaged", "refundkey"));
		assertEquals("Can't do refund for this order: No settled order 000001 of 20261201", m_Settle.GetLastErr(CANNOT_REFUNDORDER));
		SettleBill("000001");
		assertEquals(CANNOT_REFUNDORDER, m_Settle.RefundOrder("20261201", "000001", "30.00", "damaged", "wrongkey"));
		assertEquals("Can't do refund for this order: Wrong Vcode", m_Settle.GetLastErr(CANNOT_REFUNDORDER));
		assertEquals(SUCCESS, m_Settle.RefundOrder("20261201", "000001", "30.00", "损坏", "refundkey"));
	}

	@Test
	public void queriesRefundsByDate()
	{
		Login();
		SettleBill("000001");
		assertEquals(SUCCESS, m_Settle.RefundOrder("20261201", "000001", "30.00", "damaged", "refundkey"));
		// A refund row gives the refund date, order date, bill number, amount and description.
		String strRow = TODAY + ",20261201,000001,30.00,damaged\n";

		StringBuffer sb = new StringBuffer();
		assertEquals(SUCCESS, m_Settle.QueryRefundByDate(TODAY, TODAY, sb));
		assertEquals(strRow, sb.toString());
		sb = new StringBuffer();
		m_Settle.PageReset();
		// The range 20261201 to TODAY takes in this refund, which is dated TODAY.
		assertEquals(SUCCESS, m_Settle.QueryRefundByDatePage("20261201", TODAY, 10, sb));
		assertEquals(strRow, sb.toString());
		assertEquals(CANNOT_QUERYREFUND, m_Settle.QueryRefundByDatePage("2026121", TODAY, 10, sb));
		assertEquals("Can't get refund data: Invalid Date format", m_Settle.GetLastErr(CANNOT_QUERYREFUND));
	}

	@Test
	public void renewsSessionThatServerForgot()
	{
		Login();
		m_bsServer.forgetSessions();
		SettleBill("000001");
		m_bsServer.forgetSessions();
		// The second forget forces another new session, and 000001 is missing from the list, so
		// the settle made in the renewed session took effect.
		assertEquals(ROW2 + UNSETTLED + ROW3 + UNSETTLED + ROW4 + UNSETTLED, Unsettled());
	}
}
