package com.dalretec.msso.io.http;

import com.dalretec.msso.io.IoUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class HttpUtils {

    /**
     * The response body as text, in charsetName or else UTF-8; null when there is none or it
     * cannot be read within maxBytes.
     */
    public static String responseBodyToString(HttpResponse response, int maxBytes, String charsetName) {
        HttpEntity entity = response.getEntity();
        if (entity == null)
            return null;
        try {
            return new String(IoUtils.slurpStream(entity.getContent(), maxBytes), charsetName == null ? "UTF-8" : charsetName);
        } catch (IOException e) {
            return null;
        }
    }
}
