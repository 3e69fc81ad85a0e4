/*
 * Command-line client: joins its arguments with spaces into one JSON string, sends it with the
 * host, port and charset taken from system properties, and prints the parsed reply.
 */
package prod.nebula.framework.mina.example;

import prod.nebula.framework.mina.socket.JsonNioSocketConnector;

/**
 * Example client: sends the JSON given as its argument to the host and port from the system
 * properties "host" and "port" (defaults localhost and 12122) and prints the reply.
 */
public class ExampleClient {

    public static void main(String[] args) throws Exception {
        JsonNioSocketConnector connector = new JsonNioSocketConnector();
        connector.setHost(System.getProperty("host", "localhost"));
        // Integer.getInteger falls back to 12122 when the property is missing or is not a number.
        connector.setPort(Integer.getInteger("port", 12122));
        connector.setCharset(System.getProperty("charset", "utf-8"));
        System.out.println(connector.send(String.join(" ", args)));
    }

}
