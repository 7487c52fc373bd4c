/*
 * Fire-and-forget usage reporting. Each method builds an EventReporter for the log URL and the
 * current user id, names the event, adds that event's fields as content, and starts the
 * asynchronous send with no callback. Replies and failures therefore never reach the caller.
 */
package com.ElroRio.Core;

public class StatLogger {
    public static void reportRadio() {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "radio");
        // The cast picks the ResponseCallback overload of sendAsync; a bare null would match both
        // overloads and not compile. With no callback the post still runs, but nothing is enqueued
        // afterwards.
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportEvent(String event) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), event);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportLog(String key, String msg) {
        // Only this method catches exceptions while building or starting the report; the other
        // methods let them reach the caller.
        try {
            EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "log");
            eventReporter.addContent(key, msg);
            eventReporter.sendAsync((EventReporter.ResponseCallback) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void reportPixiv(String act, String id) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "pixiv");
        // addContent sends each field twice, at the top level and under content, so this report
        // carries action and illutor_id in both places.
        eventReporter.addContent("action", act);
        eventReporter.addContent("illutor_id", id);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportSaucenao(String act, String id) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "saucenao");
        eventReporter.addContent("action", act);
        // This report and the next two share one layout with the key illut_id, which differs from
        // the illutor_id key of the pixiv report.
        eventReporter.addContent("illut_id", id);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportKonachan(String act, String id) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "konachan");
        eventReporter.addContent("action", act);
        eventReporter.addContent("illut_id", id);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportSankaku(String act, String id) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "sankaku");
        eventReporter.addContent("action", act);
        eventReporter.addContent("illut_id", id);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportPlugin(String subevent, String desc) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "plugin");
        eventReporter.addContent("subevent", subevent);
        eventReporter.addContent("desc", desc);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportMusic(String subevent, String desc) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "music");
        eventReporter.addContent("subevent", subevent);
        eventReporter.addContent("desc", desc);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }

    public static void reportShare(String site, String preview) {
        EventReporter eventReporter = new EventReporter(AppCore.ServerUrls.logUrl, AppCore.getInstance().getUserId(), "share");
        eventReporter.addContent("site", site);
        // The preview value is sent under the key priview.
        eventReporter.addContent("priview", preview);
        eventReporter.sendAsync((EventReporter.ResponseCallback) null);
    }
}
