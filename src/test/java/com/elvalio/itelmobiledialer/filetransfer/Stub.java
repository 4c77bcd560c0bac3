package com.elvalio.itelmobiledialer.filetransfer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts stubs/NAME.java on a free loopback port (the first argument) and waits until it listens. */
public final class Stub implements AutoCloseable {
	public final int port;
	private final Process process;

	public Stub(String name, String... args) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String[] command = new String[args.length + 3];
		command[0] = "java";
		command[1] = "stubs/" + name + ".java";
		command[2] = String.valueOf(port);
		System.arraycopy(args, 0, command, 3, args.length);
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
