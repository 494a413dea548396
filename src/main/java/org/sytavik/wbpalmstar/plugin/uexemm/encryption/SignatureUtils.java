/*
 * Hashes the app's first signing certificate with MD5 into hex, then either compares it with a
 * stored digest or appends the package name and hashes again into an identifier. Both public
 * methods go through getCurrentAppSignMD5, which wraps getMD5Code.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * 签名辅助类
 *
 */
public class SignatureUtils {

    /**
     * 默认签名的MD5结果
     */
    private final static String DEFAULT_SIGN_MD5 = "D382D671C6672CBA4B87980992CD9D77";

    /**
     * 签名是否与默认签名一致
     * @param ctx
     * @return true与默认签名一致，false与默认签名不一致
     */
    public static boolean isSignatureCorrect(Context ctx) {
		// equalsIgnoreCase returns false for a null argument, so any lookup or hashing failure
		// counts as a mismatch.
		return DEFAULT_SIGN_MD5.equalsIgnoreCase(getCurrentAppSignMD5(ctx));
    }


    private static String getCurrentAppSignMD5(Context ctx) {
        String resultStr = null;
        try {
            PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed.
            Signature signature = packInfo.signatures[0];
            resultStr = getMD5Code(signature.toByteArray());
            // Upper case here, while getMD5Code returns lower case.
            resultStr = resultStr.toUpperCase();
        } catch (Exception e) {
            // Any failure, including a missing signature array, leaves null as the result.
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * 获取签名MD5+包名的MD5
     * @param ctx
     * @return MD5(签名MD5 + 包名)
     */
    public static String getCurrentAppIdentifier(Context ctx) {
        String signMD5 = getCurrentAppSignMD5(ctx);
        String curPkg = ctx.getPackageName();
        LogUtils.logDebugO("Cur Sign MD5:" + signMD5);
        LogUtils.logDebugO("Cur Pkg:" + curPkg);
        String identifierStr = signMD5 + curPkg;
        // getBytes uses the platform default charset; the returned hex is lower case.
        return getMD5Code(identifierStr.getBytes());
    }

    private static String getMD5Code(byte[] bytes) {
        String resultStr = null;
        // Null or empty input returns null without hashing.
        if (bytes == null || bytes.length == 0) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            byte[] md5 = md.digest();
            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masking maps the signed byte into 0 to 255 and the zero pad keeps two digits,
                // e.g. -1 becomes ff and 10 becomes 0a, giving 32 characters for the 16-byte
                // digest.
                int val = md5[i] & 0xff;
                if (val < 16)
                    hexValue.append("0");
                hexValue.append(Integer.toHexString(val));
            }
            resultStr = hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return resultStr;
    }
}
