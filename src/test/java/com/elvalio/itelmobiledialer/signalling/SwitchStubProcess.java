package com.elvalio.itelmobiledialer.signalling;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvalio.itelmobiledialer.filetransfer.Stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs stubs/SwitchStub.java on free loopback ports and points the app's settings at it. */
public final class SwitchStubProcess implements AutoCloseable {
	public final int port;
	public final int tlsPort;
	/** The PKCS12 store (password switchstub) holding the stub's self-signed TLS certificate. */
	public final String trustStore;
	private final Stub stub;

	public SwitchStubProcess(String... args) throws IOException {
		List<String> all = new ArrayList<>(Arrays.asList("--port", "0", "--tls-port", "0"));
		all.addAll(Arrays.asList(args));
		stub = new Stub("SwitchStub", 0, all.toArray(new String[0]));
		String[] ready = stub.ready.split(" ");
		port = Integer.parseInt(ready[1]);
		tlsPort = Integer.parseInt(ready[2]);
		trustStore = ready[3];
		SIPProvider.getConfig().SWITCH_PORT = port;
		SIPProvider.getConfig().TLS_PORT = tlsPort;
	}

	/** The settings, operator code and credentials DialerService reads, as the user would have entered them. */
	public void configure(Context context, String user, String password) {
		context.getSharedPreferences("MobileDialer", 0).edit().putString("switchport", "" + port)
				.putString("tlsport", "" + tlsPort).putString("username", user).putString("password", password)
				.putString("operatorcode", "1").commit();
	}

	/** Runs the main looper until condition holds, at most 15 s. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Override
	public void close() {
		stub.close();
	}
}
