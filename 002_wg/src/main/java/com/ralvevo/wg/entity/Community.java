/*
 * Plain bean for one community record: its ten String fields are reached only through getters and
 * setters. toString returns xqmc, so it returns null when xqmc is unset. Nothing here checks or
 * converts any value; each setter stores exactly what it is given.
 */
package com.ralvevo.wg.entity;

public class Community {
	// XQID 小区ID,XQMC 小区名称,SSSQID 所属管辖区的id , SSSQMC 所属的管辖区名称,
	// SSSQBM 所属管辖区的编码,WYGSMC 物业公司名称, XQMJ 小区面积,CJSJ 创建时间 JCSJ
	// 建成时间,DQZT 当前状态
	private String xqid;
	private String xqmc;
	private String sssqid;
	private String sssqmc;
	private String sssqbm;
	private String wygsmc;
	private String xqmj;
	private String cjsj;
	private String jcsj;
	private String dqzt;

	public String getXqid() {
		return xqid;
	}

	public void setXqid(String xqid) {
		this.xqid = xqid;
	}

	public String getXqmc() {
		return xqmc;
	}

	public void setXqmc(String xqmc) {
		this.xqmc = xqmc;
	}

	public String getSssqid() {
		return sssqid;
	}

	public void setSssqid(String sssqid) {
		this.sssqid = sssqid;
	}

	public String getSssqmc() {
		return sssqmc;
	}

	public void setSssqmc(String sssqmc) {
		this.sssqmc = sssqmc;
	}

	public String getSssqbm() {
		return sssqbm;
	}

	public void setSssqbm(String sssqbm) {
		this.sssqbm = sssqbm;
	}

	public String getWygsmc() {
		return wygsmc;
	}

	public void setWygsmc(String wygsmc) {
		this.wygsmc = wygsmc;
	}

	public String getXqmj() {
		return xqmj;
	}

	public void setXqmj(String xqmj) {
		this.xqmj = xqmj;
	}

	public String getCjsj() {
		return cjsj;
	}

	public void setCjsj(String cjsj) {
		this.cjsj = cjsj;
	}

	public String getJcsj() {
		return jcsj;
	}

	public void setJcsj(String jcsj) {
		this.jcsj = jcsj;
	}

	public String getDqzt() {
		return dqzt;
	}

	public void setDqzt(String dqzt) {
		this.dqzt = dqzt;
	}

	/**
	 * Returns only xqmc, so a widget that renders items with toString, such as an
	 * ArrayAdapter-backed spinner, shows just that field.
	 */
	@Override
	public String toString() {
		return xqmc;
	}
}
