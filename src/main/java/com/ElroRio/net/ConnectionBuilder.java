/*
 * Opens an HttpURLConnection for a URL, optionally sent to a different IP address while the Host
 * header and the certificate check keep the original host name. The setters store the IP and the
 * SSL choice for open, which hands them to openConnection. There the URL is first rewritten by any
 * HostOverrides entry, then by the explicit IP, and HTTPS connections get a hostname verifier and
 * a socket factory. Parse and IO errors are printed and the result is then null.
 */
package com.ElroRio.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class ConnectionBuilder {
    private String url = null;
    private String ipAddress = null;
    private boolean customSsl = false;

    public ConnectionBuilder(String url) {
        this.url = url;
    }

    public ConnectionBuilder setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public ConnectionBuilder setCustomSsl(boolean customSsl) {
        this.customSsl = customSsl;
        return this;
    }

    public HttpURLConnection open() {
        return openConnection(url, ipAddress, customSsl);
    }

    public HttpURLConnection openConnection(String url, String ip, boolean customSsl) {
        HttpURLConnection connection = null;
        String hostName = null;
        try {
            URL uri = new URL(url);
            hostName = uri.getHost();
            if (HostOverrides.hasHost(hostName)) {
                String overrideIp = HostOverrides.lookupHost(hostName);
                uri = new URL(uri.getProtocol() + "://" + overrideIp + uri.getFile());
            }
            URL target = uri;
            // An explicit IP wins over an override because it replaces the host of the already
            // rewritten URL.
            if (ip != null) {
                target = new URL(uri.getProtocol() + "://" + ip + uri.getFile());
            }
            connection = (HttpURLConnection) target.openConnection();
            // Host keeps the name parsed from the original URL, so the server still sees the
            // requested site.
            connection.setRequestProperty("Host", hostName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a caught exception connection is still null, fails this test, and null is
        // returned.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            final String verifiedHost = hostName;
            // The certificate must name the requested host, also when the connection goes to an IP.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(verifiedHost, sslSession);
                }
            });
            if (customSsl) {

                // HttpsSocketFactory is constructed with the connection itself.
                conn.setSSLSocketFactory(new HttpsSocketFactory(connection));
            } else {
                try {
                    // The system's trusted certificates check the server.
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, null, new SecureRandom());
                    conn.setSSLSocketFactory(context.getSocketFactory());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return connection;
    }
}
