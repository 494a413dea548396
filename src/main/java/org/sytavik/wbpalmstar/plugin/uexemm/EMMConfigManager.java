/*
 * Loads the EMM settings from widget/config.xml into a new EMMConfigVO. A copy in the app's files
 * directory is used if it exists; otherwise the asset bundled with the app is used. The bytes pass
 * through decryptWidgetConfig and are then read with an XML pull parser. Settings come either as
 * attributes of an EMMConfig element or, for BaiduLocationAK and AutoStartReport only, as the text
 * of elements with those names. Each setter keeps the VO's default when a value is missing or
 * empty, so a later non-empty value overwrites an earlier one.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.acedes.ACEDes;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;

public class EMMConfigManager {

    /**
     * config文件解密方法
     */
    private static InputStream decryptWidgetConfig(InputStream ins) {
        // Stays null if reading ins throws before the copy is made, and null is then returned.
        InputStream fisResult = null;
        try {
            // The whole stream is buffered in memory so the same bytes can be read twice: once for
            // the encryption check and once for the content.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = ins.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            // The check gets its own stream over the buffered bytes, so fisResult is still at its
            // start when it is decoded or parsed.
            InputStream fisCheck = new ByteArrayInputStream(baos.toByteArray());
            fisResult = new ByteArrayInputStream(baos.toByteArray());
            boolean isEncrypted = ACEDes.isEncrypted(fisCheck);
            // 加密解密
            if (isEncrypted) {
                // The decoded text replaces fisResult. When the check reports no encryption, the
                // buffered bytes are returned unchanged.
                String result = ACEDes.htmlDecode(BUtility.transStreamToBytes(fisResult, fisResult.available()), "config");
                fisResult = new ByteArrayInputStream(result.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fisResult;
    }

    /**
     * Null or empty input leaves any key set earlier untouched.
     */
    private static void setBaiduLocationAK(EMMConfigVO eConfigVO, String baiduAK) {
        if (!TextUtils.isEmpty(baiduAK)) {
            eConfigVO.baiduLocationAK = baiduAK;
        }
    }

    /**
     * Only the exact text "false" turns reporting off. "true" also stores "false" under the
     * widgetStartReport preference. Any other non-empty text, such as "False", enables reporting
     * without writing the preference.
     */
    private static void setAutoStartReport(EMMConfigVO eConfigVO, String autoStartReport, Context context) {
        if (!TextUtils.isEmpty(autoStartReport)) {
            eConfigVO.isAutoStartReport = !"false".equals(autoStartReport);
            if ("true".equals(autoStartReport)) {
                SharedPrefUtils.saveUpsate(context, "widgetStartReport", "false");
            }
        }
    }

    /**
     * Performs the same preference write as an AutoStartReport of "true", but driven by a VO that
     * is already loaded. A null VO or a cleared flag leaves the preference unchanged.
     */
    public static void setIsOrAuto(EMMConfigVO eConfigVO, Context context) {
        if ((eConfigVO != null) && eConfigVO.isAutoStartReport) {
            SharedPrefUtils.saveUpsate(context, "widgetStartReport", "false");
        }
    }


    private static void setShowUpgradeAuto(EMMConfigVO eConfigVO, String upgradeAuto) {
        if (!TextUtils.isEmpty(upgradeAuto)) {
            // The check is case-sensitive: "FALSE" or "0" both give true, because only the exact
            // string "false" disables the flag.
            eConfigVO.isShowUpgradeAuto = !"false".equals(upgradeAuto);
        }
    }

    private static void setShowUpgradeManual(EMMConfigVO eConfigVO, String upgradeManual) {
        if (!TextUtils.isEmpty(upgradeManual)) {
            eConfigVO.isShowUpgradeManual = !"false".equals(upgradeManual);
        }
    }

    private static void setRealTimePatchUpdate(EMMConfigVO eConfigVO, String realUpdate) {
        if (!TextUtils.isEmpty(realUpdate)) {
            eConfigVO.isRealTimePatchUpdate = !"false".equals(realUpdate);
        }
    }
    private static void setIsExitApp(EMMConfigVO eConfigVO,String isExitApp) {
        if (!TextUtils.isEmpty(isExitApp)) {
            eConfigVO.isExitApp = !"false".equals(isExitApp);
        }
    }

    public static EMMConfigVO getEMMConfigByXML(Context context) {
        // The files-directory copy takes priority over the asset of the same relative name.
        String configFile = context.getFilesDir() + "/widget/config.xml";
        InputStream fis = null;
        InputStream fisResult = null;
        File file = new File(configFile);
        EMMConfigVO eMMConfigVO = new EMMConfigVO();
        if (!file.exists()) {
            LogUtils.logDebug("box has no config.xml");
            try {
                // If the asset cannot be opened, fis stays null and the default VO is returned.
                fis = context.getAssets().open("widget/config.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.logDebug("box has config.xml");
            fis = FileUtils.getFileInputStream(configFile);
        }

        // With no readable source, no setter runs and every field keeps the EMMConfigVO default.
        if (fis != null) {
            try {
                fisResult = decryptWidgetConfig(fis);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fisResult, "utf-8");
                boolean finish = false;
                while (!finish) {
                    // The loop ends only at END_DOCUMENT. A parse error leaves it through the
                    // catch below, and the partly filled VO is still returned.
                    switch (parser.next()) {
                        case XmlPullParser.START_TAG: {
                            String localName = parser.getName();
                            // getAttributeValue gives null for an absent attribute, which the
                            // setters' isEmpty checks treat like an empty string.
                            if ("EMMConfig".equals(localName)) {
                                setBaiduLocationAK(eMMConfigVO, parser.getAttributeValue(null, "BaiduLocationAK"));
                                setAutoStartReport(eMMConfigVO, parser.getAttributeValue(null, "AutoStartReport"), context);
                                setShowUpgradeAuto(eMMConfigVO, parser.getAttributeValue(null, "ShowUpgradeAuto"));
                                setShowUpgradeManual(eMMConfigVO, parser.getAttributeValue(null, "ShowUpgradeManual"));
                                setRealTimePatchUpdate(eMMConfigVO, parser.getAttributeValue(null, "RealTimePatchUpdate"));
                                setIsExitApp(eMMConfigVO, parser.getAttributeValue(null, "IsExitApp"));
                            }else if ("BaiduLocationAK".equals(localName)) {
                                // nextText reads the element's text, so an element placed after
                                // EMMConfig overrides the attribute value.
                                setBaiduLocationAK(eMMConfigVO, parser.nextText());
                            }else if ("AutoStartReport".equals(localName)) {
                                setAutoStartReport(eMMConfigVO, parser.nextText(), context);
                            }

                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            break;
                        }
                        case XmlPullParser.END_DOCUMENT: {
                            finish = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both the decoded stream and the source stream are closed. A close failure is
                // only printed.
                if (fis != null) {
                    try {
                        if (fisResult != null) {
                            fisResult.close();
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Logs the final values after both successful and failed parses.
        LogUtils.logDebugO("baidu AK:"+eMMConfigVO.baiduLocationAK
                +" autoReport:"+eMMConfigVO.isAutoStartReport
                +" autoShow:"+eMMConfigVO.isShowUpgradeAuto
                +" ManualShow:"+eMMConfigVO.isShowUpgradeManual
                +" realTime:"+eMMConfigVO.isRealTimePatchUpdate
                +" isExitApp:"+eMMConfigVO.isExitApp);
        return eMMConfigVO;
    }

}
