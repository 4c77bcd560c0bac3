package com.elvalio.itelmobiledialer.filetransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts stubs/NAME.java with the java of java.home and waits for its first line, written once it listens. */
public final class Stub implements AutoCloseable {
	public final int port;
	public final String ready;
	private final Process process;

	/** On a free loopback port, passed as the first argument. */
	public Stub(String name, String... args) throws IOException {
		this(name, freePort(), args);
	}

	/** With port 0 only args are passed. */
	public Stub(String name, int port, String... args) throws IOException {
		this.port = port;
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/" + name + ".java"));
		if (port != 0)
			command.add(String.valueOf(port));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		ready = out.readLine();
		new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
			}
		}).start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
