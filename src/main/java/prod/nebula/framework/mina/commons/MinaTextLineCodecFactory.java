/*
 * Builds a MINA text-line codec. It turns a charset name into a Charset, passes it to
 * TextLineCodecFactory with separate delimiters for sending and receiving, then sets the
 * line-length limits for the encoder and the decoder.
 */
package prod.nebula.framework.mina.commons;

import java.nio.charset.Charset;

import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

/**
 * 按字符集和分隔符编解码文本行的MINA编解码工厂，交给MINA自带的TextLineCodecFactory处理
 */
public class MinaTextLineCodecFactory extends TextLineCodecFactory {

    /**
     * @param charset
     *            字符集名称
     * @param encodingDelimiter
     *            编码（发送）时追加的分隔符
     * @param decodingDelimiter
     *            解码（接收）时拆分消息的分隔符
     * @param encoderMaxLineLength
     *            编码的最大长度
     * @param decoderMaxLineLength
     *            解码的最大长度，超出的消息被丢弃
     */
    public MinaTextLineCodecFactory(String charset, String encodingDelimiter, String decodingDelimiter,
            int encoderMaxLineLength, int decoderMaxLineLength) {
        // Charset.forName throws for an unknown or illegal name, so a bad charset fails when the
        // factory is constructed.
        super(Charset.forName(charset), encodingDelimiter, decodingDelimiter);
        setEncoderMaxLineLength(encoderMaxLineLength);
        setDecoderMaxLineLength(decoderMaxLineLength);
    }

}
