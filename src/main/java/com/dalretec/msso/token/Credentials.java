package com.dalretec.msso.token;

import android.util.Pair;

import com.dalretec.msso.conf.ConfigurationProvider;

import java.util.List;

import org.apache.http.Header;

/**
 * User credentials that a library caller hands to TokenServerClient.
 */
public interface Credentials {

    /**
     * Headers to send with a device registration.
     */
    List<Header> getHeaders(ConfigurationProvider conf);

    /**
     * Form parameters, already URL encoded, to send with a token request.
     */
    List<Pair<String, String>> getParams(ConfigurationProvider conf);

    /**
     * The OAuth grant type these credentials stand for, e.g. "password".
     */
    String getGrantType();
}
