package com.hp.lhn.hydra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the storage nodes' protocol library (hydra), which can't be had: only the members this project
 * calls. It talks a line protocol over TCP to the stand-in node program (standin.StandInNodes): each request is
 * one line of tab-separated words, each answer one line, "OK" or "ERR" followed by a tab and the value or the
 * node's refusal.
 */
public class HydraAdapter {
	public static final int DEFAULT_TIMEOUT = 5000;

	public final HydraByteResultInvocation Discover = new HydraByteResultInvocation("DISCOVER");
	public final HydraStringResultInvocation Modelname = new HydraStringResultInvocation("model");
	public final HydraStringResultInvocation SoftwareVersion = new HydraStringResultInvocation("version");
	public final HydraStringResultInvocation RaidStatus = new HydraStringResultInvocation("raidStatus");

	private final InetSocketAddress address;
	private final Socket socket = new Socket();
	private final BufferedReader in;
	private final PrintWriter out;

	public HydraAdapter(InetSocketAddress address) throws IOException {
		this(address, DEFAULT_TIMEOUT, true);
	}

	/**
	 * Connects to the node, waiting at most the timeout (in milliseconds) for it and for each of its answers.
	 *
	 * @throws IOException when the node doesn't answer.
	 */
	public HydraAdapter(InetSocketAddress address, int timeout, boolean tcpNoDelay) throws IOException {
		this.address = address;
		try {
			socket.connect(address, timeout);
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(tcpNoDelay);
		} catch (IOException e) {
			socket.close();
			throw new IOException("No answer from the node at " + address + ": " + e.getMessage(), e);
		}
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	/**
	 * Sends one request and reads its answer.
	 *
	 * @return the value the node answered.
	 * @throws IOException when the node refuses the request or doesn't answer.
	 */
	public String invoke(String... words) throws IOException {
		out.println(String.join("\t", words));
		String answer = in.readLine();
		if (answer == null) {
			throw new IOException("The node at " + address + " closed the connection");
		}
		String value = answer.substring(answer.indexOf('\t') + 1);
		if (!answer.startsWith("OK\t")) {
			throw new IOException("The node at " + address + " refused " + words[0] + ": " + value);
		}
		return value;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing is left to release
		}
	}

	/**
	 * Reads one value of the node's state after the login.
	 */
	public class HydraStringResultInvocation {
		private final String name;
		private String result;

		HydraStringResultInvocation(String name) {
			this.name = name;
		}

		public void invocationRequest() throws IOException {
			result = invoke("GET", name);
		}

		public Object getResult() {
			return result;
		}
	}

	/**
	 * A request whose answer is raw bytes, padded at its end.
	 */
	public class HydraByteResultInvocation {
		private final String command;
		private byte[] result;

		HydraByteResultInvocation(String command) {
			this.command = command;
		}

		public void invocationRequest() throws IOException {
			result = invoke(command).getBytes(StandardCharsets.UTF_8);
		}

		public Object getResult() {
			return result;
		}
	}
}
