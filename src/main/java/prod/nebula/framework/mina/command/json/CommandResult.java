package prod.nebula.framework.mina.command.json;

/**
 * 命令处理的返回结果
 */
public class CommandResult {

    //返回字符
    private String retStr;

    //是否关闭IOSession连接
    private boolean closeIoSession = false;

    /**
     * 是否关闭连接默认为false
     * @param rstr
     */
    public CommandResult(String rstr) {
        // The connection-close flag stays false, so the keep-alive handler leaves the connection
        // open after this reply.
        retStr = rstr;
    }

    /**
     * @param rstr
     * @param isSesssionClose
     */
    public CommandResult(String rstr , boolean isSesssionClose) {
        retStr = rstr;
        // KeepAliveJsonIoHandlerAdapter closes the session after writing when this is true;
        // JsonIoHandlerAdapter ignores the flag.
        closeIoSession = isSesssionClose;
    }

    /**
     * 返回结果
     * @return
     */
    public String getRetStr() {
        return retStr;
    }

    /**
     * 是否关闭IOSession连接
     * @return
     */
    public boolean isCloseIoSession() {
        return closeIoSession;
    }

}
