/*
 * An applet that paints its area blue and offers conv, which turns a string into a hex token mixed
 * from the clock, a private key, a byte sum of the input and an XOR-encoded copy of the input.
 */
import java.util.Random;

public class SDT extends java.applet.Applet {

	// XOR key tables
	static final int [] xtbl = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final int [] xtbl_h = {0, 0, 0, 0, 0};
	static final int nx = 9;
	static final int nx_h = 5;
	static final int xmask = 914291036;
	private int priv_key = 999999999;
	private int errcode = 0;
	boolean keycheck;
	static final int htbl[] = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };

	public void paint( java.awt.Graphics g ) {
		g.setColor(java.awt.Color.blue);
		g.fillRect(0, 0, getSize().width -1, getSize().height -1 );
	}

	/**
	 * The output holds, in order: a check word, the key word, the random word r2, the byte-sum
	 * word and the encoded data. Each word is cut to 31 bits with bit 30 set, so its hex form has
	 * 8 digits, while w1 keeps 16 bits plus bit 14 and so gives 4 digits.
	 */
	public String conv(String dat) {

		if (priv_key == 0 && !keycheck ) return null;

		long tm=System.currentTimeMillis();
		Random r = new Random(tm);
		int r1 = (int)tm;
		int r2 = ((r.nextInt() + (int)tm) ^ xmask ) & 0x7fffffff | 0x40000000 ;
		String s2 = Integer.toHexString(r2);
		int [] x = new int[5];
		// Five per-call values come from r2 shifted right by 5 bits at a time, taking the low byte
		// of each and XORing it with xtbl_h.
		for(int i=0, w=r2; i<5; i++) {
			x[i] =(w & 0xff) ^ xtbl_h[i % 5];
			w >>= 5;
		}
		int w4 = (priv_key ^ r2) & 0x7fffffff | 0x40000000 ;
		byte []vbyte = dat.getBytes();
		int w1 = 0;
		for(byte b : vbyte) {
			w1 += b;
		}
		w1 = w1 & 0xffff | 0x4000;
		String s4 = Integer.toHexString(w4) + s2 + Integer.toHexString(w1) + __conv(dat, x, nx_h);
		
		int w2 = 0;
		int w3 = 0;
		vbyte = s4.getBytes();
		int length = vbyte.length;
		// Bytes at even positions add to w2 and those at odd positions add 256 times their value,
		// while all are XORed into w3; with the length these form the leading check word, which is
		// XORed with r2.
		for(int i=0; i<length; i++) {
			switch(i % 2){
			case 0:
				w2 += (int)vbyte[i];
				break;
			case 1:
				w2 += (int)vbyte[i] * 256;
			}
			w3 ^= vbyte[i];
		}
		return Integer.toHexString((r2 ^ (w2 + w3 * 65536 + length * 16777216)) & 0x7fffffff | 0x40000000) + s4;
	}


/**
 * Each input byte is XORed with xtbl cycled over nx entries and x cycled over nx_h entries, then
 * written as two lowercase hex digits, so the output is twice the input's byte length.
 */
private String __conv(String dat, int [] x, int nx_h) {
	byte [] vbyte = dat.getBytes();
	int len = vbyte.length;
	byte [] b1 = new byte[len * 2];
	int j = 0, k=0, w;
	for(int i=0; i<len; i++) {
		w = (vbyte[i] ^ (xtbl[j % nx] ^ x[j % nx_h]));
		b1[k++] = (byte)htbl[(w >> 4) & 0xf ];
		b1[k++] = (byte)htbl[(w) & 0xf ];
		j++;
	}
	return new String(b1, 0, k);
}
}
