/*
 * Checks JsonNioSocketConnector against a real acceptor, started with the helpers and echo handler
 * from JsonNioSocketAcceptorTest. It verifies that replies parse from both one-reply and
 * keep-alive servers, and that failures surface as IOException.
 */
package prod.nebula.framework.mina.socket;

import static org.junit.Assert.assertEquals;
import static prod.nebula.framework.mina.socket.JsonNioSocketAcceptorTest.ECHO;
import static prod.nebula.framework.mina.socket.JsonNioSocketAcceptorTest.freePort;
import static prod.nebula.framework.mina.socket.JsonNioSocketAcceptorTest.start;

import java.io.IOException;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Test;

public class JsonNioSocketConnectorTest {

    private JsonNioSocketAcceptor acceptor;

    @After
    public void stop() throws Exception {
        if (acceptor != null) {
            acceptor.destroy();
        }
    }

    private static JsonNioSocketConnector connector(int port) {
        JsonNioSocketConnector connector = new JsonNioSocketConnector();
        connector.setPort(port);
        // A 1-second timeout keeps the failure cases short.
        connector.setTimeout(1000);
        return connector;
    }

    @Test
    public void sendReturnsTheReplyFromAOneReplyAndAKeepAliveServer() throws Exception {
        // Each round starts on its own fresh port and destroys its acceptor before the next round
        // begins.
        for (boolean keepAlive : new boolean[] { false, true }) {
            int port = freePort();
            acceptor = start(port, ECHO, keepAlive);
            // The Chinese text checks that multi-byte characters survive the round trip through
            // the connector's utf-8 default.
            JSONObject reply = connector(port).send("{\"name\":\"中文\",\"n\":2}");
            assertEquals("中文", reply.getString("name"));
            assertEquals(2, reply.getInt("n"));
            acceptor.destroy();
        }
    }

    @Test(expected = IOException.class)
    public void sendWithNothingListeningThrows() throws Exception {
        // freePort has just released this port, so nothing is listening there; the connection is
        // refused and send throws.
        connector(freePort()).send("{}");
    }

    @Test(expected = IOException.class)
    public void sendThrowsInsteadOfHangingWhenTheHandlerReturnsNull() throws Exception {
        int port = freePort();
        // A handler that returns null produces no reply, so the connector must throw, either at
        // end of stream or when its read timeout expires.
        acceptor = start(port, json -> null, false);
        connector(port).send("{}");
    }
}
