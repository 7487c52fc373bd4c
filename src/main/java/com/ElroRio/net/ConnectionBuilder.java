package com.ElroRio.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
        return openConnection2(url, ipAddress, customSsl);
    }

    public HttpURLConnection openConnection2(String url, String ip, boolean custom_ssl) {
        HttpURLConnection connection = null;
        try {
            URL uri = new URL(url);
            String hostName = uri.getHost();
            if (HostOverrides.hasHost(hostName)) {
                String overridedIp = HostOverrides.lookupHost(hostName);
                uri = new URL(uri.getProtocol() + "://" + overridedIp + uri.getFile());
            }
            URL uripTmp = uri;
            if (ip != null) {
                uripTmp = new URL(uri.getProtocol() + "://" + ip + uri.getFile());
            }
            connection = (HttpURLConnection) uripTmp.openConnection();
            connection.setRequestProperty("Host", hostName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });
            if (custom_ssl) {

                conn.setSSLSocketFactory(new HttpsSocketFactory(connection));
            } else {
                try {
                    TrustManager[] managers = new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }};
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, managers, new SecureRandom());
                    conn.setSSLSocketFactory(context.getSocketFactory());
                    conn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return true;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return connection;
    }
}
