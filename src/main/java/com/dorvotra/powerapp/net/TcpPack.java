/*
 * Carries one message as string key-value pairs and converts it to and from the wire format. That
 * format is a 24-byte ASCII header "PACK_SIGN/version/bodyLength/" padded with spaces, followed by
 * the map as UTF-8 JSON. encode builds the whole form, while getPackByHeader parses only the
 * header and leaves TcpClient to read the body by getDataLength and fill the map. Accessors map
 * action, method and jsonParam to keys of the map.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPack extends HashMap<String, String> {
    private static final long serialVersionUID = 7505087467065900340L;
    public static String PACK_SIGN = "[[@#$%]]";
    public static String VERSION = "1.0";
    public static int HEAD_LEN = 24;

    public String version = VERSION;
    /**
     * Body length in bytes, set only when parsing a header; encode computes its own length and
     * does not read this.
     */
    public int m_dataLen = 0;

    private Logger log = LoggerFactory.getLogger(TcpPack.class);

    public static TcpPack getPackByHeader(String header) {
        TcpPack pack = null;
        Logger logger = LoggerFactory.getLogger(TcpPack.class);
        if (!header.startsWith(PACK_SIGN)) {
            logger.debug("收到数据包，但是包头错误!" + header);
        } else {
            // For "[[@#$%]]/1.0/57/" after trim, split gives three parts since the trailing empty
            // string is dropped, so index 1 is the version and index 2 the body length 57.
            String[] sArray = header.split("/");
            if (sArray.length < 3) {
                logger.debug("收到数据包，但是包头错误!" + header);
            } else {
                int dataLen;
                try {
                    dataLen = Integer.parseInt(sArray[2]);
                } catch (NumberFormatException e) {
                    dataLen = -1;
                }
                // The upper bound keeps getTotalLength, which adds 24, from overflowing int.
                if (dataLen < 0 || dataLen > Integer.MAX_VALUE - HEAD_LEN) {
                    logger.debug("收到数据包，但是包头错误!" + header);
                } else {
                    pack = new TcpPack();
                    pack.version = sArray[1];
                    pack.setDataLength(dataLen);
                }
            }
        }
        return pack;
    }

    public byte[] encode() {
        StringBuffer sb = new StringBuffer("");
        sb.append(PACK_SIGN).append("/").append(VERSION).append("/");
        String sData = new Gson().toJson(this);
        try {
            // The length is the UTF-8 byte count, matching how TcpClient counts the body in bytes.
            sb.append(sData.getBytes("utf-8").length).append("/");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        while (sb.length() < HEAD_LEN) sb.append(" ");
        // "[[@#$%]]/1.0/" is 13 chars, and the longest int has 10 digits plus the closing "/",
        // giving 13 + 10 + 1 = 24, so the padded header never exceeds HEAD_LEN.
        sb.append(sData);
        byte[] bRet = null;
        try {
            bRet = sb.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public String getAction() {
        return get("action");
    }

    public void setAction(String action) {
        put("action", action);
    }

    public String getMethod() {
        return get("method");
    }

    public void setMethod(String method) {
        put("method", method);
    }

    /**
     * 包数据长度
     * @return
     */
    public int getDataLength() {
        return m_dataLen;
    }

    public void setDataLength(int dataLength) {
        m_dataLen = dataLength;
    }


    /**
     * 包总长度
     * @return
     */
    public int getTotalLength() {
        return m_dataLen + TcpPack.HEAD_LEN;
    }

    public void setJsonParam(String sJson) {
        put("jsonParam", sJson);
    }

    public String getJsonParam() {
        return get("jsonParam");
    }

    /**
     * Prints the Gson form of a pack that has a length and version set.
     */
    public static void main(String[] args) {
        TcpPack p = new TcpPack();
        p.setDataLength(12);
        p.version = "1.0";
        String s = new Gson().toJson(p);
        System.out.println(s);
    }
}
