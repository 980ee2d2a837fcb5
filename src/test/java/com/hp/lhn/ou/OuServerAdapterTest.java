package com.hp.lhn.ou;

import static org.junit.Assert.assertEquals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class OuServerAdapterTest {
	@Test
	public void sendsAnObjectAndReadsThePeersAnswer() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					Object received = new ObjectInputStream(socket.getInputStream()).readObject();
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject("received " + received);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peer.start();

			OuServerAdapter adapter = new OuServerAdapter(server.getInetAddress().getHostAddress(), server.getLocalPort());
			adapter.sendObject("upgrades.xml");
			assertEquals("received upgrades.xml", adapter.receiveObject());
			adapter.disconnect();
		}
	}
}
