/*
 * Declares the HTTP method choices as an enum nested in an otherwise empty class.
 */
package com.ElroRio.proxy;

public class RemoteUrl {
    public enum HttpMethod {
        Get,
        POST,
    }
}
