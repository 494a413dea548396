/*
 * Builds content URIs through FileProvider under the authority of the package name plus
 * ".part.file.provider", which must match the authority the provider is declared with.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class PartFileProvider extends FileProvider {
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".part.file.provider", file);
    }
}
