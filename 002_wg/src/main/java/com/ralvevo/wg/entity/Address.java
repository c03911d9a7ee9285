/*
 * Holds a unit code and a unit name; toString returns the name, so a list that shows the object
 * shows the name, or "null" when no name is set.
 */
package com.ralvevo.wg.entity;

/**
 * 类名:Address
 * 说明:区(单位)信息，dwbm 单位编码，dwmc 单位名称；列表中显示dwmc
 */
public class Address {
	private String dwbm;
	private String dwmc;

	public String getDwbm() {
		return dwbm;
	}

	public void setDwbm(String dwbm) {
		this.dwbm = dwbm;
	}

	public void setDwmc(String dwmc) {
		this.dwmc = dwmc;
	}

	@Override
	public String toString() {
		return dwmc;
	}
}
