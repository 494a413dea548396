/*
 * Plain public fields filled by EMMDataMgr.parseCertInfoJson; they stay null or false when parsing
 * fails.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * CA 认证登录使用的证书信息
 */
public class AppCanCertVO {
    public boolean isCaAuth;
    public String caUrl;
    public String certPath;
    public String certPwd;
    public String userName;
}
