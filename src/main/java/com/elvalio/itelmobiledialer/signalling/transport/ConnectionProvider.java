package com.elvalio.itelmobiledialer.signalling.transport;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;

/**
 * A connection-oriented way to the switch. The managers start idle; resume starts connecting and
 * shutdown stops it for good (isActive false from then on).
 */
public interface ConnectionProvider {

	void send(ByteArray packet) throws IOException;

	void resume();

	void shutdown();

	boolean isActive();
}
