/*
 * Serves one request per connection: each received message is parsed as a JSON object, handed to
 * the registered command handler, and the result's string is written back, after which messageSent
 * closes the session. A session idle in both directions is also closed, and a caught exception is
 * logged before the session is closed. A null result writes nothing, so that session stays open
 * until it goes idle or fails.
 */
package prod.nebula.framework.mina.handler;

import net.sf.json.JSONObject;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import prod.nebula.framework.mina.command.json.CommandResult;
import prod.nebula.framework.mina.command.json.JsonCommandHandler;

/**
 * 提供一体化的MINA底层处理，将传入的json字符串交给注册的命令处理，回复发送后关闭连接
 */
public class JsonIoHandlerAdapter extends IoHandlerAdapter {

    final public Logger logger = LoggerFactory.getLogger(JsonIoHandlerAdapter.class);

    private JsonCommandHandler commandHandler;

    /**
     * @param commandHandler
     *            json命令处理
     */
    public JsonIoHandlerAdapter(JsonCommandHandler commandHandler) {
        super();
        this.commandHandler = commandHandler;
    }

    /**
     * 发现异常调用
     * 
     * @param session
     * @param cause
     * @throws Exception
     * @see org.apache.mina.core.service.IoHandlerAdapter#exceptionCaught(org.apache.mina.core.session.IoSession,
     *      java.lang.Throwable)
     */
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        try {
            if (session != null)
                logger.error("Connection Break," + cause, cause);
            else
                logger.error("iosession error," + cause, cause);
        } catch (Exception e) {
            logger.error("mina error", e);
        } finally {
            // close(false) does not close at once, so writes already queued on the session are
            // flushed before it ends.
            session.close(false);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.mina.core.service.IoHandlerAdapter#messageReceived(org.apache
     * .mina.core.session.IoSession, java.lang.Object)
     */
    @Override
    public void messageReceived(IoSession ioSession, Object msg) throws Exception {
        if (msg != null) {
            logger.debug("received message from client is:" + msg);
            //处理请求
            CommandResult res = commandHandler.handle(JSONObject.fromObject(msg.toString()));
            if (res != null) {
                // The reply goes out as a plain String; the codec filter on the session's chain
                // turns it into bytes.
                ioSession.write(res.getRetStr());//直接返回字符串
            }
        } else {
            logger.error("received message from client is null.");
        }
    }

    /**
     * 链接打开
     * 
     * @param session
     * @throws Exception
     * @see org.apache.mina.core.service.IoHandlerAdapter#sessionOpened(org.apache.mina.core.session.IoSession)
     */
    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.debug("client request address is Opened [" + session.getRemoteAddress() + "].");
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Only BOTH_IDLE closes; reader-only or writer-only idleness is ignored.
        if (status == IdleStatus.BOTH_IDLE) {		
            logger.info("session both Idle ,close session");   
            session.close(false);
        }
    }

    /**
     * 链接关闭
     * 
     * @param session
     * @see org.apache.mina.core.service.IoHandlerAdapter#sessionClosed(org.apache.mina.core.session.IoSession)
     */
    @Override
    public void sessionClosed(IoSession session) {
        logger.info("client close");
        // close(true) asks for an immediate close without flushing pending writes.
        session.close(true);
    }

    /**
     * 信息发送调用
     * 
     * @param session
     * @param message
     * @see org.apache.mina.core.service.IoHandlerAdapter#messageSent(org.apache.mina.core.session.IoSession,
     *      java.lang.Object)
     */
    @Override
    public void messageSent(IoSession session, Object message) {
        logger.debug("message reply is:" + message);
        // Any completed write ends the connection, which makes this handler serve one reply per
        // connection.
        session.close(false);
    }

}
