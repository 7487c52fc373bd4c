package com.obvatec.http;

/**
 * Status code and body text of one HttpRequest; getContent is the same text as getBody.
 */
public class HttpResponse {
    public int statusCode;
    /**
     * Empty, not null, when there was no stream to read.
     */
    public String body = "";

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public String getContent() {
        return body;
    }
}
