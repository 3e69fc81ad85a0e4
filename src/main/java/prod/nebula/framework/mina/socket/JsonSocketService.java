/*
 * Sends a JSON string over a socket and returns the parsed JSON reply.
 */
package prod.nebula.framework.mina.socket;

import java.io.IOException;

import net.sf.json.JSONObject;

/**
 * 通过socket获取返回报文(json字符串)
 */
public interface JsonSocketService {

	public JSONObject send(String sendJsonStr) throws IOException;

}
