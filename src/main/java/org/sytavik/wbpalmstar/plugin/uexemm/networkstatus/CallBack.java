/*
 * Single-method callback that receives one boolean status result from its caller.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.networkstatus;

public interface CallBack {
	void callBack(boolean status);
}
