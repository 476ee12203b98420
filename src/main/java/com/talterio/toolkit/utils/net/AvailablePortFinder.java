/*
 * Probes ports by binding them.
 */
package com.talterio.toolkit.utils.net;

import java.io.IOException;
import java.net.ServerSocket;

public final class AvailablePortFinder {
	private AvailablePortFinder() {
	}

	/**
	 * The first port from fromPort on that a server socket can bind.
	 */
	public static int getNextAvailable(int fromPort) {
		// A fromPort above 65535 skips the loop and throws at once. A negative fromPort makes
		// ServerSocket throw IllegalArgumentException, which is not caught here.
		for (int port = fromPort; port <= 65535; port++) {
			// try-with-resources closes the probe before returning, so the caller must bind the
			// port anew.
			try (ServerSocket socket = new ServerSocket(port)) {
				socket.setReuseAddress(true);
				return port;
			} catch (IOException ignored) {
			}
		}
		throw new IllegalStateException("no free port from " + fromPort);
	}
}
