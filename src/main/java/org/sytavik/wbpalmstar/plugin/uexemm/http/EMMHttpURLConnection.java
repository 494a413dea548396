/*
 * Sends HTTP and HTTPS requests for the plugin and saves download responses to files, keeping
 * cookies in a store reached through EMMAgent. Each public send or download method wraps its
 * payload in an HttpRequrstInputVO and runs the same path. getHttpURLConnection opens the
 * connection with a 40-second timeout and picks plain HTTP, plain HTTPS, client-certificate HTTPS
 * or CA-certificate HTTPS. setHttpRequestConfig then adds headers and writes the body, and the
 * response is read into a result object or a file while cookie headers are stored. Certificate
 * settings are static and must be set before the request that needs them, and every opened
 * connection stays in a shared list until close disconnects it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstInputVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LanguageUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMHttpURLConnection {
    /**
     * For HTTPS requests without CA authentication, decides between a client-certificate
     * connection built from mPath and mPassWord and a plain HTTPS connection; setCertificate sets
     * all three fields.
     */
    private static boolean mIsCertificate = false;
    private static String mPassWord = null;
    private static String mPath = null;
    /**
     * Every connection returned by getHttpURLConnection is appended here; close disconnects them
     * all and empties the list.
     */
    private static List<HttpURLConnection> httpURLConnections = new ArrayList<HttpURLConnection>();
    /**
     * Certificate path and password used only when a request asks for CA authentication; while
     * null, such HTTPS requests get no connection.
     */
    private static AppCanCertVO mCertInfo = null;

    /**
     * 将参数以表单的形式写入到流当中
     *
     * @param printWriter
     * @param paramsJson
     */
    private static void writeFormByUriEncode(PrintWriter printWriter,
                                             JSONObject paramsJson) {
        // Builds key=value pairs joined by '&', with both sides percent-escaped by Uri.encode;
        // pair order follows the JSONObject key iterator.
        Iterator<String> it = paramsJson.keys();
        String key;
        String value;
        StringBuffer sbBuffer = new StringBuffer();
        while (it.hasNext()) {
            key = it.next();
            value = paramsJson.optString(key);
            // Empty or missing values are sent as the literal text default, so {"a":"x y","b":""}
            // becomes a=x%20y&b=default.
            if (TextUtils.isEmpty(value)) {
                value = "default";
            }
            sbBuffer.append(uriEncode(key, "")).append("=")
                    .append(uriEncode(value, "")).append("&");
        }
        // Removes the trailing '&' left by the loop; an empty JSON object writes an empty body.
        int strLen = sbBuffer.length();
        if (strLen >= 1) {
            sbBuffer.deleteCharAt(strLen - 1);
        }
        printWriter.append(sbBuffer.toString());
        printWriter.flush();
        // Closing the writer also closes the connection's output stream, so the form body is
        // complete once this returns.
        printWriter.close();
    }

    /**
     * 向一个HttpURLConnection 中添加Header信息
     *
     * @param context
     * @param wData
     * @param httpURLConnection
     * @param url
     * @param contentType
     * @param ua
     */
    private static void addHttpURLConnectionHeader(Context context,
                                                   EMMWWidgetData wData, HttpURLConnection httpURLConnection, String url,
                                                   String contentType, String ua) {
        httpURLConnection.addRequestProperty("Accept", "*/*");
        httpURLConnection.addRequestProperty("Accept-Language",
                LanguageUtils.getLanguage(context) + ";q=" + 1.0f);
        if (!TextUtils.isEmpty(ua)) {
            httpURLConnection.addRequestProperty("User-Agent", ua);
        }

        // Widget headers are sent only when widget data is supplied; the same verification code
        // goes out under both varifyApp and appverify.
        if (wData != null) {
            httpURLConnection.setRequestProperty("channel", wData.m_channelCode);
            httpURLConnection.setRequestProperty("varifyApp", SafetyVerify.getAppVerifyCode(wData));
            httpURLConnection.setRequestProperty("appverify", SafetyVerify.getAppVerifyCode(wData));
            httpURLConnection.setRequestProperty("x-mas-app-id", wData.m_appId);
        }
        // Attaches any cookie saved earlier for this URL by handleCookie through setCookie.
        String cookie = getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            httpURLConnection.setRequestProperty("Cookie", cookie);
        }
        if (!TextUtils.isEmpty(contentType)) {
            httpURLConnection.setRequestProperty("Content-Type", contentType);
        }
    }

    /**
     * 根据入参设置 HttpURLConnection 的一些参数
     *
     * @param httpRequestParam
     * @param httpURLConnection
     */
    private static void setHttpRequestConfig(Context context,
                                             EMMWWidgetData wData, String url,
                                             HttpURLConnection httpURLConnection,
                                             HttpRequrstInputVO httpRequestParam, String requestMethod, String ua) {
        // Holds only the text written to the debug log: the JSON text for form requests and the
        // raw string otherwise.
        String httpData = "";
        String contentType = httpRequestParam.getContentType();
        // Headers are added before connect, because HttpURLConnection rejects request property
        // changes once connected.
        addHttpURLConnectionHeader(context, wData, httpURLConnection, url, contentType, ua);
        LogUtils.logDebugO("httpRequest header:" + httpURLConnection.getRequestProperties().toString());
        OutputStream outputStream = null;
        PrintWriter printWriter = null;
        try {
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestMethod(requestMethod);
            // Output is enabled only when there is a body to write, either a JSON object or a
            // non-empty string.
            httpURLConnection.setDoOutput(httpRequestParam.getDataJson() != null || !TextUtils.isEmpty(httpRequestParam.getDataStr()));
            httpURLConnection.connect(); // 去连接
            if (httpRequestParam.getDataJson() != null
                    || !TextUtils.isEmpty(httpRequestParam.getDataStr())) {
                outputStream = httpURLConnection.getOutputStream();
                // 处理form表单的请求
                if ("application/x-www-form-urlencoded".equals(contentType)) {
                    printWriter = new PrintWriter(new OutputStreamWriter(outputStream, "utf-8"));
                    JSONObject paramsJson = httpRequestParam.getDataJson();
                    if (paramsJson != null) {
                        writeFormByUriEncode(printWriter,
                                httpRequestParam.getDataJson());
                        httpData = paramsJson.toString();
                    }
                } else { // 非Form表单提交
                    httpData = httpRequestParam.getDataStr();
                    if(!TextUtils.isEmpty(httpData)){
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        byte[] httpDataByte = httpData.getBytes();
                        outputStream.write(httpDataByte, 0, httpDataByte.length);
                        outputStream.flush();
                    }
                }
            }
            LogUtils.logDebugO("httpRequest data:" + httpData);
        } catch (Exception e) {
            // Failures are only logged, so the caller still goes on to read the response from the
            // same connection.
            LogUtils.oe("sendHttpRequest:" + url + ":", e);
            e.printStackTrace();
        } finally {
            // Both streams are closed whether or not writing succeeded.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }


    }


    /**
     * POST方法发送请求
     * @param context
     * @param wData
     * @param url
     * @param data 文本
     * @return
     */
    public static HttpRequrstResultVO sendPostRequestByStream(Context context, EMMWWidgetData wData, String url,
                                                              String data) {
        // Sends the string as the raw body with the octet-stream content type, no User-Agent
        // override and no CA authentication.
        return sendHttpRequest(context, wData, url,
                new HttpRequrstInputVO(
                        "application/octet-stream", data, null), "POST", null,false);

    }

    /**
     * POST方法发送表单请求
     *
     * @param context
     * @param wData
     * @param url
     * @param jsonData
     * @param isCaAuth
     * @return
     */
    public static HttpRequrstResultVO sendPostRequestByForm(Context context, EMMWWidgetData wData, String url,
                                                            JSONObject jsonData, boolean isCaAuth) {
        // The JSON object is written as a url-encoded form; isCaAuth makes HTTPS URLs use the
        // certificate set by setAppCanCertificate.
        return sendHttpRequest(context, wData, url, new HttpRequrstInputVO(
                "application/x-www-form-urlencoded", "", jsonData), "POST", null, isCaAuth);

    }
    /**
     * Get方式获取服务器端数据
     * @param context
     * @param wData
     * @param url
     * @return
     */
    public static HttpRequrstResultVO sendGetRequest(Context context, EMMWWidgetData wData, String url) {
        // No content type and no body, so output stays disabled and nothing is written.
        return sendHttpRequest(context, wData, url, new HttpRequrstInputVO("",
                "", null), "GET", null, false);
    }

    /**
     * Get方式获取服务器端数据
     * @param context
     * @param wData
     * @param url
     * @param userAgent
     * @return
     */
    public static HttpRequrstResultVO sendGetRequest(Context context, EMMWWidgetData wData, String url, String userAgent) {
        // Same request as the three-argument form, plus a User-Agent header when userAgent is
        // non-empty.
        return sendHttpRequest(context, wData, url, new HttpRequrstInputVO(
                "", "", null), "GET", userAgent, false);
    }

    private static HttpRequrstResultVO sendHttpRequest(Context context, EMMWWidgetData wData, String url,
                                                       HttpRequrstInputVO requestData, String requestTyep, String ua, boolean isCaAuth) {
        LogUtils.logDebugO("sendHttpRequest url:" + url);
        // 40000 ms serves as both the connect and the read timeout.
        HttpURLConnection httpURLConnection = getHttpURLConnection(context, url, 40000, isCaAuth);
        HttpRequrstResultVO httpResult = new HttpRequrstResultVO();
        if (httpURLConnection != null) {
            String responseRes = "";
            // Stays -1 when no status is obtained, while responseRes stays empty when the body
            // cannot be read.
            int responseCode = -1;
            setHttpRequestConfig(context, wData, url,
                    httpURLConnection, requestData, requestTyep, ua);
            try {
                // 取得状态码
                responseCode = httpURLConnection.getResponseCode();
                // HttpURLConnection.getInputStream throws for error statuses such as 404, so the
                // result then keeps the real code and an empty body, and that response's cookies
                // are not stored.
                LogUtils.logDebugO("responseCode = " + responseCode + " url:" + url);
                // 读一下返回的结果
                InputStream is = httpURLConnection.getInputStream();
                responseRes = InputStreamUtils.InputStreamTOString(is);
                LogUtils.logDebugO( " res:" + responseRes + " url:" + url);

                // Cookies are stored only after the body has been read without an exception.
                handleCookie(context, url, httpURLConnection.getHeaderFields());

            } catch (Exception e) {
                LogUtils.oe("sendHttpRequest:" + url + ":", e);
                e.printStackTrace();
            } finally {
                // Both fields are set on every path through the try, including failures.
                httpResult.setResult(responseRes);
                httpResult.setResponseCode(responseCode);
                // 断开连接
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }


        } else {
            // Without a connection, the result object is returned with neither setter called.
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error："
                    + url);
        }
        return httpResult;
    }

    /**
     * 下载一个文件
     * @param context
     * @param wData
     * @param url
     * @param requestMethod
     * @param file
     * @return
     */
    public static boolean getNetworkFile(Context context, EMMWWidgetData wData, String url,
                                         String requestMethod, File file) {
        // Sends no body; the response goes to the given file.
        return downLoadFile(context, wData, url, new HttpRequrstInputVO(
                "", "", null), requestMethod, file);
    }

    /**
     * 带参数请求下载一个文件
     * @param context
     * @param wData
     * @param url
     * @param jsonData
     * @param contentType
     * @param requestMethod
     * @param file
     * @return
     */
    public static boolean getNetworkFile(Context context, EMMWWidgetData wData, String url,
                                         JSONObject jsonData, String contentType, String requestMethod, File file) {
        // The JSON object is written only when contentType is the url-encoded form type; any other
        // type sends no body.
        return downLoadFile(context, wData, url, new HttpRequrstInputVO(contentType,
                "", jsonData), requestMethod, file);
    }

    private static boolean downLoadFile(Context context, EMMWWidgetData wData, String url, HttpRequrstInputVO requestData,
                                        String requestTyep, File downFile) {
        LogUtils.logDebugO("getGetFileData url:" + url);
        boolean isSuccess = false;
        // Downloads never use CA authentication.
        HttpURLConnection httpURLConnection = getHttpURLConnection(context, url, 40000, false);
        if (httpURLConnection == null) {
            return isSuccess;
        }
        setHttpRequestConfig(context, wData, url,
                httpURLConnection, requestData, requestTyep,null);
        InputStream is = null;
        try {
            // 取得状态码
            int responseCode = httpURLConnection.getResponseCode();
            LogUtils.logDebugO("responseCode = " + responseCode);
            // Only 2xx responses are saved; any other status leaves the file untouched and returns
            // false.
            if (responseCode >= 200 && responseCode < 300) {
                is = httpURLConnection.getInputStream(); // 读一下返回的结果
                isSuccess = saveInputStreamToFile(is, downFile);
            }

            // Cookies are stored for any status that was read without an exception, not only 2xx.
            handleCookie(context, url, httpURLConnection.getHeaderFields());

        } catch (Exception e) {
            LogUtils.logDebugO("sendPostJsonData Exception："
                    + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                httpURLConnection.disconnect(); // 断开连接
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // True only when a 2xx response wrote at least one byte to the file.
        return isSuccess;

    }


    /**
     * 保存Http返回流数据到File中
     *
     * @param is
     * @param pathFile
     * @return
     */
    private static boolean saveInputStreamToFile(InputStream is, File pathFile) {
        boolean isSuccess = false;
        OutputStream os = null;
        try {
            int len;// 一次读取4096
            long fileSize = 0;
            byte buf[] = new byte[4096];
            os = new FileOutputStream(pathFile);
            // Copies in chunks of up to 4096 bytes until end of stream; a 10000-byte body may
            // arrive as 4096, 4096 and 1808 bytes.
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                fileSize += len;
                os.write(buf, 0, len);
            }
            os.flush();
            // An empty body still creates an empty file but reports failure.
            if (fileSize > 0) {
                isSuccess = true;
            } else {
                LogUtils.logDebugO("getGetFileData fileSize=" + fileSize);
            }
        } catch (IOException e) {
            // A read or write error leaves whatever was already written in the file and returns
            // false.
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return isSuccess;
    }

    /**
     * 读取返回ResponseHeader 中的 Cookie, 并存储起来
     *
     * @param headers
     */
    private static void handleCookie(Context context, String url, Map<String, List<String>> headers) {
        // Every value of the four cookie headers is saved under the request URL, in the order
        // Set-Cookie, Set-Cookie2, Cookie, Cookie2.
        if (headers != null) {
            List<String> cookieList =  headers.get("Set-Cookie");
            if(cookieList != null){
                for (String cookie : cookieList) {
                    setCookie(url, cookie);
                }
            }
            List<String> cookie2List =  headers.get("Set-Cookie2");
            if(cookie2List != null){
                for (String cookie : cookie2List) {
                    setCookie(url, cookie);
                }
            }

            List<String> requestCookieList =  headers.get("Cookie");
            if(requestCookieList != null){
                for (String cookie : requestCookieList) {
                    setCookie(url, cookie);
                }
            }
            List<String> requestCookie2List =  headers.get("Cookie2");
            if(requestCookie2List != null){
                for (String cookie : requestCookie2List) {
                    setCookie(url, cookie);
                }
            }
        }
    }

    /**
     * 保存cookie
     *
     * @param inUrl  cookie对应的url
     * @param cookie 要保存的cookie
     */
    private static final void setCookie(String inUrl, String cookie) {
        // Cookies go to the store held by the EMMAgent instance, which getCookie reads when
        // headers are built for later requests.
        EMMAgent.getInstance().getEUExEMMInstance().setCookie(inUrl, cookie);
    }

    /**
     * 获取cookie
     *
     * @param inUrl 获取cookie的url
     * @return String cookie
     */
    private static final String getCookie(String inUrl) {
        return EMMAgent.getInstance().getEUExEMMInstance().getCookie(inUrl);
    }

    /**
     * 设置https证书认证
     *
     * @param isCertificate 是否使用证书
     * @param cPath 证书路径
     * @param cPassWord 证书密码
     */
    public static void setCertificate(boolean isCertificate, String cPath,
                                      String cPassWord) {
        // Read only when a connection is opened, so connections that already exist keep their
        // setup.
        mIsCertificate = isCertificate;
        mPassWord = cPassWord;
        mPath = cPath;
    }

    /**
     * 设置CA认证使用的证书信息
     *
     * @param info 证书信息
     */
    public static void setAppCanCertificate(AppCanCertVO info) {
        mCertInfo = info;
    }

    public static void close() {
        try {
            // Disconnects every tracked connection, including any that a request may still be
            // using.
            for (HttpURLConnection conn : httpURLConnections) {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            httpURLConnections.clear();
        } catch (Exception e) {
            // An exception from one disconnect ends the loop before clear runs, so the list keeps
            // its entries.
            e.printStackTrace();
        }
    }

    /**
     * synchronized: 每次只能有一个线程去调用它
     *
     * @param context
     * @param urlStr
     * @param timeout
     * @param isCaAuth
     * @return HttpURLConnection
     */
    public static synchronized HttpURLConnection getHttpURLConnection(Context context, String urlStr,
                                                                      int timeout, boolean isCaAuth) {
        // Stays null for an empty URL, an unparseable one, a failed open, or a CA request without
        // certificate info.
        HttpURLConnection httpConnection = null;
        URL url;
        try {
            if (!TextUtils.isEmpty(urlStr)) {
                // Uri.encode leaves the listed characters unchanged, which keeps the URL's
                // structure while escaping others; for example, a space becomes %20.
                url = new URL(uriEncode(urlStr, "/?:=&#@+$%"));
                if (urlStr.startsWith("http://")) {
                    httpConnection = (HttpURLConnection) url.openConnection();
                } else {
                    if (!isCaAuth) {
                        // Without CA authentication, the client certificate from setCertificate is
                        // used only when it has been switched on.
                        if (mIsCertificate) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(
                                    url, mPassWord, mPath, context);
                        } else {
                            httpConnection = Http.getHttpsURLConnection(url);
                        }
                    } else {
                        if (mCertInfo != null) {
                            httpConnection = Http
                                    .getHttpsURLConnectionWithCert(url, mCertInfo.certPwd, mCertInfo.certPath, context);
                        } else {
                            LogUtils.logError("mCertInfo is null");
                        }
                    }

                }
            } else {
                LogUtils.logError("getHttpConnection url is null!");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Timeouts are in milliseconds and are set before the connection is returned, ahead of
        // connect.
        if (httpConnection != null) {
            httpConnection.setReadTimeout(timeout);
            httpConnection.setConnectTimeout(timeout);
        }
        if (httpConnection != null && httpURLConnections != null) {
            try {
                // Added so that close can disconnect it later.
                httpURLConnections.add(httpConnection);
            } catch (Exception e) {
            }
        }
        return httpConnection;
    }

    private static String uriEncode(String s, String extra) {
        // Percent-escapes s except for ASCII letters, digits, the unreserved marks and each
        // character listed in extra.
        return Uri.encode(s, extra);
    }
}
