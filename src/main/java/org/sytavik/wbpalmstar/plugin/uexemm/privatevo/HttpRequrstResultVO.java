/*
 * Mutable holder filled in after a request completes; a caller that never sets a field sees its
 * default.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * Http 请求的结果：返回内容（默认 ""）与状态码（默认 -1）
 */
public class HttpRequrstResultVO {
    private String result = "";
    private int responseCode = -1;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
