package com.elvalio.itelmobiledialer.signalling;

import java.util.ArrayList;
import java.util.List;

/**
 * What the switch tells the dialer about its operator: the websites shown on the dialpad and
 * whether video calls are offered.
 */
public final class StunInfo {

	public boolean VIDEO;
	public List<String> operatorWebsite = new ArrayList<String>();
}
