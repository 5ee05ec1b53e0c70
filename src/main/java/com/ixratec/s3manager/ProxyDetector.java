/*
 * Finds the operating system's proxy for the probe URL through the JDK system-proxy selector,
 * writes its host and port into AppConfig, and checks it by fetching the probe URL through a
 * client set up by HttpClientConfigurer. On a 401 or 407 answer it opens an authentication frame
 * on the Swing event thread, while the calling thread waits on a shared ProxyAuthState until the
 * frame marks it authorized or canceled. Authorization reruns the whole configuration; cancel
 * turns the proxy off so a direct connection is used.
 */
package com.ixratec.s3manager;

import com.ixratec.s3manager.ui.ProxyAuthenticationFrame;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for auto detect proxy settings using the system proxy configuration.
 * During auto-detection, the default proxy selector is restored to its initial state.
 * <p/>
 * If proxy had detected, connection to yahoo.com will be checked. If server
 * requires authentication (401 or 407), authentication dialog is shown to user.
 */
public class ProxyDetector {
    private static final Logger logger = LoggerFactory.getLogger(ProxyDetector.class);
    /**
     * Monitor shared with the authentication frame; wait() only returns on a notify on this same
     * object (or spuriously), so whoever sets a flag has to notify it.
     */
    private static ProxyAuthState authState;
    /**
     * Holds the JVM selector seen during detection, so a later configureProxy can put it back
     * after this class set the default to null.
     */
    private static ProxySelector defaultSelector;

    /**
     * Turns on the system-proxy property only for the lookup and resets it in finally. When
     * several proxies are listed, the loop leaves the last one in proxy. After an exception, the
     * result is null or whatever had been assigned before the failure.
     */
    public static Proxy detectSystemProxy() {
        Proxy proxy = null;
        try {
            System.setProperty("java.net.useSystemProxies", "true");
            defaultSelector = ProxySelector.getDefault();
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(AppConfig.getProbeUrl()));
            Iterator<Proxy> iter = proxies.iterator();
            while (iter.hasNext()) {
                proxy = iter.next();
                System.out.println("proxy hostname : " + proxy.type());
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            System.setProperty("java.net.useSystemProxies", "false");
        }
        return proxy;
    }

    public static void configureProxy() throws IOException {
        if (!AppConfig.getAutoProxy()) return;
        authState = new ProxyAuthState();
        // Restores the selector saved by an earlier run, since a previous configureProxy may have
        // replaced the default with null.
        if (defaultSelector != null) ProxySelector.setDefault(defaultSelector);
        Proxy proxy = ProxyDetector.detectSystemProxy();
        if (proxy == null) {
            logger.info("No proxy found, continue");
            AppConfig.setProxyEnabled(false);
            return;
        }
        ProxySelector.setDefault(null);
        // A DIRECT entry such as Proxy.NO_PROXY has a null address, so it takes the else branch
        // and disables the proxy.
        InetSocketAddress addr = (InetSocketAddress) proxy.address();
        if (addr != null) {
            AppConfig.setProxyHost(addr.getHostName());
            AppConfig.setProxyPort(addr.getPort());
            AppConfig.setProxyEnabled(true);
        } else {
            logger.info("No proxy found, continue");
            AppConfig.setProxyEnabled(false);
            return;
        }
        if (addr != null) {
            HttpGet get = new HttpGet(AppConfig.getProbeUrl());
            HttpClient client = new DefaultHttpClient();
            client = HttpClientConfigurer.configure(client);
            logger.debug("Proxy found: host {}, port {}, try to connect", addr.getHostName(), addr.getPort());
            // Network failures propagate as IOException through the throws clause.
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            logger.debug("Connected, status {}", status);
            // Statuses other than 200, 401 and 407 match no case, so the proxy stays enabled
            // without any further action.
            switch (status) {
                case HttpStatus.SC_OK:
                    logger.info("Connection successful: host {}, port {}", addr.getHostName(), addr.getPort());
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                    logger.debug("Proxy authentication requires");
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ProxyAuthenticationFrame frame = new ProxyAuthenticationFrame(authState);
                            frame.setVisible(true);
                        }
                    });
                    synchronized (authState) {
                        // The loop rechecks both flags after each wake-up, so a spurious wake-up
                        // does not end the wait.
                        while (!authState.isAuthorized() && !authState.isCanceled()) {
                            try {
                                authState.wait();
                            } catch (InterruptedException e) {
                                // An interrupt is only printed and the loop keeps waiting.
                                e.printStackTrace();
                            }
                        }
                    }
                    if (authState.isCanceled()) {
                        AppConfig.setProxyEnabled(false);
                        logger.debug("Proxy authorization was cancelled, try to use direct connection");
                        return;
                    }
                    // Runs detection and the probe again with a new ProxyAuthState, so another 401
                    // or 407 opens the dialog again.
                    configureProxy();
                    break;
            }
        }
    }

    /**
     * Each call returns a new client with the same HttpClientConfigurer setup used by the probe.
     */
    public static HttpClient newHttpClient() {
        HttpClient client = new DefaultHttpClient();
        client = HttpClientConfigurer.configure(client);
        return client;
    }

    /**
     * Two flags that the waiting thread in configureProxy reads and the authentication frame sets;
     * the waiter stops when either one becomes true.
     */
    public static class ProxyAuthState {
        private boolean authorized;
        private boolean canceled;

        public boolean isAuthorized() {
            return authorized;
        }

        public void setAuthorized(boolean authorized) {
            this.authorized = authorized;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }
    }
}
