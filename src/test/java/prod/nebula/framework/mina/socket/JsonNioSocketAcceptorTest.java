/*
 * Drives JsonNioSocketAcceptor end to end over real TCP and UDP sockets, on a fresh free port for
 * each test. An echo handler means every reply should equal the request plus "XXEE". Helpers start
 * the acceptor, open client sockets with a read timeout, and frame messages by appending the
 * delimiter or scanning for it. Most tests keep their acceptor in a field so that @After destroys
 * it even when an assertion fails.
 */
package prod.nebula.framework.mina.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import prod.nebula.framework.mina.command.json.CommandResult;
import prod.nebula.framework.mina.command.json.JsonCommandHandler;

public class JsonNioSocketAcceptorTest {

    /** Answers with the received object; "close":true asks to close the connection. */
    static final JsonCommandHandler ECHO = json -> new CommandResult(json.toString(), json.optBoolean("close"));

    private JsonNioSocketAcceptor acceptor;

    /**
     * Asks the OS for an unused port by binding port 0, and closes that probe socket before
     * returning the number, so the acceptor can bind the port next.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static JsonNioSocketAcceptor acceptor(int port, JsonCommandHandler handler) {
        JsonNioSocketAcceptor acceptor = new JsonNioSocketAcceptor();
        acceptor.setPort(port);
        acceptor.setJsonCommandHandler(handler);
        return acceptor;
    }

    /**
     * All configuration is applied before afterPropertiesSet, which is the call these tests use to
     * start the acceptor; destroy is its counterpart.
     */
    static JsonNioSocketAcceptor start(int port, JsonCommandHandler handler, boolean keepAlive) throws Exception {
        JsonNioSocketAcceptor acceptor = acceptor(port, handler);
        acceptor.setKeepAlive(keepAlive);
        acceptor.afterPropertiesSet();
        return acceptor;
    }

    @After
    public void stop() throws Exception {
        if (acceptor != null) {
            acceptor.destroy();
        }
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket("localhost", port);
        // The 5-second read timeout makes a missing reply fail the test with
        // SocketTimeoutException instead of blocking forever.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Reads up to and including the next "XXEE", or to the end of the stream. */
    private static String read(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // The delimiter is checked before each read, so the loop stops right after "XXEE" and does
        // not block waiting for later bytes. Reading one byte at a time leaves the next reply
        // untouched in the stream.
        while (!out.toString(charset).endsWith("XXEE") && (b = in.read()) != -1) {
            out.write(b);
        }
        // If the stream ends before any delimiter, this returns whatever was read, for example ""
        // when the server closes without answering.
        return out.toString(charset);
    }

    private static void write(Socket socket, String message, String charset) throws IOException {
        socket.getOutputStream().write((message + "XXEE").getBytes(charset));
    }

    @Test
    public void tcpRepliesOnceThenClosesTheConnection() throws Exception {
        int port = freePort();
        acceptor = start(port, ECHO, false);
        try (Socket socket = connect(port)) {
            write(socket, "{\"a\":1}", "utf-8");
            assertEquals("{\"a\":1}XXEE", read(socket.getInputStream(), "utf-8"));
            // A one-reply server closes the connection after its single reply, so the next read
            // sees end of stream (-1).
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void keepAliveAnswersOnOneConnectionUntilAResultAsksToClose() throws Exception {
        int port = freePort();
        acceptor = start(port, ECHO, true);
        try (Socket socket = connect(port)) {
            InputStream in = socket.getInputStream();
            write(socket, "{\"n\":1}", "utf-8");
            assertEquals("{\"n\":1}XXEE", read(in, "utf-8"));
            write(socket, "{\"n\":2}", "utf-8");
            assertEquals("{\"n\":2}XXEE", read(in, "utf-8"));
            // ECHO turns "close":true into a result that asks for closing, so the server answers
            // this request and then ends the connection.
            write(socket, "{\"close\":true}", "utf-8");
            assertEquals("{\"close\":true}XXEE", read(in, "utf-8"));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void udpAnswersADatagramWithADatagram() throws Exception {
        int port = freePort();
        acceptor = acceptor(port, ECHO);
        acceptor.setUdp(true);
        acceptor.afterPropertiesSet();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] request = "{\"u\":1}XXEE".getBytes("utf-8");
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("localhost"), port));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            assertEquals("{\"u\":1}XXEE", new String(reply.getData(), 0, reply.getLength(), "utf-8"));
        }
    }

    @Test
    public void gbkCharsetKeepsChineseTextIntact() throws Exception {
        int port = freePort();
        acceptor = acceptor(port, ECHO);
        acceptor.setCharset("GBK");
        acceptor.afterPropertiesSet();
        try (Socket socket = connect(port)) {
            // The client encodes and decodes with GBK, and the acceptor is set to GBK, so the
            // Chinese key and value survive the round trip.
            write(socket, "{\"名字\":\"中文测试\"}", "GBK");
            assertEquals("{\"名字\":\"中文测试\"}XXEE", read(socket.getInputStream(), "GBK"));
        }
    }

    @Test
    public void startWithoutHandlerFailsAndBindsNothing() throws Exception {
        int port = freePort();
        try {
            acceptor(port, null).afterPropertiesSet();
            fail("started without a handler");
        } catch (IllegalArgumentException expected) {
            // Binding the same port succeeds only if the failed start left nothing listening on
            // it; otherwise this throws and the test fails.
            new ServerSocket(port).close();
        }
    }

    @Test
    public void destroyFreesThePortAndEndsTheServiceThreads() throws Exception {
        // Takes a snapshot of the live threads before starting. Any thread that appears later is
        // treated as started by the acceptor and must end within 5 seconds of destroy.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        int port = freePort();
        JsonNioSocketAcceptor server = start(port, ECHO, false);
        try (Socket socket = connect(port)) {
            write(socket, "{}", "utf-8");
            read(socket.getInputStream(), "utf-8");
        }
        server.destroy();
        // Rebinding the port shows that destroy released it.
        new ServerSocket(port).close();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(threads);
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void malformedJsonClosesAOneReplyConnection() throws Exception {
        int port = freePort();
        acceptor = start(port, ECHO, false);
        try (Socket socket = connect(port)) {
            write(socket, "{not json", "utf-8");
            // An empty result means the server closed the connection without sending any reply for
            // the bad input.
            assertEquals("", read(socket.getInputStream(), "utf-8"));
        }
    }

    @Test
    public void malformedJsonLeavesAKeepAliveConnectionAnswering() throws Exception {
        int port = freePort();
        acceptor = start(port, ECHO, true);
        try (Socket socket = connect(port)) {
            write(socket, "{not json", "utf-8");
            // The valid message follows the bad one on the same connection, so its echo shows that
            // the connection survived the parse failure.
            write(socket, "{\"ok\":true}", "utf-8");
            assertEquals("{\"ok\":true}XXEE", read(socket.getInputStream(), "utf-8"));
        }
    }

    @Test
    public void longMessageReadInSeveralChunksArrivesIntact() throws Exception {
        int port = freePort();
        acceptor = start(port, ECHO, true);
        StringBuilder text = new StringBuilder();
        // Appends "0,1,2,..." until the text reaches at least 8000 characters, which makes the
        // message large but keeps it under the 8192 limit tested below.
        while (text.length() < 8000) {
            text.append(text.length()).append(',');
        }
        String message = "{\"long\":\"" + text + "\"}";
        try (Socket socket = connect(port)) {
            // All 50 requests are written before any reply is read, so the server has to split one
            // continuous stream at each delimiter and answer in request order.
            for (int i = 0; i < 50; i++) {
                write(socket, message, "utf-8");
            }
            for (int i = 0; i < 50; i++) {
                assertEquals(message + "XXEE", read(socket.getInputStream(), "utf-8"));
            }
        }
    }

    @Test
    public void messageLongerThan8192IsNotHandedToTheHandler() throws Exception {
        int port = freePort();
        AtomicInteger calls = new AtomicInteger();
        acceptor = start(port, json -> {
            calls.incrementAndGet();
            return ECHO.handle(json);
        }, true);
        StringBuilder text = new StringBuilder();
        // Appends ten characters at a time up to at least 8200, so with its JSON wrapper the
        // message exceeds 8192.
        while (text.length() < 8200) {
            text.append("0123456789");
        }
        try (Socket socket = connect(port)) {
            write(socket, "{\"long\":\"" + text + "\"}", "utf-8");
            write(socket, "{\"short\":1}", "utf-8");
            assertEquals("{\"short\":1}XXEE", read(socket.getInputStream(), "utf-8"));
            // Only the short message reached the handler: the oversized one got no reply, and the
            // connection kept working afterwards.
            assertEquals(1, calls.get());
        }
    }
}
