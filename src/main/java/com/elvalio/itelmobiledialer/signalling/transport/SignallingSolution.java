package com.elvalio.itelmobiledialer.signalling.transport;

/**
 * The set and get of a mode.
 * 
 */

public final class SignallingSolution {

	/**
	 * Mode numbers 0 to 4, with names from getName.
	 */
	static int mode;

/**
 * <P>Returns the mode name.</P>
 *         <p>The mode name</p>
 */
	public static String getName() {
		String name = "";
		switch (mode) {
		case 0:
			name += "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP_BASE64";
			break;
		case 1:
			name += "EF_SIGNALLING_SOLUTION_UDP_UDP_SIP";
			break;
		case 2:
			name += "EF_SIGNALLING_SOLUTION_TCP_UDP";
			break;
		case 3:
			name += "EF_SIGNALLING_SOLUTION_UDP_UDP_DIP";
			break;
		case 4:
			name += "EF_SIGNALLING_SOLUTION_TCP_TCP";
			break;
		default:
			name += "UNKNOWN";
			break;
		}
		return name;
	}
/**
 * <P>Sets a mode.</P>
 * @param mode
 *            <p>The SIPProvider mode.</p>
 */
	public static void setMode(int mode) {
		// Stored modulo 5: setMode(5) gives 0 and setMode(4) gives 4.
		SignallingSolution.mode = mode % 5;
	}

/**
 * <p> Returns the current mode.</p>
 *         <p> The current mode.</p>
 */
	
	public static int getMode() {
		return mode;
	}

	public static void nextMode() {
		// simple toggle
		mode = ++mode % 5;
	}

	public static boolean isTcpBased() {
		// Modes 2 and 4 are TCP-based; only mode 4 also counts as TLS.
		return mode == 2 || mode == 4;
	}

	public static boolean isTcpTls() {
		return mode == 4;
	}

	public static boolean isUdpSignalling() {
		return mode == 3 || mode == 1 || mode == 0;
	}

	public static boolean isNotTlsMode() {
		return mode == 2 || mode == 3 || mode == 1 || mode == 0;
	}

	public static boolean isBase64() {
		return mode == 0;
	}

	public static boolean isTcpOrDip() {
		return mode == 2 || mode == 3;
	}

}
