package com.dalretec.msso.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;

/**
 * Keeps each finished request's response until its receiver takes it.
 */
public class MssoClient {
    private static final AtomicLong lastRequestId = new AtomicLong();
    private static final Map<Long, HttpResponse> responses = new ConcurrentHashMap<>();

    /**
     * Keeps the response and returns its new request id, always greater than 0.
     */
    public static long keepResponse(HttpResponse response) {
        long requestId = lastRequestId.incrementAndGet();
        responses.put(requestId, response);
        return requestId;
    }

    /**
     * Returns and forgets the response kept under requestId; null when there is none.
     */
    public static HttpResponse takeResponse(long requestId) {
        return responses.remove(requestId);
    }
}
