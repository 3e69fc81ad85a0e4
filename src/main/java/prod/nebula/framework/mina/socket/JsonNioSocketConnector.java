/*
 * Sends one JSON request per TCP connection and returns the parsed reply. send connects using the
 * host, port and timeout fields, writes the text followed by the delimiter, and collects reply
 * bytes until the decoded text contains the delimiter. It then parses everything before the
 * delimiter. The socket is closed on every path. The fields are set through setters before send is
 * called, and nothing else carries over between calls.
 */
package prod.nebula.framework.mina.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonNioSocketAcceptor的客户端：每次发送打开一个TCP连接，发送以"XXEE"结尾的json字符串，
 * 读取到"XXEE"为止的回复后关闭连接
 */
public class JsonNioSocketConnector implements JsonSocketService {

    private static final Logger logger = LoggerFactory.getLogger(JsonNioSocketConnector.class);

    /**
     * 消息分隔符，与JsonNioSocketAcceptor一致
     */
    private static final String DELIMITER = "XXEE";

    private String host = "localhost";

    private int port = 12122;

    private String charset = "utf-8";

    /**
     * 连接和等待回复的超时（毫秒）
     */
    private int timeout = 10000;

    /**
     * 发送json字符串，返回回复的json对象；连接被拒绝、未回复即关闭或超时均抛出IOException
     * 
     * @see prod.nebula.framework.mina.socket.JsonSocketService#send(java.lang.String)
     */
    @Override
    public JSONObject send(String sendJsonStr) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);
            // The same timeout bounds each blocking read, so a server that stays silent makes read
            // throw SocketTimeoutException, which is an IOException, instead of hanging.
            socket.setSoTimeout(this.timeout);
            OutputStream out = socket.getOutputStream();
            out.write((sendJsonStr + DELIMITER).getBytes(this.charset));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                reply.write(buf, 0, len);
                // The whole buffer is decoded again after each chunk, so a multi-byte character
                // split across two reads only has to be complete once the delimiter has arrived.
                // Any bytes after the first delimiter are ignored.
                String replyStr = reply.toString(this.charset);
                int end = replyStr.indexOf(DELIMITER);
                if (end >= 0) {
                    logger.debug("reply from server is:" + replyStr);
                    return JSONObject.fromObject(replyStr.substring(0, end));
                }
            }
            // Reached when the server closes the stream before sending any delimiter, for example
            // when it sends nothing back at all.
            throw new IOException("connection closed by " + this.host + ":" + this.port + " without a reply");
        } finally {
            socket.close();
        }
    }

    /**
     * 设置服务器地址
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 设置服务器端口
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 设置字符集
     * @param charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * 设置连接和等待回复的超时（毫秒）
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
