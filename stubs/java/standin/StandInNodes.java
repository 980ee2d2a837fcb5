package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the storage nodes (a device): serves one or more nodes, each from a plain properties file, on the
 * loopback address the file names, at the ports the project uses (27491 for discover, 13838 for the rest), in
 * the line protocol of the hydra stand-in (com.hp.lhn.hydra.HydraAdapter). It keeps what gets installed for as
 * long as it runs.
 *
 * Usage: StandInNodes node.properties...
 */
public class StandInNodes implements Closeable {
	private static final int[] PORTS = {27491, 13838};

	private final List<Properties> nodes = new ArrayList<Properties>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Thread> acceptors = new ArrayList<Thread>();

	public StandInNodes(List<File> files) throws IOException {
		for (File file : files) {
			Properties node = new Properties();
			try (FileReader reader = new FileReader(file)) {
				node.load(reader);
			}
			nodes.add(node);
		}
		for (Properties node : nodes) {
			for (int port : PORTS) {
				ServerSocket server = new ServerSocket();
				servers.add(server);
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(InetAddress.getByName(node.getProperty("address")), port));
				acceptors.add(start(() -> accept(server, node)));
			}
		}
	}

	/**
	 * @return the node served at the address, with its state as installs have left it.
	 */
	public Properties getNode(String address) {
		for (Properties node : nodes) {
			if (node.getProperty("address").equals(address)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Stops serving; the ports are free once this returns.
	 */
	@Override
	public void close() throws IOException {
		for (ServerSocket server : servers) {
			server.close();
		}
		for (Thread acceptor : acceptors) {
			try {
				acceptor.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void accept(ServerSocket server, Properties node) {
		try {
			while (true) {
				Socket socket = server.accept();
				start(() -> serve(socket, node));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket socket, Properties node) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			boolean loggedIn = false;
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.split("\t", -1);
				String answer;
				synchronized (node) {
					if (words[0].equals("LOGIN") && words.length == 3) {
						loggedIn = words[1].equals(node.getProperty("userName")) && words[2].equals(node.getProperty("password"));
						answer = loggedIn ? "OK\tLogged in to " + node.getProperty("hostName") : "ERR\tLogin refused for user " + words[1];
					} else {
						answer = answer(node, words, loggedIn);
					}
				}
				out.println(answer);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private String answer(Properties node, String[] words, boolean loggedIn) {
		if (words[0].equals("DISCOVER")) {
			// the discover answer is padded to 32 characters
			return "OK\t" + String.format("%-32s", node.getProperty("serialNumber"));
		}
		if (!loggedIn) {
			return "ERR\tNot logged in";
		}
		if (words[0].equals("GET") && words.length == 2 && words[1].equals("members")) {
			return members(node);
		}
		if (words[0].equals("GET") && words.length == 2) {
			return "OK\t" + node.getProperty(words[1], "");
		}
		if (words[0].equals("INSTALL") && words.length == 5) {
			return install(node, words[1], words[2], words[3], Base64.getDecoder().decode(words[4]).length);
		}
		return "ERR\tUnknown request " + words[0];
	}

	/**
	 * The members of the node's management group: every node served with the same group.
	 */
	private String members(Properties node) {
		String group = node.getProperty("group");
		if (group == null) {
			return "ERR\tThe node is not in a management group";
		}
		List<String> members = new ArrayList<String>();
		for (Properties member : nodes) {
			if (group.equals(member.getProperty("group"))) {
				members.add(String.join(",", member.getProperty("address"), member.getProperty("serialNumber"),
						member.getProperty("hostName"), member.getProperty("managerState"), member.getProperty("cluster")));
			}
		}
		return "OK\t" + String.join(";", members);
	}

	private String install(Properties node, String type, String version, String fileName, int size) {
		if (type.equals("upgrade")) {
			node.setProperty("version", version);
		} else if (type.equals("patch")) {
			node.setProperty("appliedPatches", append(node.getProperty("appliedPatches"), version));
		} else {
			return "ERR\tUnknown package type " + type;
		}
		node.setProperty("installed", append(node.getProperty("installed"), version));
		String done = "installed " + type + " " + version + " from " + fileName + " (" + size + " bytes)";
		System.out.println(node.getProperty("address") + " " + done);
		return "OK\t" + done;
	}

	private static String append(String list, String item) {
		return list == null || list.isEmpty() ? item : list + ";" + item;
	}

	public static void main(String... args) throws Exception {
		List<File> files = new ArrayList<File>();
		for (String arg : args) {
			files.add(new File(arg));
		}
		StandInNodes standIn = new StandInNodes(files);
		for (Properties node : standIn.nodes) {
			System.out.println("Serving node " + node.getProperty("hostName") + " at " + node.getProperty("address"));
		}
		Thread.currentThread().join();
	}
}
