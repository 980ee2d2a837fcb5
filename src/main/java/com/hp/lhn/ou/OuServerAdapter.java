package com.hp.lhn.ou;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * An adapter for facilitating communication between the Operation Util UI and the NSM. The Operation Util UI just
 * needs to open a new thread and perform the following:
 * <p>
 * <pre><code>
 *      OuServerAdapter adapter = new OuServerAdapter(ipAddress, port);
 *      adapter.sendObject(upgradesXmLocation);
 *      // start waiting for more information from the OUT server about its status/progress
 *      Object statusInformation;
 *      while(true) {
 *          statusInformation = adapter.receiveObject();
 *
 *          // process the statusInformation
 *          if(stopped) { break; }
 *      }
 * </code></pre>
 *
 */
public class OuServerAdapter {
    private final Socket socket;

    private final ObjectOutputStream objectOutputStream;

    private final BufferedOutputStream bufferedOutputStream;

    private ObjectInputStream objectInputStream;

    /**
     * Opens a socket connection to the Operation Util UI on the specified ip address and port.
     *
     * @param ipAddress The ip address of the Operation Utility UI to notify about progress of the upgrade process.
     * @param port The port of the Operation Utility UI to notify about progress of the upgrade process.
     *
     * @throws IOException Thrown if a socket cannot be opened to the specified ip address and port.
     */
    public OuServerAdapter(String ipAddress, int port) throws IOException {
        if (ipAddress == null) {
            throw new IllegalArgumentException("The ip address cannot be null");
        }
        // Only non-positive ports are checked here; values above 65535 are rejected by the Socket
        // constructor.
        if (port <= 0) {
            throw new IllegalArgumentException("The port must be a valid port number >= 1");
        }

        this.socket = new Socket(ipAddress, port);
        // Constructing an ObjectOutputStream writes the stream header to the socket at once; the
        // BufferedOutputStream wraps the same socket stream.
        this.objectOutputStream = new ObjectOutputStream(socket.getOutputStream());
        this.bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Closes any open connections and sockets.
     *
     * @throws IOException Thrown if an exception occurs closing any of the instances socket or streams.
     */
    public void disconnect() throws IOException {
        if (!socket.isClosed()) {
            // Closing the socket also closes the streams obtained from it.
            socket.close();
        }
    }

    /**
     * Sends an object representing the upgrade status to be processed by the UI.
     *
     * @param object The object to send to the OUT process
     *
     * @throws IOException Thrown if serialization/marshalling of the object or sending the doesn't occur successfully.
     */
    public void sendObject(Serializable object) throws IOException {
        if (object == null) {
            throw new IllegalArgumentException("The object cannot be null");
        }

        // Java serialization shares repeated references: an object sent again without reset() is
        // received as the earlier copy.
        objectOutputStream.writeObject(object);
        objectOutputStream.flush();
    }

    /**
     * Receives an Object from the OUT process. This Object will contain information about how to proceed with the
     * upgrade process. Only strings, numbers, collections and this product's own classes are read.
     *
     * @return an object encapsulating information from the OUT server process.
     *
     * @throws Exception Thrown if an error occurs while waiting and receiving data from the OUT server process.
     */
    public Object receiveObject() throws Exception {
        if (objectInputStream == null) {
            // Created lazily because the ObjectInputStream constructor blocks until the peer's
            // stream header arrives.
            this.objectInputStream = new ObjectInputStream(socket.getInputStream());
            // The filter accepts classes in java.lang and java.util (not their subpackages) and in
            // com.hp.lhn and all its subpackages; "!*" rejects everything else. Arrays are judged
            // by their element type.
            objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.hp.lhn.**;!*"));
        }

        return objectInputStream.readObject();
    }

    /**
     * Runs the test client.
     *
     * @param args The manager ip address, followed by an upgrades.xml location.
     */
    public static void main(String... args) {
        try {
            if (args.length < 2) {
                throw new Exception("Usage <manager ip address> <upgrades.xml location>");
            }

            String managerIp = args[0];
            String manifestLocation = args[1];

            UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup(managerIp, "admin", "admin");

            if (process == null) {
                throw new Exception("Cannot create an upgrade process");
            }

            process.canNsmsBeUpgraded();
            process.start();
            process.join();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Strips the trailing characters that have no numeric value (such as padding) from the specified string.
     */
    public static String stripMinusOneChars(String result) {
        // Null and empty input are returned unchanged.
        if (result == null || result.isEmpty()) {
            return result;
        }

        int lastIndex = result.length() - 1;
        for (; lastIndex >= 0; lastIndex--) {
            char c = result.charAt(lastIndex);
            // Character.getNumericValue returns -1 for characters with no numeric value; letters
            // count as numeric (a is 10), so "9.1a.\0\0" becomes "9.1a".
            if (Character.getNumericValue(c) != -1) {
                break;
            }
        }
        // If no character has a numeric value, lastIndex ends at -1 and the empty string is
        // returned.
        return result.substring(0, lastIndex + 1);
    }

}
