/*
 * Spring bean that starts a MINA JSON command server once its properties are set and stops it when
 * the context is destroyed. afterPropertiesSet requires a command handler, then builds either the
 * TCP or the UDP acceptor with an executor filter, an MDC filter keyed on the remote address, and
 * a text codec using "XXEE" as its delimiter. TCP uses the keep-alive handler when
 * setKeepAlive(true) was called and the close-after-reply handler otherwise; UDP always uses the
 * close-after-reply handler. The setters have effect only before afterPropertiesSet, since their
 * values are read while binding.
 */
package prod.nebula.framework.mina.socket;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.MdcInjectionFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

import prod.nebula.framework.mina.command.json.JsonCommandHandler;
import prod.nebula.framework.mina.commons.MinaTextLineCodecFactory;
import prod.nebula.framework.mina.handler.JsonIoHandlerAdapter;
import prod.nebula.framework.mina.handler.KeepAliveJsonIoHandlerAdapter;

/**
 * 基于MINA的json命令Socket服务，支持TCP和UDP，消息以"XXEE"分隔
 */
public class JsonNioSocketAcceptor implements InitializingBean, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(JsonNioSocketAcceptor.class);

    /**
     * 默认IO处理器数量：CPU核心数+1
     */
    private static final int DEFAULT_SIZE = Runtime.getRuntime().availableProcessors() + 1;

    /**
     * 默认12122端口
     */
    private static final int DEFAULT_PORT = 12122;

    /**
     * Built with DEFAULT_SIZE processors; the int constructor disposes it and replaces it before
     * anything is bound.
     */
    private NioSocketAcceptor nioSocketAcceptor = new NioSocketAcceptor(DEFAULT_SIZE);
    
    /**
     * Created even in TCP mode, so destroy can unbind and dispose both acceptors whatever the
     * mode.
     */
    private NioDatagramAcceptor udpNioAcceptor = new NioDatagramAcceptor();

    /**
     * The handler thread pool of the bound acceptor; destroy shuts it down.
     */
    private ExecutorFilter executorFilter;

    private int port = DEFAULT_PORT;

    /**
     * Executor filter sizing: 300 core threads, up to 2000, with threads above the core reclaimed
     * after 10 idle seconds.
     */
    private int corePoolSize = 300;

    private int maxPoolSize = 2000;

    private int keepAliveSeconds = 10;

    /**
     * Passed to setBacklog as the TCP listen queue length for connections not yet accepted; UDP
     * does not use it.
     */
    private int backlog = 20000;

    private JsonCommandHandler jsonCommandHandler;

    private String charset = "utf-8";

    /**
     * Only chooses the TCP handler; UDP always uses the close-after-reply handler.
     */
    private boolean isKeepAlive = false;
    
    private boolean isUdp = false;

    public JsonNioSocketAcceptor() {
        super();
    }

    /**
     * 自定义IO处理器数量,默认为CPU核心数+1
     * @param processorCount
     */
    public JsonNioSocketAcceptor(int processorCount) {
        super();
        // The acceptor built by the field initializer is disposed first so its processor threads
        // do not linger once it is replaced.
        this.nioSocketAcceptor.dispose();
        this.nioSocketAcceptor = new NioSocketAcceptor(processorCount);
    }

    /**
     * 设置监听端口
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 设置最大连接数
     * @param backlog
     */
    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /**
     * 设置字符集
     * @param charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * 默认启动Socket服务
     * 
     * @throws Exception
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Startup fails with IllegalArgumentException if setJsonCommandHandler was never called.
        Assert.notNull(this.jsonCommandHandler, "'jsonCommandHandler' is not null");
        if (isUdp) {
        	udpSocketInit();
        } else {
        	tcpSocketInit();
        }
    }
    
    /**
     * tcp
     */
    private void tcpSocketInit() throws Exception {
    	// 线程池
            // The filter's own pool is an OrderedThreadPoolExecutor: one session's events run in
            // order, so the chunks of a long message are decoded in the order they arrived.
            executorFilter = new ExecutorFilter(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS);
            // Added first, so the MDC filter, the codec and the handler all run on the pool's
            // threads instead of the IO processor threads.
            nioSocketAcceptor.getFilterChain().addLast("executorFilter", executorFilter);
            // An InetSocketAddress built from a port alone is the wildcard address, so the server
            // listens on every local interface.
            nioSocketAcceptor.setDefaultLocalAddress(new InetSocketAddress(this.port));

            nioSocketAcceptor.setBacklog(this.backlog);
            nioSocketAcceptor.getFilterChain().addLast("mdc", new MdcInjectionFilter(MdcInjectionFilter.MdcKey.remoteAddress));
            if (isKeepAlive) {
                nioSocketAcceptor.setHandler(new KeepAliveJsonIoHandlerAdapter(this.jsonCommandHandler));
            } else {
                nioSocketAcceptor.setHandler(new JsonIoHandlerAdapter(this.jsonCommandHandler));
            }
            // SO_REUSEADDR lets a restarted server bind the port again while old connections are
            // still in TIME_WAIT.
            nioSocketAcceptor.setReuseAddress(true);
            nioSocketAcceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
                            new MinaTextLineCodecFactory(this.charset, "XXEE", "XXEE", 8192, 8192)));
            // An exception from bind propagates out of afterPropertiesSet, so Spring fails to
            // create the bean.
            nioSocketAcceptor.bind();
        // Only the default port is logged; a custom port starts without this message.
        if (this.port == DEFAULT_PORT) {
            logger.info("start tcp service use default port " + DEFAULT_PORT);
        }
    }
    
    /**
     * udp
     */
    private void udpSocketInit() throws Exception {
    	// 线程池
    	executorFilter = new ExecutorFilter(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS);
    	// Same executor-first order as TCP, so decoding and handling run on the pool.
    	udpNioAcceptor.getFilterChain().addLast("executorFilter", executorFilter);
    	udpNioAcceptor.setDefaultLocalAddress(new InetSocketAddress(port));
    	udpNioAcceptor.getFilterChain().addLast("mdc", new MdcInjectionFilter(MdcInjectionFilter.MdcKey.remoteAddress));
        // The close-after-reply handler is fixed here; isKeepAlive is not consulted for UDP.
        udpNioAcceptor.setHandler(new JsonIoHandlerAdapter(this.jsonCommandHandler));        
        udpNioAcceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
                        new MinaTextLineCodecFactory(this.charset, "XXEE", "XXEE", 8192, 8192)));
        udpNioAcceptor.bind();
        if (this.port == DEFAULT_PORT) {
            logger.info("start udp service use default port " + DEFAULT_PORT);
        }
    }
    
    /**
     * 释放资源
     * 
     * @throws Exception
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    @Override
    public void destroy() throws Exception {
    	nioSocketAcceptor.unbind();
        // Both acceptors are unbound whatever the mode; the one that was not used was never bound.
        udpNioAcceptor.unbind();
        // dispose ends the IO threads and waits for the bound acceptor's, so that the events they
        // still hand on reach the executor filter's own pool before it is shut down as well.
        nioSocketAcceptor.dispose(!isUdp);
        udpNioAcceptor.dispose(isUdp);
        // Null only if afterPropertiesSet never reached an init method, for example when the
        // handler assertion failed.
        if (executorFilter != null) {
            executorFilter.destroy();
        }
    }

    /**
     * 设置json命令处理
     * 
     * @param jsonCommandHandler
     */
    public void setJsonCommandHandler(JsonCommandHandler jsonCommandHandler) {
        this.jsonCommandHandler = jsonCommandHandler;
    }

    /**
     * 设置是否保持数据连接
     * 
     * @param isKeepAlive
     */
    public void setKeepAlive(boolean isKeepAlive) {
        this.isKeepAlive = isKeepAlive;
    }

    /**
     * 
     * @param corePoolSize
     */
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    /**
     * 
     * @param maxPoolSize
     */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * 
     * @param keepAliveSeconds
     */
    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }
    
    /**
     * 
     * @param isUdp
     */
    public void setUdp(boolean isUdp) {
    	// Decides which acceptor afterPropertiesSet binds and which one destroy waits on, so it
    	// must be set before startup.
    	this.isUdp = isUdp;
    }


    
}
