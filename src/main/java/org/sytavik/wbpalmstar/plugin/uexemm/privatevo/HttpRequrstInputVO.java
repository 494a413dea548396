/*
 * Bundles the content type with a request body, given either as text or as a JSON object of form
 * fields. The values are fixed at construction and only read back.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import org.json.JSONObject;

/**
 * Http 请求的入参：Content-Type、文本数据、表单数据
 */
public class HttpRequrstInputVO {
    private String contentType;
    private String dataStr;
    private JSONObject dataJson;

    public HttpRequrstInputVO(String contentType, String dataStr, JSONObject dataJson) {
        this.contentType = contentType;
        this.dataStr = dataStr;
        this.dataJson = dataJson;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDataStr() {
        return dataStr;
    }

    public JSONObject getDataJson() {
        return dataJson;
    }
}
