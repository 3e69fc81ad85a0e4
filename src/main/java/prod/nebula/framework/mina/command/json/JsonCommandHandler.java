package prod.nebula.framework.mina.command.json;

import net.sf.json.JSONObject;

/**
 * JSON格式的命令接口
 */
public interface JsonCommandHandler {

    /**
     * 命令处理并且返回结果
     * @param jsonObject
     * @return
     */
    public CommandResult handle(JSONObject jsonObject);

}
