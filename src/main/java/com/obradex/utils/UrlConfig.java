/*
 * Holds the upload address that TalkingDataHttpService posts event data to.
 */
package com.obradex.utils;

public class UrlConfig {
	/**
	 * 数据方案链接地址，替换该链接值即可更换当前方案
	 */
	public static String url="";
}
