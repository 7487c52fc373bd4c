/*
 * Runs a DownloadTask's transfer on background threads. It reports length, progress and completion
 * to the listener, which is the task unless replaced, through the TaskManager main queue. start
 * creates a Run and makes it current. A coordinator thread sizes the file, chooses ranges and
 * starts one worker per range, and each worker writes through fetch at its own file offset. cancel
 * clears current. Every read loop and every queued report compares current with its own run, so a
 * cancelled or replaced run stops writing and reporting. A run's first real failure clears current
 * and goes to the failure listener or to a default toast.
 */
package com.ElroRio.download;

import com.ElroRio.Core.AppCore;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.util.FileUtil;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads a task's URL into its file over the block map of its TaskInfo: a fresh task is split
 * into ranges (one thread each), a restored one fetches only the blocks not yet done.
 */
public class DownloadJob implements DownloadController<DownloadTask>, Downloadable.SpeedProvider {

    private DownloadTask task;
    private Downloadable.DownloadListener listener;
    private Downloadable.FailureListener failureListener = null;
    /**
     * The number of ranges a fresh task is split into. With 1, the probing connection is reused
     * for the whole file.
     */
    private final int threads;
    /**
     * Applied by open to every connection in insertion order; adding a name again replaces its
     * value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    // The run whose workers may go on; cancel and each start replaces it, so old workers stop.
    private volatile Run current = null;

    public DownloadJob(DownloadTask task) {
        // Three parallel ranges unless a count is given.
        this(task, 3);
    }

    public DownloadJob(DownloadTask task, int threads) {
        this.task = task;
        this.listener = task;
        this.threads = threads;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setFailureListener(Downloadable.FailureListener failureListener) {
        this.failureListener = failureListener;
    }

    @Override
    public void setTask(DownloadTask task) {
        // Setting a task also resets the listener to that task, so a listener given through
        // setListener must be set again after setTask.
        this.task = task;
        this.listener = task;
    }

    @Override
    public void setListener(Downloadable.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        final Run run = new Run();
        // current is set before the thread starts, so the coordinator's first check already sees
        // its own run.
        current = run;
        run.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(run);
            }
        });
        run.thread.start();
    }

    @Override
    public void cancel() {
        // Threads are not interrupted. Workers stop at their next read, and queued reports are
        // dropped, once they see current changed.
        current = null;
    }

    @Override
    public void restart() {
        // The old run is captured before cancel clears current. Its coordinator joins every
        // worker, so waiting up to 2 s on it also waits for the workers.
        Run run = current;
        cancel();
        try {
            if (run != null) run.thread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reset runs before start, so the new run reads the cleared TaskInfo.
        task.getInfo().reset();
        start();
    }

    @Override
    public String getSpeed() {
        Run run = current;
        if (run == null) return "";
        long millis = System.currentTimeMillis() - run.startTime;
        // Only bytes from this run count. For example, 3,000,000 bytes in 2000 ms gives 1,500,000
        // bytes per second before formatting; during the first millisecond it reports 0.
        return FileUtil.formatFileSize(millis > 0 ? run.sessionBytes.get() * 1000 / millis : 0) + "/s";
    }

    private void download(final Run run) {
        final TaskInfo info = task.getInfo();
        try {
            // getAbsoluteFile keeps getParentFile from returning null when the file name has no
            // folder part.
            new File(info.getFileName()).getAbsoluteFile().getParentFile().mkdirs();
            List<TaskInfo.HttpRange> ranges;
            HttpURLConnection first = null;
            // A task with no length or no block map is probed with an unranged request to learn
            // its size. Otherwise the stored block map is resumed without probing.
            if (info.getFileLength() <= 0 || info.getBlockInfo() == null) {
                first = open(info.getUrl(), "");
                // HttpURLConnection gives -1 when the server sends no length.
                final int length = first.getContentLength();
                if (length > 0) info.initFileLength(length);
                // Creating the file at full size lets each worker seek to its own offset. With an
                // unknown length the file is truncated to 0 instead.
                RandomAccessFile file = new RandomAccessFile(info.getFileName(), "rw");
                file.setLength(Math.max(length, 0));
                file.close();
                post(run, new Runnable() {
                    @Override
                    public void run() {
                        listener.onLength(length);
                    }
                });
                // With an unknown length, the probe is read to end of stream as one unranged fetch
                // on this thread. Any error goes to the outer catch.
                if (length <= 0) {
                    fetch(run, info, null, first);
                    reportComplete(run);
                    return;
                }
                // With several threads the probe is dropped and each range opens its own ranged
                // connection. With one thread the probe is handed on, and fetch accepts its 200
                // only for a range starting at 0.
                if (threads > 1) {
                    first.disconnect();
                    first = null;
                    ranges = info.getBlockInfo().splitRanges(threads);
                } else {
                    ranges = info.getBlockInfo().getRanges();
                }
            } else {
                final int length = (int) info.getFileLength();
                // The counter starts at the bytes already done, so progress stays absolute: with
                // 40000 done, the next 8192-byte read reports 48192.
                run.downloaded.set(info.getBlockInfo().getDownloadedLength());
                post(run, new Runnable() {
                    @Override
                    public void run() {
                        listener.onLength(length);
                    }
                });
                ranges = info.getBlockInfo().getRanges();
            }
            // Iterating backwards keeps remove(i) from shifting entries not yet checked. Ranges
            // with nothing left to fetch are dropped.
            for (int i = ranges.size() - 1; i >= 0; i--) {
                if (ranges.get(i).getLength() <= 0) ranges.remove(i);
            }
            // Everything is already downloaded, so completion is reported without opening a
            // connection.
            if (ranges.isEmpty()) {
                reportComplete(run);
                return;
            }
            // The count is set before any worker starts, so no worker can bring it to zero early.
            run.remaining.set(ranges.size());
            List<Thread> workers = new ArrayList<>();
            for (final TaskInfo.HttpRange range : ranges) {
                // Only the first worker gets the probe, and only in the single-thread fresh case;
                // every later worker gets null and opens its own connection.
                final HttpURLConnection conn = first;
                first = null;
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fetch(run, info, range, conn);
                            // The worker that brings the count to 0 reports completion. A failing
                            // worker never decrements the count.
                            if (run.remaining.decrementAndGet() == 0) reportComplete(run);
                        } catch (Exception e) {
                            fail(run, e);
                        }
                    }
                });
                workers.add(worker);
                worker.start();
            }
            // The coordinator outlives its workers; this is what restart's join waits on.
            for (Thread worker : workers) worker.join();
        } catch (Exception e) {
            fail(run, e);
        }
    }

    private HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64)");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // An empty range string means the request is unranged.
        if (!range.isEmpty()) conn.setRequestProperty("Range", range);
        int code = conn.getResponseCode();
        // Accepts 200 always and 206 only for a ranged request. A 206 without Range throws, while
        // a 200 to a ranged request is passed on for fetch to judge.
        if (code != 200 && !(code == 206 && !range.isEmpty())) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " " + url);
        }
        return conn;
    }

    /**
     * Writes one range (or, with range null, the whole body) at its place in the file, marking
     * the blocks it completes.
     */
    private void fetch(final Run run, TaskInfo info, TaskInfo.HttpRange range, HttpURLConnection conn) throws Exception {
        // A connection is opened here only when none was handed in.
        if (conn == null) conn = open(info.getUrl(), range.toRangeHeader());
        // A server that ignores Range sends the whole body with 200, which lines up with the file
        // only for a range starting at 0.
        if (range != null && range.start != 0 && conn.getResponseCode() != 206) {
            conn.disconnect();
            throw new Exception("Range not supported " + info.getUrl());
        }
        InputStream in = conn.getInputStream();
        RandomAccessFile out = new RandomAccessFile(info.getFileName(), "rw");
        try {
            // With no range, writing starts at offset 0 and runs to end of stream.
            long offset = range == null ? 0 : range.start;
            long limit = range == null ? Long.MAX_VALUE : range.getLength();
            out.seek(offset);
            byte[] buffer = new byte[8192];
            int count = 0;
            int len;
            // Each read asks only for what the range still needs, so a limit of 10000 reads 8192
            // and then 1808. The loop also ends as soon as this run stops being current.
            while (current == run && count < limit && (len = in.read(buffer, 0, (int) Math.min(buffer.length, limit - count))) != -1) {
                out.write(buffer, 0, len);
                count += len;
                // The range is told the bytes written so far, after they are in the file.
                if (range != null) range.advance(count);
                run.sessionBytes.addAndGet(len);
                // This counter is shared by all workers, so the reported progress is the run's
                // total, not this range's.
                final int progress = (int) run.downloaded.addAndGet(len);
                post(run, new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(progress);
                    }
                });
            }
            // A stop caused by cancel or a newer start becomes InterruptedException, which fail
            // ignores.
            if (current != run) throw new InterruptedException();
            // The stream ended before the range was filled.
            if (range != null && count < limit) throw new java.io.EOFException(info.getUrl());
        } finally {
            // The file, stream and connection are closed on success and on every exception.
            out.close();
            in.close();
            conn.disconnect();
        }
    }

    private void reportComplete(Run run) {
        post(run, new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }

    private void fail(Run run, Exception e) {
        // Cancellations, stale runs and every failure after a run's first are ignored, so each run
        // gives at most one callback or toast.
        if (e instanceof InterruptedException || current != run || !run.failed.compareAndSet(false, true)) {
            return;
        }
        // Clearing current stops the run's other workers at their next read and drops their queued
        // reports.
        current = null;
        Logger.logException(e);
        TaskManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // The failure listener is read when the report runs on the main queue, not when
                // the failure happened.
                if (failureListener != null) {
                    failureListener.onFailure();
                } else {
                    task.setTaskDesc("下载失败");
                    UiUtil.showToast(AppCore.getInstance().getContext(), "下载失败：" + task.getTaskName());
                }
            }
        });
    }

    // Hands a report to the main thread unless the run was cancelled meanwhile.
    private void post(final Run run, final Runnable report) {
        TaskManager.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                // The listener is also checked, so a null listener silences reports instead of
                // failing.
                if (current == run && listener != null) report.run();
            }
        });
    }

    /**
     * The state of one start, so every new start gets fresh counters. downloaded includes bytes
     * finished before a resume, sessionBytes counts only this run's bytes for speed, and remaining
     * counts unfinished ranges.
     */
    private static class Run {
        Thread thread;
        final long startTime = System.currentTimeMillis();
        final AtomicLong downloaded = new AtomicLong();
        final AtomicLong sessionBytes = new AtomicLong();
        final AtomicInteger remaining = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();
    }
}
