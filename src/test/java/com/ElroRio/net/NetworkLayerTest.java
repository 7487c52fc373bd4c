/*
 * Checks the app's networking helpers against the Backend stub: the callback-driven HttpRequest,
 * EventReporter, the builder-style HttpRequest of this package, FileDownloader, DnsQueryClient and
 * HttpDnsResolver. Most requests complete on another thread. Each such test hands in a callback
 * that fills an AtomicReference and polls it with waitFor before asserting. Result also records
 * the Looper that delivered a response, so delivery on the main thread can be asserted. Server
 * errors are checked as status codes or failed results, and a refused connection as an error
 * message.
 */
package com.ElroRio.net;

import android.os.Looper;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.StubTestBase;
import com.ElroRio.dns.DnsQueryClient;
import com.ElroRio.dns.HttpDnsResolver;
import com.ElroRio.downloader.DownloadListener;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class NetworkLayerTest extends StubTestBase {

    /**
     * Callback sink: response and error are AtomicReferences that waitFor polls, and looper is
     * recorded only when OnResponse runs.
     */
    static class Result implements HttpRequest.HttpCallback {
        final AtomicReference<HttpResponse> response = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();
        Looper looper;
        @Override public void OnResponse(HttpResponse r) { looper = Looper.myLooper(); response.set(r); }
        @Override public void OnError(String message) { error.set(message); }
    }

    @Test
    public void getDeliversBodyOrStatusOnTheMainThread() throws Exception {
        Backend.addNotice(1, "notice from the server", "");
        final Result ok = new Result();
        // Creating the request is enough to send it; no further call is made before the wait.
        new HttpRequest("http://backend.example/User/Notify.php", ok);
        waitFor(() -> ok.response.get() != null);
        // assertSame on the loopers proves the callback ran on the main thread.
        assertSame(Looper.getMainLooper(), ok.looper);
        assertEquals(200, ok.response.get().getStatusCode());
        assertTrue(ok.response.get().getBody().contains("notice from the server"));

        final Result missing = new Result();
        new HttpRequest("http://backend.example/no/such/page.php", missing);
        waitFor(() -> missing.response.get() != null);
        // A missing page still comes through OnResponse carrying 404, not through OnError.
        assertEquals(404, missing.response.get().getStatusCode());
    }

    @Test
    public void getReportsANetworkFailure() throws Exception {
        final Result failed = new Result();
        // Nothing is expected to listen on loopback port 1, so the request has to fail through
        // OnError.
        new HttpRequest("http://127.0.0.1:1/", failed);
        waitFor(() -> failed.error.get() != null);
        assertNotNull(failed.error.get());
    }

    @Test
    public void eventReporterPostsItsEvent() throws Exception {
        final AtomicReference<ApiResponse> reply = new AtomicReference<>();
        EventReporter reporter = new EventReporter("http://backend.example/User/Feedback.php", "0", "feedback");
        reporter.addContent("title", "crash on start");
        reporter.addContent("body", "it stops at once");
        // send hands its ApiResponse to the method reference, which fills reply.
        reporter.send(reply::set);
        waitFor(() -> reply.get() != null);
        assertTrue(reply.get().isSuccess());
        // The stub stored the posted title field as its first feedback entry.
        assertEquals("crash on start", Backend.feedbacks().get(0).title);

        final AtomicReference<ApiResponse> refused = new AtomicReference<>();
        new EventReporter("http://backend.example/no/such.php", "0", "x").send(refused::set);
        waitFor(() -> refused.get() != null);
        // An unknown endpoint gives a response whose isSuccess is false.
        assertFalse(refused.get().isSuccess());
    }

    @Test
    public void requestHelpersKeepParametersAndReportFailures() throws Exception {
        com.ElroRio.net.HttpRequest request = new com.ElroRio.net.HttpRequest("https://backend.example/Channel/newchannel.php");
        request.setHeader("Accept", "text/plain").addParam("member", "7");
        // The request runs synchronously, so the body is read straight after without waiting.
        request.executeSync();
        // The member value 7 shows up in the returned socket address, which shows addParam reached
        // the server.
        assertEquals("ws://channel-server.example/Channel/socket?member=7", request.getResponseBody());

        final AtomicReference<Integer> length = new AtomicReference<>();
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png").getPath();
        new FileDownloader("http://backend.example/no/such.png", path, new DownloadListener.ProgressListener() {
            @Override public void onComplete() { }
            @Override public void onProgress(int progress) { }
            @Override public void onLength(int total) { length.set(total); }
        });
        waitFor(() -> length.get() != null);
        // A download of a missing file reports -1 through onLength.
        assertEquals(-1, (int) length.get());

        final AtomicReference<Integer> status = new AtomicReference<>();
        new DnsQueryClient().query("https://backend.example/no/such.php", new com.ElroRio.net.HttpRequest.ResponseCallback() {
            @Override public void onSuccess(String response) { status.set(200); }
            @Override public void onFailure(int code, String response) { status.set(code); }
        });
        waitFor(() -> status.get() != null);
        // DnsQueryClient passes the 404 status to onFailure rather than calling onSuccess.
        assertEquals(404, (int) status.get());

        KeyValueStore.add("localhost", "no.such.host.invalid");
        // Even with localhost mapped to a host that cannot resolve, lookup of localhost must
        // return a non-empty result.
        assertFalse(HttpDnsResolver.getInstance(null).lookup("localhost").isEmpty());
    }
}
