/*
 * Starts a demo server by loading a Spring XML context and registering a shutdown hook, so the
 * context closes when the JVM stops. EchoCommandHandler sends each request back unchanged.
 */
package prod.nebula.framework.mina.example;

import net.sf.json.JSONObject;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import prod.nebula.framework.mina.command.json.CommandResult;
import prod.nebula.framework.mina.command.json.JsonCommandHandler;

/**
 * Example server: Spring loads example-server.xml, whose JsonNioSocketAcceptor bean starts
 * listening; stopping the JVM closes the context, which calls the bean's destroy.
 */
public class ExampleServer {

    /**
     * Answers each request with the received object; a request holding "close":true asks a
     * keep-alive server to close the connection after the reply.
     */
    public static class EchoCommandHandler implements JsonCommandHandler {

        @Override
        public CommandResult handle(JSONObject jsonObject) {
            // optBoolean yields false when "close" is absent, so only an explicit true asks for
            // the connection to be closed.
            return new CommandResult(jsonObject.toString(), jsonObject.optBoolean("close"));
        }
    }

    public static void main(String[] args) {
        new ClassPathXmlApplicationContext("example-server.xml").registerShutdownHook();
    }

}
