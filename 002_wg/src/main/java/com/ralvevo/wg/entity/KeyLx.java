/*
 * Pairs sblxid with sblx; toString returns sblx for display.
 */
package com.ralvevo.wg.entity;

public class KeyLx {
	public String sblxid;
	public String sblx;

	@Override
	public String toString() {
		return sblx;
	}
}
