package com.dalretec.msso.conf;

import com.dalretec.msso.context.MssoException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * Reads the gateway settings from msso_config.properties beside this class. A Java system
 * property of the same name overrides a value.
 */
public class ConfigurationProvider {
    private final Properties properties = new Properties();

    public ConfigurationProvider() {
        try (InputStream in = ConfigurationProvider.class.getResourceAsStream("msso_config.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new MssoException("Unable to read msso_config.properties", e);
        }
    }

    private String get(String key) {
        String value = System.getProperty(key, properties.getProperty(key));
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    public String getClientId() {
        return get("msso.client_id");
    }

    /**
     * Null when no client secret is configured.
     */
    public String getClientSecret() {
        return get("msso.client_secret");
    }

    /**
     * The endpoint named by key (e.g. "msso.url.request_token") on the configured server; null
     * when the key is not configured.
     */
    public URI getTokenUri(String key) {
        String path = get(key);
        return path == null ? null : URI.create(get("msso.server")).resolve(path);
    }
}
