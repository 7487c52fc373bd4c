/*
 * Helpers for scraping pages. fetchPage downloads a URL over HttpURLConnection with a desktop
 * User-Agent and an optional cookie and referer, extractBetween cuts a section out of HTML, and
 * findHttpLinks pulls http: links from text. The three methods share no state; EShuushuuProvider
 * uses extractBetween on its listing pages.
 */
package com.ElroRio.animepic;

import com.obvatec.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageFetcher {
    protected String baseUrl = "";
    protected String saveDir = "";
    protected String thumbDir = "";

    /**
     * Returns the text from the start marker through the end of the end marker, both included, and
     * the end marker is only searched for after the start marker. For example, "a<b>x</b>c" with
     * "<b>" and "</b>" gives "<b>x</b>". If either marker is missing, the result is empty.
     */
    protected String extractBetween(String source, String start, String end) {
        String ret = "";
        int startPos = source.indexOf(start);
        int endPos = source.indexOf(end, startPos + start.length());

        if (startPos != -1 && endPos != -1)
            ret = source.substring(startPos, endPos + (end.length()));
        else
            ret = "";
        return ret;
    }

    protected List<String> findHttpLinks(String str) {
        List<String> ret = new ArrayList<String>();
        // Matches from "http:" up to (not including) a quote, a '>' or whitespace, then removes
        // the quotes.
        Pattern p = Pattern.compile("http:\"?(.*?)(?=\"|>|\\s)");
        Matcher m = p.matcher(str);
        while (m.find()) {
            ret.add(m.group().replace("\"", ""));
        }
        return ret;
    }

    /**
     * A malformed URL is printed and an empty HttpResponse is returned without any request. I/O
     * errors propagate as IOException, including the one getInputStream throws for a status of 400
     * or more.
     */
    protected HttpResponse fetchPage(String _url, String cookie, String referer)
            throws IOException {
        URL url = null;
        HttpResponse res = new HttpResponse();

        try {
            url = new URL(_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.1 (KHTML, like Gecko) Chrome/21.0.1180.89 Safari/537.1");
            conn.setRequestProperty("Connection", "keep-alive");

            if (cookie != null && !cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }

            if (referer != null && !referer.isEmpty()) {
                conn.setRequestProperty("Referer", referer);
            }

            int statusCode = conn.getResponseCode();

            StringBuilder builder = new StringBuilder();
            int len = 0;

            // When the server sends a positive Content-Length, the builder is presized to that
            // many characters; -1 or 0 keeps the default capacity.
            if ((len = conn.getContentLength()) > 0)
                builder = new StringBuilder(len);

            InputStream in = conn.getInputStream();
            // Decodes with the platform default charset, not one taken from the response headers.
            InputStreamReader isr = new InputStreamReader(in);
            char[] buf = new char[1024];

            int r = 0;

            while ((r = isr.read(buf)) != -1)
                builder.append(buf, 0, r);

            in.close();

            res.statusCode = statusCode;
            res.body = builder.toString();
        }
        return res;
    }

}
