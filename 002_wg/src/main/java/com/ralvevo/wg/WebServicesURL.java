package com.ralvevo.wg;

/**
 * 类    名:WebServicesURL 
 * 功    能: 设置获取地址url和projectdNAME,固定信息
 */
public class WebServicesURL {
	/** 主机地址 */
	public static final String SERVER_URL = System.getProperty("wg.server", "http://203.0.113.10");
	/** 主机端口 */
	public static final String SERVER_PORT = System.getProperty("wg.port", "8080");
	/** 工程目录 */
	public static final String SERVER_PROJECTNAME = "GZAPP";
	/** 工单地址 */
	public static final String SERVER_GZURL = SERVER_URL  + ":" + SERVER_PORT + "/"
			+ SERVER_PROJECTNAME + "/";
	/** 登陆服务地址 */
	public static final String SERVER_LOGIN = SERVER_GZURL
			+ "LoginServicePort";
	/** 查询手机是否可注册服务地址 */
	public static final String SERVER_REGISTERPHONECHECK = SERVER_GZURL	+ "QueryPhoneNumPort";
	/** 注册服务地址 */
	public static final String SERVER_REGISTER = SERVER_GZURL
			+ "RegisterServicePort";

	/** 获取小区服务地址 */
	public static final String SERVER_GETADDRESSQU = SERVER_GZURL
			+ "CommunityServicePort";
	/** 获取房屋信息服务地址 */
	public static final String SERVER_GETHOUSES = SERVER_GZURL
			+ "HouseMessagePort";
	/** 获取反馈信息服务地址 */
	public static final String SERVER_MSG = SERVER_GZURL
			+ "RetroactionServicePort";
	/** 申请钥匙服务地址 */
	public static final String SERVER_KEY = SERVER_GZURL
			+ "ApplyKeyPort";
	/** 提示信息服务地址 */
	public static final String SERVER_TSXX = SERVER_GZURL
			+ "TsxxServicePort";
}
