package cmb.netpayment;

/**
 * Pairs a byte array with a separate size count.
 */
class mybuf {
	public byte[] buf;
	public int size;
	public mybuf(byte[] b,int s){
		buf=b;
		size=s;
	}

};
