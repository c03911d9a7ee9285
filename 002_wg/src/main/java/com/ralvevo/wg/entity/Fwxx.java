/*
 * Holds one housing record as public String fields; toString builds its display label.
 */
package com.ralvevo.wg.entity;

public class Fwxx {
	public String xqmc;
	public String ldh;
	public String mph;
	public String dyh;
	public String lch;
	public String dh;
	public String fh;
	public String rhlb;
	public String fwid;
	public String dqzt;
	public String wygsmc;
	public String xqid;
	public String jcsj;
	public String sssqmc;
	public String dyid;
	public String xqmj;
	public String kssj;
	public String fwmj;
	public String sfmr;
	public String sfsp;
	public String jssj;
	public String fwzt;

	@Override
	public String toString() {
		// dh, dyh, lch and fh must all be non-null and non-empty to get xqmc+dh-dyh-fh; for
		// example "A","3","2","101" gives A3-2-101. Otherwise the label is xqmc+ldh-mph. lch is
		// checked but never printed.
		return dh != null && dyh != null && lch != null && fh != null
				&& !"".equals(dh) && !"".equals(dyh) && !"".equals(lch)
				&& !"".equals(fh) ? (xqmc + dh + "-" + dyh + "-" + fh) : (xqmc
				+ ldh + "-" + mph);
	}
}
