/* Stand-in for the hybrid engine's shared JSON helper. */
package org.sytavik.wbpalmstar.engine;

import com.google.gson.Gson;

public class DataHelper {
    public static final Gson gson = new Gson();
}
