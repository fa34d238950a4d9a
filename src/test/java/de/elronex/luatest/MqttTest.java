/*
 * Starts one mosquitto broker for the whole class and runs Lua scripts that use the mqtt functions
 * against it, each test launching the activity first. startBroker has openssl make a one-day CA
 * and a localhost server certificate in target/mqtt, writes a config with a plain and a TLS
 * listener on two free loopback ports, and keeps the process and ports in static fields until
 * stopBroker destroys it. Paho's threads print into the same result pane as the script, so tests
 * check only the order of the script's own lines, with assertLinesInOrder. The reconnect test
 * starts a second broker of its own on a further port.
 */
package de.elronex.luatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import de.elronex.luatest.helper.Util;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs MQTT scripts against Debian's mosquitto, started on free loopback ports with a plain
 * listener (v3.1.1 and v5) and a TLS one whose CA and server certificate openssl makes here.
 */
public class MqttTest extends LuaTestBase {
    /**
     * Absolute, so that the ProcessBuilder working directory and the paths written into
     * mosquitto.conf name the same folder whatever the current directory is.
     */
    private static final File DIR = new File("target/mqtt").getAbsoluteFile();
    /**
     * Set once in startBroker and shared by every test in the class.
     */
    private static Process broker;
    /**
     * Both ports are chosen before the config is written, so the config and the test scripts use
     * the same numbers.
     */
    private static int plainPort;
    private static int tlsPort;

    @BeforeClass
    public static void startBroker() throws Exception {
        // An existing folder from an earlier run is reused; mkdirs then just returns false.
        DIR.mkdirs();
        // -nodes leaves the key unencrypted, so openssl asks for no pass phrase and exec can wait
        // for it to exit.
        exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt",
                "-days", "1", "-subj", "/CN=Test CA");
        // Key and signing request for CN=localhost, which the CA signs below.
        exec("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.csr",
                "-subj", "/CN=localhost");
        Files.write(new File(DIR, "san.ext").toPath(), "subjectAltName=DNS:localhost,IP:127.0.0.1\n".getBytes());
        // -CAcreateserial writes a serial file next to ca.crt, which signing needs when none
        // exists yet.
        exec("openssl", "x509", "-req", "-in", "server.csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-CAcreateserial",
                "-out", "server.crt", "-days", "1", "-extfile", "san.ext");
        // mosquitto started as root reads them as its own user
        new File(DIR, "server.key").setReadable(true, false);
        // A throwaway socket bound to port 0 makes the system pick a port not in use at that
        // moment.
        plainPort = freePort();
        tlsPort = freePort();
        // The cafile, certfile and keyfile lines come after the second listener, so in mosquitto's
        // config they belong to it alone and make it the TLS listener; the first stays plain.
        Files.write(new File(DIR, "mosquitto.conf").toPath(), ("allow_anonymous true\n"
                + "listener " + plainPort + " localhost\n"
                + "listener " + tlsPort + " localhost\n"
                + "cafile " + DIR + "/ca.crt\ncertfile " + DIR + "/server.crt\nkeyfile " + DIR + "/server.key\n").getBytes());
        // Returns once the log mentions the TLS port.
        broker = mosquitto("mosquitto", tlsPort);
    }

    /** Starts mosquitto with DIR/name.conf and waits until it listens on the port. */
    private static Process mosquitto(String name, int port) throws Exception {
        // Each broker logs to its own file in DIR, which the loop below polls.
        File log = new File(DIR, name + ".log");
        // stderr is merged into the log, so whichever stream mosquitto reports its listeners on
        // ends up in the file.
        Process process = new ProcessBuilder("mosquitto", "-c", name + ".conf").directory(DIR)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 10 s; if the port never shows up the process is returned anyway and the
        // test fails later on connect.
        long end = System.currentTimeMillis() + 10000;
        // Re-reads the whole log every 50 ms until it contains "port " followed by the number.
        while (System.currentTimeMillis() < end && !new String(Files.readAllBytes(log.toPath())).contains("port " + port)) {
            Thread.sleep(50);
        }
        return process;
    }

    @AfterClass
    public static void stopBroker() {
        // Only the class broker is stopped here; the reconnect test destroys its own broker
        // itself.
        broker.destroy();
    }

    private static int freePort() throws IOException {
        // try-with-resources closes the socket before returning, so mosquitto can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void exec(String... command) throws Exception {
        // Runs in DIR so openssl's relative file names land there; exec.log is overwritten by each
        // call.
        Process p = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true)
                .redirectOutput(new File(DIR, "exec.log")).start();
        // Any non-zero exit fails the class setup.
        assertEquals(0, p.waitFor());
    }

    /**
     * The script's own lines keep their order, but Paho's threads log theirs (delivery, connection)
     * whenever they get there, so other lines may stand between these.
     */
    private static void assertLinesInOrder(String out, String... lines) {
        // The leading newline lets the first line of out match the same "\n" + line + "\n" pattern
        // as the rest, so each expected text must be a whole line ending in a newline.
        String text = "\n" + out;
        int from = 0;
        for (String line : lines) {
            int at = text.indexOf("\n" + line + "\n", from);
            // The whole output is the failure message, so a failing run shows what was printed.
            assertTrue(out, at >= 0);
            // from moves past the found text but stays on its trailing newline, which the next
            // search needs as its leading one. Example: out "a\nb\n" gives text "\na\nb\n"; "a" is
            // found at 0, from becomes 2, and "\nb\n" is found at 2.
            from = at + line.length() + 1;
        }
    }

    /**
     * print joins its arguments with tabs, which the "got\t..." expectations rely on.
     */
    private static final String ON_MESSAGE = "function onMqttMessage(topic, msg) print('got', topic, msg) end\n";

    @Test
    public void v3PublishAndReceiveThenDisconnectAtEnd() throws Exception {
        // An outside subscriber: -C 1 makes it exit after one message and -v prints the topic
        // before the payload, proving the publish reached the broker.
        Process sub = new ProcessBuilder("mosquitto_sub", "-p", "" + plainPort, "-h", "localhost", "-t", "t/x", "-v", "-C", "1")
                .redirectErrorStream(true).start();
        // Gives mosquitto_sub time to subscribe before the script publishes; an earlier message
        // would not reach it.
        Thread.sleep(500);
        launch();
        // The script never calls mqttDisconnect, so the "mqtt is disconnected" line shows the
        // connection being closed when the script ends.
        String out = run(ON_MESSAGE
                + "mqttConnect('tcp://localhost:" + plainPort + "', 'lua-v3', '', '', true, false, '')\n"
                + "mqttSubscribe('t/x', 0)\n"
                + "mqttPublish('t/x', 'hello', 0, false)\n"
                + "print('handled', mqttWait(3000))");
        assertLinesInOrder(out, "got\tt/x\thello", "handled\t1", "mqtt is disconnected");
        assertTrue(sub.waitFor(5, TimeUnit.SECONDS));
        // Topic and payload separated by one space, as -v prints them.
        assertEquals("t/x hello", new String(sub.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void v3OverTlsTrustsCaFromStorageFolder() throws Exception {
        launch();
        // Copied after launch because the storage path comes from the activity; the script names
        // the CA by file name only.
        Files.copy(new File(DIR, "ca.crt").toPath(), new File(Util.getScriptStoragePath(activity), "ca.crt").toPath());
        String out = run(ON_MESSAGE
                + "mqttConnect('ssl://localhost:" + tlsPort + "', 'lua-tls', '', '', true, true, 'ca.crt')\n"
                + "mqttSubscribe('t/s', 1)\n"
                + "mqttPublish('t/s', 'secret', 1, false)\n"
                + "print('handled', mqttWait(3000))");
        assertLinesInOrder(out, "got\tt/s\tsecret", "handled\t1");

        // A second run on the same activity, where the missing CA file must make mqttConnect fail
        // before connecting.
        out = run("mqttConnect('ssl://localhost:" + tlsPort + "', 'lua-tls2', '', '', true, true, 'missing.crt')");
        String expected = "CA file not found: " + Util.getScriptStoragePath(activity) + "missing.crt";
        assertTrue(out, out.startsWith(expected));
        // Errors are shown in red: the first colour span over the message must be Color.RED.
        ForegroundColorSpan[] spans = activity.etResult.getText().getSpans(0, expected.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());
    }

    @Test
    public void v5PublishWithPropertiesReachesOnMqttMessage5() {
        launch();
        // props reaches onMqttMessage5 as a JSON string, so cjson decodes it; the last printed
        // value is true only when user property k came through.
        String out = run("local cjson = require 'cjson'\n"
                + "function onMqttMessage5(topic, msg, props)\n"
                + "  local p = cjson.decode(props)\n"
                + "  print('got5', topic, msg, p.contentType, p.responseTopic, p.userProperties.k ~= nil)\n"
                + "end\n"
                + "mqtt5Connect('tcp://localhost:" + plainPort + "')\n"
                + "mqttSubscribe('t/5', 1)\n"
                + "mqtt5Publish('t/5', 'hi5', 1, false, '{\"contentType\":\"text/plain\",\"responseTopic\":\"t/r\",\"userProperties\":{\"k\":\"v\"}}')\n"
                + "print('handled', mqttWait(3000))");
        assertLinesInOrder(out, "got5\tt/5\thi5\ttext/plain\tt/r\ttrue", "handled\t1", "mqtt is disconnected");
    }

    @Test
    public void v5ConnectsAgainWhenBrokerComesUpAfterFailedConnect() throws Exception {
        // No broker listens on this port yet, so the first mqtt5Connect fails.
        int port = freePort();
        // late.conf lies in DIR, where mosquitto("late", port) looks for it later.
        Files.write(new File(DIR, "late.conf").toPath(), ("allow_anonymous true\nlistener " + port + " localhost\n").getBytes());
        launch();
        // Remembered so the wait below ends only when input() opens a new dialog.
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        // input() blocks the script while the test starts the broker, so the subscribes and the
        // publish run only after it is up.
        start("function onMqttMessage5(topic, msg) print('got5', topic, msg) end\n"
                + "mqtt5Connect('tcp://localhost:" + port + "')\n"
                + "input('broker up?')\n"
                + "mqttSubscribe('t/late', 1)\n"
                + "mqttSubscribe('t/late', 1)\n"
                + "mqtt5Publish('t/late', 'back', 1, false)\n"
                + "print('handled', mqttWait(3000))");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The failed connect has already printed its "mqtt connect: " error before input() showed
        // its dialog.
        assertTrue(result(), result().startsWith("mqtt connect: "));
        Process late = mosquitto("late", port);
        try {
            // Answering the dialog resumes the script, whose next mqtt calls must connect to the
            // broker now listening.
            press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> !running());
            assertLinesInOrder(result(), "got5\tt/late\tback", "handled\t1");
        } finally {
            // Destroyed in finally so a failing assertion does not leave this broker running for
            // later tests.
            late.destroy();
        }
    }

    @Test
    public void v3TriesAgainAfterConnectThrowsAtOnce() {
        launch();
        // a TLS socket factory on a tcp:// address makes Paho's connect throw before any listener runs
        String out = run("mqttConnect('tcp://localhost:" + plainPort + "', 'lua-mismatch', '', '', true, true, '')\n"
                + "mqttPublish('t/m', 'x', 0, false)");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals the
        // number of "mqtt connect: " occurrences even when the text ends with one.
        assertEquals(out, 2, out.split("mqtt connect: ", -1).length - 1);
    }

    @Test
    public void unsubscribedTopicsNoLongerArrive() {
        launch();
        // Both messages are published after t/u is unsubscribed, so only "two" arrives and the
        // first wait returns 1; after mqttUnsubscribeAll "three" is not delivered and the second
        // wait returns 0.
        String out = run(ON_MESSAGE
                + "mqttConnect('tcp://localhost:" + plainPort + "', 'lua-unsub', '', '', true, false, '')\n"
                + "mqttSubscribe('t/u', 0) mqttSubscribe('t/w', 0)\n"
                + "mqttUnsubscribe('t/u')\n"
                + "mqttPublish('t/u', 'one', 0, false) mqttPublish('t/w', 'two', 0, false)\n"
                + "print('first', mqttWait(2000))\n"
                + "mqttUnsubscribeAll()\n"
                + "mqttPublish('t/w', 'three', 0, false)\n"
                + "print('second', mqttWait(1000))\n"
                + "mqttDisconnect() print('end')");
        assertLinesInOrder(out, "got\tt/w\ttwo", "first\t1", "second\t0", "mqtt is disconnected", "end");
        // Checked over the whole output, so neither payload may appear even in Paho's log lines.
        assertTrue(out, !out.contains("one") && !out.contains("three"));
    }
}
