package com.elvalio.itelmobiledialer.signalling;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs stubs/SwitchStub.java on free loopback ports and points the app's settings at it. */
public final class SwitchStubProcess implements AutoCloseable {
	public final int port;
	public final int tlsPort;
	private final Process process;

	public SwitchStubProcess(String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/SwitchStub.java", "--port", "0", "--tls-port", "0"));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String[] ready = out.readLine().split(" ");
		port = Integer.parseInt(ready[1]);
		tlsPort = Integer.parseInt(ready[2]);
		new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
			}
		}).start();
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
		process.destroy();
	}
}
