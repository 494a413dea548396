/*
 * Opens HTTPS connections to a URL, optionally with a client certificate. The certificate variant
 * loads a PKCS12 keystore from a file, or from the app's assets when no file exists at that path.
 * It builds key managers with the same password and sets a TLS socket factory on the new
 * connection.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * https 连接
 */
public class Http {

    public static HttpsURLConnection getHttpsURLConnection(URL url) throws Exception {
        // The cast throws ClassCastException for a URL that is not https.
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * 使用客户端证书（PKCS12）的 https 连接
     *
     * @param pwd  证书密码
     * @param path 证书路径：文件系统中的文件，不存在时按 assets 下的路径读取
     */
    public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String pwd, String path, Context ctx)
            throws Exception {
        // A null password becomes an empty character array.
        char[] password = pwd == null ? new char[0] : pwd.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A path that is not an existing file is treated as a path inside the assets.
        InputStream in = new File(path).exists() ? new FileInputStream(path) : ctx.getAssets().open(path);
        try {
            keyStore.load(in, password);
        } finally {
            // The stream is closed even when loading the keystore fails.
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the keystore and its key entry.
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers make SSLContext use the platform's default trust.
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // The factory is set only on this connection, not as the process-wide default.
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        return conn;
    }
}
