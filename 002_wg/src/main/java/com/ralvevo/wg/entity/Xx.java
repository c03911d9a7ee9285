/*
 * Row data for XxAdapter; img is a drawable resource id, and fjs holds attachment paths.
 */
package com.ralvevo.wg.entity;

import java.util.List;

public class Xx {
	public int img;
	public String bt;
	public String nr;
	public String xxid;
	public String xxlbid;
	public String xxlbmc;
	public String xxfj;
	public List<String> fjs;
}
