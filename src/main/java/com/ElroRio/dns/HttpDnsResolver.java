package com.ElroRio.dns;

import android.content.Context;
import android.util.Log;

import com.ElroRio.net.KeyValueStore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp Dns that resolves a host to the addresses stored for it in KeyValueStore, and uses the
 * system resolver when none of them resolve.
 */
public class HttpDnsResolver implements Dns {
    public static final Dns SYSTEM_DNS = Dns.SYSTEM;

    private static HttpDnsResolver instance = null;

    private HttpDnsResolver(Context context) {
    }

    /**
     * Lazy singleton with no synchronization; the context argument is used only on the first call.
     */
    public static HttpDnsResolver getInstance(Context context) {
        if (instance == null) {
            instance = new HttpDnsResolver(context);
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        List<String> ipList = KeyValueStore.getValues(host);

        List<InetAddress> inetAddresses = new ArrayList<>();
        for (String ip : ipList) {
            if (ip == null) continue;
            // Each stored entry goes through getAllByName, so an entry may be a literal IP or a
            // hostname; an entry that fails to resolve is skipped.
            try {
                inetAddresses.addAll(Arrays.asList(InetAddress.getAllByName(ip)));
            } catch (UnknownHostException e) {
                continue;
            }
            Log.e("OkHttpDns", "inetAddresses:" + inetAddresses);
        }
        // Fall back to the system resolver when no stored address resolved
        if (inetAddresses.size() <= 0) {
            inetAddresses.addAll(SYSTEM_DNS.lookup(host));
        }
        return inetAddresses;
    }
}
