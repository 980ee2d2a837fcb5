/*
 * A console tool that runs one of three upgrade flows, chosen by a typed menu number: the client,
 * a management group reached through a manager address, or a list of available systems read from a
 * file. Each flow builds an UpgradeProcess, stops early when it reports nothing to upgrade, and
 * registers this object with DownloadUpdates for download progress. It then lists upgrades and
 * patches under one running index and maps the chosen index back to a package. The download
 * callbacks share the size and byte-count fields, and main closes the shared scanner before
 * exiting.
 */
package com.hp.lhn.ou;

import com.hp.lhn.download.DownloadAdapter;
import com.hp.lhn.download.DownloadUpdates;
import com.hp.lhn.ou.model.NsmPatch;
import com.hp.lhn.ou.model.SaniqUpgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A development client for executing upgrades. The clients write upgrade information to the console and prompts for an
 * upgrade to apply from the available upgrades.
 */
public class OuDevClient extends DownloadAdapter {
    /**
     * Shared by every prompt through scanLine; main closes it in its finally block, which also
     * closes System.in, so no prompt can run after main finishes.
     */
    private static final Scanner scanner = new Scanner(System.in);

    /**
     * Set by downloadStarted and only read by downloadCompleted.
     */
    private long downloadSizeMBytes;

    /**
     * Reset to zero when a download starts, then overwritten on each progress callback with the
     * running total rather than added to.
     */
    private long totalBytesDownloaded;

    /**
     * Executes the client application upgrade process.
     *
     * @throws Exception Thrown if any error occurs while processing the upgrade.
     */
    private void processClientUpgrade(String managerIp) throws Exception {
        UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup(managerIp, "admin", "admin");
        // When the client needs no upgrade, nothing is registered, so the finally block below is
        // never entered.
        if (!process.canClientBeUpgraded()) {
            System.out.println("The client does not require upgrading");
            return;
        }

        System.out.println("\n**** List of upgrades for the client application ****");

        // Only the client flow registers an UpgradeProcessListener; the two NSM flows listen to
        // downloads only.
        UpgradeProcessListenerImpl listener = new UpgradeProcessListenerImpl();

        try {
            process.addUpgradeProcessListener(listener);

            DownloadUpdates.get();
            DownloadUpdates.addListener(this);

            List<SaniqUpgrade> upgrades = process.getUpgradesForClient();
            // The client is offered upgrades only, so an empty patch list keeps promptForPackage's
            // numbering to upgrade indices.
            List<NsmPatch> emptyPatches = new ArrayList<>();
            int index = promptForPackage(upgrades, emptyPatches);
            // No packages were listed; the finally block still unregisters both listeners.
            if (index == -1) {
                return;
            }
            process.setUpgradeForClient(upgrades.get(index));

            process.doClientUpdate();
        } catch (RuntimeException re) {
            // Only a RuntimeException carrying exactly this message is swallowed; any other
            // RuntimeException, and every checked exception, propagates to main.
            if (!"The application failed to close itself during the client upgrade".equals(re.getMessage())) {
                throw re;
            }
        } finally {
            // Runs on every exit path, including the early return and a swallowed exception, so
            // neither listener stays attached to the process or to DownloadUpdates.
            process.removeUpgradeProcessListener(listener);

            DownloadUpdates.get();
            DownloadUpdates.removeListener(this);
        }
    }

    private void processManagementGroupUpgrade(final String managerIp) throws Exception {
        UpgradeProcess process = UpgradeProcess.getUpgradeProcessForManagementGroup(managerIp, "admin", "admin");
        if (!process.canNsmsBeUpgraded()) {
            System.out.println("Management Group for NSM [" + managerIp + "] does not require upgrading");
            return;
        }

        System.out.println("\n**** List of upgrades and patches for the management group ****");

        try {
            DownloadUpdates.get();
            DownloadUpdates.addListener(this);

            int index = promptForPackage(process.getUpgradesForNsms(), process.getPatchesForNsms());
            if (index == -1) {
                return;
            }

            // Indices below the upgrade count select an upgrade and the rest select a patch. With
            // 2 upgrades and 3 patches, index 1 picks upgrade 1 and index 3 picks patch 3 - 2 = 1.
            int numUpgrades = process.getUpgradesForNsms().size();
            if (index < numUpgrades) {
                // This only assigns the package to the NSMs; this flow never starts an install
                // itself.
                process.setUpgradeForNsms(process.getUpgradesForNsms().get(index));
            } else {
                process.setPatchForNsms(process.getPatchesForNsms().get(index - numUpgrades));
            }

            System.out.println("Completed setting the upgrades and patches for Management Group [" + managerIp + "]");
        } finally {
            DownloadUpdates.get();
            DownloadUpdates.removeListener(this);
        }
    }

    /**
     * Prompts then sets the available upgrade.
     *
     * @param ipAddresses the list of ip addresses of the available systems to upgrade
     *
     * @throws Exception Thrown if any error occurs while processing the upgrade.
     */
    private void processAvailableSystemsUpgrade(final List<String> ipAddresses) throws Exception {
        UpgradeProcess process = UpgradeProcess.getUpgradeProcessForAvailableSystems(ipAddresses);
        if (!process.canNsmsBeUpgraded()) {
            StringBuilder sb = new StringBuilder();
            for (String ipAddress : ipAddresses) {
                // Each address is followed by ", ", so the list "a", "b" builds "a, b, " before
                // the last two characters are dropped.
                sb.append(ipAddress).append(", ");
            }
            // drop the trailing ", " separator
            String ipAddressList = sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "";
            System.out.println("Available systems [" + ipAddressList + "] do not require upgrading");
            return;
        }

        System.out.println("\n**** List of upgrades and patches for the available systems ****");

        try {
            DownloadUpdates.get();
            DownloadUpdates.addListener(this);

            int index = promptForPackage(process.getUpgradesForNsms(), process.getPatchesForNsms());
            if (index == -1) {
                return;
            }

            // The same index split as in the management group flow: upgrades first, then patches
            // offset by the upgrade count.
            int numUpgrades = process.getUpgradesForNsms().size();
            if (index < numUpgrades) {
                process.setUpgradeForNsms(process.getUpgradesForNsms().get(index));
            } else {
                process.setPatchForNsms(process.getPatchesForNsms().get(index - numUpgrades));
            }

            System.out.println("Completed setting the upgrades and patches for the available systems");
        } finally {
            DownloadUpdates.get();
            DownloadUpdates.removeListener(this);
        }
    }

    /**
     * Displays a list of available upgrades and patches and prompts for the selected one. Returns the index of the
     * selected package, or -1 if there are no packages.
     *
     * @param upgrades the list of upgrades.
     * @param patches the list of patches, numbered after the upgrades.
     *
     * @return the index of the selected package, or -1 if there are no packages.
     */
    private int promptForPackage(List<SaniqUpgrade> upgrades, List<NsmPatch> patches) {
        System.out.println("\n** Available packages **");
        if (upgrades.isEmpty() && patches.isEmpty()) {
            System.out.println("none");
            return -1;
        }

        // One counter numbers both lists, so the patches continue where the upgrades stop and the
        // final value is the total number of packages.
        int index = 0;
        for (SaniqUpgrade upgrade : upgrades) {
            System.out.format(
                    "%d) Upgrade: v%s %s (%s)\n",
                    index++, upgrade.getVersion(), upgrade.getDescription(), upgrade.getPayload().getFileName());
        }

        for (NsmPatch patch : patches) {
             System.out.format(
                    "%d) Patch:   v%s %s (%s)\n",
                    index++, patch.getVersion(), patch.getDescription(), patch.getPayload().getFileName());
        }

        // A non-numeric entry makes parseInt throw a NumberFormatException that is not caught here
        // and ends up in main's catch.
        int input = Integer.parseInt(scanLine("Select package to install: "));
        // Re-prompts until the entry is a shown index. With 5 packages, -1 and 5 are asked again,
        // while 0 through 4 are accepted.
        while (input < 0 || input >= index) {
            input = Integer.parseInt(scanLine("Select package to install: "));
        }
        System.out.println("\nSelected package v" +
                ((input < upgrades.size()) ? upgrades.get(input).getVersion() : patches.get(input - upgrades.size()).getVersion()));

        return input;
    }

    /**
     * Displays the specified prompt text and gets a line of input from the keyboard.
     *
     * @param prompt the prompt text to display before scanning for a line of text.
     *
     * @return the text entered by the user.
     */
    private static String scanLine(String prompt) {
        System.out.print(prompt);
        return scanner.nextLine();
    }

    private static List<String> parseAvailableSystemsIpAddresses(String fileLocation) {
        List<String> ipAddresses = new ArrayList<>();
        // A null location, meaning no second argument, returns an empty list without touching the
        // file system.
        if (fileLocation != null) {

            try {
                Path path = Paths.get(fileLocation);
                // Each line becomes one address as it stands, with no trimming and with blank
                // lines kept.
                ipAddresses = Files.readAllLines(path, StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A read failure is only reported, so the available-systems flow goes on with an
                // empty list.
                System.out.println("Unable to read available systems file " + fileLocation);
            }
        }

        return ipAddresses;
    }

    /**
     * Runs the test client.
     *
     * @param args The manager ip address, followed by the location of a file listing the ip addresses of the
     *             available systems, one per line.
     */
    public static void main(String... args) {
        try {
            if (args.length < 1) {
                throw new Exception("Usage <manager ip address> [<available systems location>]");
            }

            String managerIp = args[0];
            // The second argument is optional; it is read only when menu choice 3 is taken.
            String ipAddressesLocation = args.length > 1 ? args[1] : null;
            OuDevClient client = new OuDevClient();

            // A non-numeric menu entry throws here and is printed by the catch below.
            int input = Integer.parseInt(scanLine("Select upgrade (1=Client 2=Management Group 3=Available Systems): "));
            switch (input) {
                case 1:
                    System.out.println("Processing client upgrade...");
                    client.processClientUpgrade(managerIp);
                    break;
                case 2:
                    System.out.println("Processing Management Group upgrade...");
                    client.processManagementGroupUpgrade(managerIp);
                    break;
                case 3:
                    System.out.println("Processing Available Systems upgrade...");
                    List<String> ipAddresses = parseAvailableSystemsIpAddresses(ipAddressesLocation);
                    client.processAvailableSystemsUpgrade(ipAddresses);
                    break;
                default:
                    System.out.println("Invalid selection");
            }
        } catch (Throwable t) {
            // Every Throwable is caught, so main always falls through to System.exit(0), whether
            // the flow succeeded or failed.
            t.printStackTrace();
        } finally {
            scanner.close();
        }

        // Exits explicitly, ending the JVM even if other threads are still running.
        System.exit(0);
    }

    /**
     * A listener for handling events triggered by an UpgradeProcess.
     */
    private class UpgradeProcessListenerImpl implements UpgradeProcessListener {
        /**
         * Set once clientExitTriggered fires and never cleared afterwards.
         */
        private boolean clientExitTriggeredEvent;

        /**
         * Set once an exception event arrives; the exception itself is only acknowledged by a
         * printed line, not stored.
         */
        private boolean exceptionOccurredEvent;

        @Override
        public void clientExitTriggered() {
            clientExitTriggeredEvent = true;
            System.out.println("UpgradeProcessListener.clientExitTriggered event received");
        }

        @Override
        public void exceptionOccurred(Exception e) {
            exceptionOccurredEvent = true;
            System.out.println("UpgradeProcessListener.exceptionOccurred event received");
        }
    }

    @Override
    public void downloadStarted(long downloadSizeMBytes) {
        System.out.format("DownloadStatusListener.downloadStarted: %d MBs\n", downloadSizeMBytes);
        this.downloadSizeMBytes = downloadSizeMBytes;
        this.totalBytesDownloaded = 0;
    }

    @Override
    public void byteDownloaded(long bytesOfAllFiles, long bytesReadSoFar) {
        System.out.print(".");
        // The first argument is ignored; only the cumulative count read so far is kept, and a dot
        // is printed per callback.
        totalBytesDownloaded = bytesReadSoFar;
    }

    @Override
    public void downloadCompleted() {
        // Prints the last cumulative count stored by byteDownloaded next to the size given at
        // downloadStarted.
        System.out.format("\nDownloadStatusListener.downloadCompleted: %d MBs of %d MBs\n",
                totalBytesDownloaded, downloadSizeMBytes);
    }

    @Override
    public void newStatus(String status) {
        System.out.println("DownloadStatusListener.newStatus: " + status);
    }

    @Override
    public void newException(Exception exception) {
        // Only the message is printed; the stack trace is not.
        System.out.println("DownloadStatusListener.newException: " + exception.getMessage());
    }

    @Override
    public void downloadStopped() {
        System.out.println("DownloadStatusListener.downloadStopped");
    }
}
