/*
 * Carries six string fields of a printed bill and is Serializable so it can travel as an Intent
 * extra; each field is a plain getter and setter pair with no checks.
 */
package com.obradex.ybxprinter;

import java.io.Serializable;

/**
 * 发车单的六项内容，作为 Intent 的 extra 传给 PrintBillService。
 */
public class PrinterObject implements Serializable {

	/**
	 * A fixed serial version keeps serialized objects readable across builds as long as the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String printDate;
	private String flightDate;
	private String flightNumber;
	private String planeNumber;
	private String bridgeLocation;
	private String planeDepTime;

	public String getPrintDate() {
		return printDate;
	}

	public void setPrintDate(String printDate) {
		this.printDate = printDate;
	}

	public String getFlightDate() {
		return flightDate;
	}

	public void setFlightDate(String flightDate) {
		this.flightDate = flightDate;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getPlaneNumber() {
		return planeNumber;
	}

	public void setPlaneNumber(String planeNumber) {
		this.planeNumber = planeNumber;
	}

	public String getBridgeLocation() {
		return bridgeLocation;
	}

	public void setBridgeLocation(String bridgeLocation) {
		this.bridgeLocation = bridgeLocation;
	}

	public String getPlaneDepTime() {
		return planeDepTime;
	}

	public void setPlaneDepTime(String planeDepTime) {
		this.planeDepTime = planeDepTime;
	}
}
