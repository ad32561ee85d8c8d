/*
 * Two tests: one finds a LAN shared resource through AALSharedResHelper and uses its raw printer
 * and scanner, reading print jobs back as files under the stubs.dir system property; the other
 * runs a TCPServer accept loop and three TCPClients on daemon threads over loopback and checks
 * which clients hear plain, excluding and targeted broadcasts. StandIn.await polls both through
 * their asynchronous network work.
 */
package com.bravimex.apps.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** LAN shared resources against the LAN stand-in, and the TCP server with its clients. */
@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest {

    @Test
    public void lanResourceIsFoundPrintsRawAndScans() throws Exception {
        AALSharedResHelper helper = new AALSharedResHelper();
        // The wait needs the first share to report a raw printer, not only that a share was found.
        StandIn.await(() -> !helper.getFoundShares().isEmpty() && helper.getFoundShares().get(0).getHasRawPrinter());
        AALSharedResHelper.LauncherSharedResource share = helper.getFoundShares().get(0);
        // The host address pairs the device's LAN address from LANPortScanner with port 2734.
        assertEquals("http://" + LANPortScanner.getLocalIpAddress() + ":2734", share.getHostAddress());
        assertTrue(share.getHostName().startsWith("Stand-in resources"));
        assertEquals("Stand-in Raw Printer", share.getRawPrinterName());
        assertEquals(1, share.getScanners().size());

        File out = new File(System.getProperty("stubs.dir"));
        helper.printRaw(share.getHostAddress(), "^XA^FDBalloon Tunes^XZ");
        // Jobs land in files named print-*; the file is awaited first, then a non-zero length,
        // because the file can be listed before its bytes arrive.
        StandIn.await(() -> out.list((dir, name) -> name.startsWith("print-")).length > 0);
        File job = out.listFiles((dir, name) -> name.startsWith("print-"))[0];
        StandIn.await(() -> job.length() > 0);
        assertEquals("^XA^FDBalloon Tunes^XZ", new String(Files.readAllBytes(job.toPath()), StandardCharsets.UTF_8));

        AtomicReference<String> scan = new AtomicReference<>();
        // The callback receives the path of the scanned file.
        helper.scanDocument(share.getScanners().get(0), null, scan::set);
        StandIn.await(() -> scan.get() != null);
        assertTrue(new File(scan.get()).isFile());
        // With no scanner there is nothing to scan: the callback hears null at once.
        scan.set("none");
        // Asserted straight after the call with no wait, so the null comes back synchronously.
        helper.scanDocument(null, "feeder", scan::set);
        assertNull(scan.get());
        // A share whose server has gone away: the failed scan reports no file.
        share.setHostAddress("http://127.0.0.1:9");
        scan.set("none");
        helper.scanDocument(share.getScanners().get(0), null, scan::set);
        StandIn.await(() -> !"none".equals(scan.get()));
        assertNull(scan.get());
    }

    /** A client on its own thread that keeps what it hears. */
    private static List<String> run(TCPClient client) {
        // A thread-safe list because the client thread adds while the test thread reads; the
        // daemon thread cannot keep the JVM alive if run never returns.
        List<String> heard = new CopyOnWriteArrayList<>();
        client.setMessageRecievedListener((server, message, guid) -> heard.add(message));
        Thread thread = new Thread(client::run);
        thread.setDaemon(true);
        thread.start();
        return heard;
    }

    @Test
    public void tcpServerPassesMessagesAndBroadcasts() {
        TCPServer server = new TCPServer(47734);
        Map<String, String> senders = new ConcurrentHashMap<>();
        List<String> serverHeard = new CopyOnWriteArrayList<>();
        // Mapping message text to sender guid lets the test name each client by the hello it sent.
        server.setMessageRecievedListener((message, guid) -> {
            serverHeard.add(message);
            senders.put(message, guid);
        });
        Thread accept = new Thread(server::run);
        accept.setDaemon(true);
        accept.start();
        List<TCPClient> clients = new ArrayList<>();
        List<List<String>> heard = new ArrayList<>();
        for (String name : asList("a", "b", "c")) {
            TCPClient client = new TCPClient("127.0.0.1", 47734);
            clients.add(client);
            heard.add(run(client));
            // Sends are dropped until the client runs, so say hello every half second until the server hears it.
            int[] tries = {0};
            StandIn.await(() -> {
                if (tries[0]++ % 25 == 0) client.sendMessage("hello " + name);
                return senders.containsKey("hello " + name);
            });
        }
        // The second argument is a sender guid left out of delivery and the third, when set, the
        // only receiver: "not a" reaches b and c, "only b" reaches b alone.
        server.broadcastMessage("to all", "server", null);
        server.broadcastMessage("not a", senders.get("hello a"), null);
        server.broadcastMessage("only b", "server", senders.get("hello b"));
        // With auto broadcast on, c's message is passed to the other clients but not back to c, so
        // c's list lacks "from c".
        server.setAutoBroadcast(true);
        clients.get(2).sendMessage("from c");
        StandIn.await(() -> heard.get(1).contains("from c"));
        server.broadcastMessage("end", "server", null);
        StandIn.await(() -> heard.stream().allMatch(messages -> messages.contains("end")));
        assertEquals(asList("to all", "from c", "end"), heard.get(0));
        assertEquals(asList("to all", "not a", "only b", "from c", "end"), heard.get(1));
        assertEquals(asList("to all", "not a", "end"), heard.get(2));
        // Apart from the hellos, the listener heard "not a", broadcast under a's guid, and "from
        // c"; the two sent as "server" are absent, and "from c" carries the same guid as c's
        // hello.
        serverHeard.removeIf(message -> message.startsWith("hello"));
        assertEquals(asList("not a", "from c"), serverHeard);
        assertEquals(senders.get("hello c"), senders.get("from c"));
        // Stopping the server ends its accept loop and closes each client, whose peers then see the end of the stream.
        server.disconnect();
        StandIn.await(() -> !accept.isAlive() && clients.stream().noneMatch(TCPClient::getServerRunning));
    }
}
