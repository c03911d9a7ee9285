package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served on Maven Central):
 * only the members the app calls.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;

	/** the parsed answer (a SoapObject) after HttpTransportSE.call */
	public Object bodyIn;
	/** the request (a SoapObject) */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
