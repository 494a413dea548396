/*
 * Mutable start report result, produced by EMMDataMgr.changeToWidgetStartUpInfo, which sets the
 * code to -1 when the reply is not JSON or has no code.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * 启动上报的结果：返回内容与错误码（0 成功）
 */
public class WidgetStartUpVO {
    private String result = "";
    /**
     * Starts at 0 through the Java default, so an instance that was never set reads as success.
     */
    private int errorCode;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
