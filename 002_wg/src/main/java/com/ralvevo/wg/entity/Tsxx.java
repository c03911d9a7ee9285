package com.ralvevo.wg.entity;

// TSID 投诉ID ,TSYHID 投诉用户ID , TSBT 投诉标题,TSNR 投诉内容,TSLB 投诉类别
// TSBZ 投诉备注, SFCK 是否查看,TSSJ 投诉时间,
public class Tsxx {
	public String tsid;
	public String tsyhid;
	public String tsbt;
	public String tsnr;
	public String tslb;
	public String tsbz;
	public String sfck;
	public String tssj;

	/**
	 * List widgets display the complaint title.
	 */
	@Override
	public String toString() {

		return tsbt;
	}
}
