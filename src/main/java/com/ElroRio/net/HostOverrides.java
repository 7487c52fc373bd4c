/*
 * Keeps a process-wide map from domain names to IP addresses that ConnectionBuilder consults
 * before opening a connection. Entries come one at a time or as a fixed set of three, and a later
 * addHost for a domain replaces its earlier IP.
 */
package com.ElroRio.net;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class HostOverrides {
    private static Map<String,String> hosts=new HashMap<>();
    public static void addPixivHosts(){
        addHost("www.pixiv.net","210.140.131.180");
        addHost("app-api.pixiv.net","210.129.120.46");
        addHost("i4.pixiv.net","210.140.131.223");
    }
    public static void addHost(String domain, String ip){
        hosts.put(domain,ip);
    }
    public static boolean hasHost(String domain){
        return hosts.containsKey(domain);
    }
    public static String lookupHost(String domain){
        return hosts.get(domain);
    }
}
