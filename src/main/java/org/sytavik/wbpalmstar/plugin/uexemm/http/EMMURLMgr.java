/*
 * Holds the server endpoint URLs as static strings that stay empty until initUrl fills them from
 * an EMM host and an analytics host. Login, registration, logout and the related user paths take
 * one of two shapes, depending on whether EMMAgent.PLATFORM_VERSION is 3. The certificate,
 * validation-code, binding and update-strategy paths are the same for both versions. Each getter
 * returns the current string, so a read before initUrl gets an empty string and a later initUrl
 * call replaces the values.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class EMMURLMgr {
	// widget 启动上报
	private static String URL_START_REPORT = "";
	// error 上报
	private static String URL_ERROR_REPORT = "";
	// event 上报
	private static String URL_EVENT_REPORT = "";
	// 动态获取登录的属性
	private static String URL_GET_LOGIN_PROPERTY = "";
	// 用户注册
	private static String URL_REGIST = "";
	// 用户登录
	private static String URL_LOGIN = "";
	// 用户登录接口地址
	private static String URL_LOGIN_INTERFACE = "";
	// 查询证书
	private static String URL_QUERY_CERT = "";
	// 统一登录
	private static String URL_SSLOGIN = "";
	// 多个应用之间登录
	private static String URL_BIND_USER_RELATION = "";
	// 关闭多个应用之间登录
	private static String URL_RELEASE_USER_RELATION = "";
	// 发送验证码
	private static String URL_VALIDATE_CODE = "";
	// 绑定其它手机号码获取验证码
	private static String URL_BOUND_OTHER_INFO = "";
	// 校验并绑定其它手机号码
	private static String URL_VALIDATE_BIND_CODE = "";
	// 退出登录
	private static String URL_LOGOUT = "";
	// 获取UVERIFY图片验证码
	private static String URL_GET_VERIFICATION_IMAGE = "";
	// 获取修改密码的地址
	private static String URL_CHANGE_PASSWORD = "";
	// 获取更新策略的地址
	private static String URL_UPDATE_STRATEGY = "";

	/**
	 * 初始化一些基本的URL
	 * 
	 * @param emmHost
	 * @param analyticsHost
	 */
	public static void initUrl(String emmHost, String analyticsHost) {
		LogUtils.logDebug(
				"initUrl widget_startup_report_host:" + emmHost);

		// Built for every platform version; with host h it becomes h/widgetStartup/postData/.
		URL_START_REPORT = emmHost
				+"/widgetStartup/postData/";

		// Version 3 drops the /user prefix, so with host h the login URL is h/login/ instead of
		// h/user/login/.
		if (EMMAgent.PLATFORM_VERSION != 3) {
			URL_GET_LOGIN_PROPERTY = emmHost + "/user/form";
			URL_LOGIN = emmHost + "/user/login/";
			// Holds only the path, without the host.
			URL_LOGIN_INTERFACE = "/user/login/";
			URL_CHANGE_PASSWORD = emmHost + "/user/changePassword/";

			URL_REGIST = emmHost + "/user/register";
			URL_SSLOGIN = emmHost + "/user/ssoLogin/";
			URL_BIND_USER_RELATION = emmHost + "/user/bindUserRelation/";
			URL_RELEASE_USER_RELATION = emmHost
					+ "/user/releaseUserRelation";
			URL_LOGOUT = emmHost + "/user/logout/";
			URL_GET_VERIFICATION_IMAGE = emmHost
					+ "/validateCode/getValidateCode";
		} else {
			// {appId} is left in the string as literal text.
			URL_GET_LOGIN_PROPERTY = emmHost + "/{appId}/form";
			URL_LOGIN = emmHost + "/login/";
			URL_LOGIN_INTERFACE = "/login/";
			URL_CHANGE_PASSWORD = emmHost + "/changePassword/";

			URL_REGIST = emmHost + "/registe";
			URL_SSLOGIN = emmHost + "/ssoLogin/";
			URL_BIND_USER_RELATION = emmHost + "/bindUserRelation/";
			URL_RELEASE_USER_RELATION = emmHost
					+ "/releaseUserRelation/";
			URL_LOGOUT = emmHost + "/logout/";
			// Ends with a softToken parameter that has no value.
			URL_GET_VERIFICATION_IMAGE = emmHost
					+ "/validateCode/getValidateCode?softToken=";
		}

		// Ends with a checkCode parameter that has no value.
		URL_QUERY_CERT = emmHost + "/certManage/downLoadCert?checkCode=";
		URL_VALIDATE_CODE = emmHost + "/validateCode/";

		URL_BOUND_OTHER_INFO = emmHost + "/bound/";
		URL_VALIDATE_BIND_CODE = emmHost + "/validateBindCode/";
		// {strategyId} is left in the URL as literal text.
		URL_UPDATE_STRATEGY = emmHost + "/updateStrategy/{strategyId}";

		// The analytics URLs are set only for a non-empty host; otherwise they keep their previous
		// values, which are empty if never set.
		if (!TextUtils.isEmpty(analyticsHost)) {
			URL_ERROR_REPORT =  analyticsHost+ "/anError/byFile/";
			URL_EVENT_REPORT = analyticsHost  + "/anEvent/byFile/";
		}
	}

	public static String getUrlStartReport() {
		return URL_START_REPORT;
	}

	public static String getUrlErrorReport() {
		return URL_ERROR_REPORT;
	}

	public static String getUrlEventReport() {
		return URL_EVENT_REPORT;
	}

	public static String getUrlGetLoginProperty() {
		return URL_GET_LOGIN_PROPERTY;
	}

	public static String getUrlRegist() {
		return URL_REGIST;
	}

	public static String getUrlLogin() {
		return URL_LOGIN;
	}

	public static String getUrlLoginInterface() {
		// Returns the path alone, with no host.
		return URL_LOGIN_INTERFACE;
	}

	public static String getUrlQuertyCert() {
		return URL_QUERY_CERT;
	}

	public static String getUrlSSLogin() {
		return URL_SSLOGIN;
	}

	public static String getUrlBindUserRelation() {
		return URL_BIND_USER_RELATION;
	}

	public static String getUrlReleaseUserRelation() {
		return URL_RELEASE_USER_RELATION;
	}

	public static String getUrlValidateCode() {
		return URL_VALIDATE_CODE;
	}

	public static String getUrlBoundOtherInfo() {
		return URL_BOUND_OTHER_INFO;
	}

	public static String getUrlValidateBindCode() {
		return URL_VALIDATE_BIND_CODE;
	}

	public static String getUrlLogout() {
		return URL_LOGOUT;
	}

	public static String getUrlGetVerificationImage() {
		return URL_GET_VERIFICATION_IMAGE;
	}

	public static String getUrlChangePassword() {
		return URL_CHANGE_PASSWORD;
	}

	public static String getUrlUpdateStrategy() {
		return URL_UPDATE_STRATEGY;
	}

}
