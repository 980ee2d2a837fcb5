/*
 * Runs a peer on a loopback ServerSocket and checks three things about OuServerAdapter: it writes
 * an object with Java serialization, it reads the peer's reply, and it refuses a java.io.File
 * arriving in the stream with an InvalidClassException.
 */
package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class OuServerAdapterTest {
	@Test
	public void sendsAnObjectAndReadsThePeersAnswer() throws Exception {
		// Port 0 lets the system pick a free port, which the adapter reads back below; a backlog
		// of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					Object received = new ObjectInputStream(socket.getInputStream()).readObject();
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					// The peer's first answer is built from what it read, which proves the request
					// arrived. The File that follows must be refused by the adapter's class
					// filter.
					out.writeObject("received " + received);
					out.writeObject(new File("upgrades.xml"));
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peer.start();

			OuServerAdapter adapter = new OuServerAdapter(server.getInetAddress().getHostAddress(), server.getLocalPort());
			adapter.sendObject("upgrades.xml");
			assertEquals("received upgrades.xml", adapter.receiveObject());
			// only strings, numbers, collections and the product's own classes are read
			try {
				adapter.receiveObject();
				fail("an object of another class was read");
			} catch (InvalidClassException e) {
			}
			adapter.disconnect();
		}
	}
}
