/*
 * Creates an Apache HttpClientBuilder whose proxy, system-property and SSL behaviour are switched
 * on by JVM system properties; callers call build() themselves.
 */
package com.draralio.customfunc.util;

import java.net.ProxySelector;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DraralioHttpClientBuilder {

    private static final Logger log = LogManager.getLogger(DraralioHttpClientBuilder.class);

    public static HttpClientBuilder createHttpClientBuilder() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // Boolean.getBoolean reads a system property, not an environment variable, and is true
        // only for the text "true" in any case, e.g. -DTS_USE_SYSTEM_PROXY=true.
        if (Boolean.getBoolean("TS_USE_SYSTEM_PROXY")) {
            builder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
        }
        if (Boolean.getBoolean("TS_USE_SYSTEM_PROPERTIES")) {
            builder.useSystemProperties();
        }
        if (Boolean.getBoolean("TS_DELEGATE_SSL_VALIDATION")) {
            // The three flags are independent; this one replaces the SSL context with the JVM's
            // default one.
            builder.setSSLContext(getSystemDefaultSSLContext());
        }
        return builder;
    }

    private static SSLContext getSystemDefaultSSLContext() {
        return SSLContexts.createSystemDefault();
    }
}
