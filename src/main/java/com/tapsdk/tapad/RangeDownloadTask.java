/*
 * Downloads one byte range of a file over HTTP into a RandomAccessFile. Several such tasks can
 * share that file, its write lock and the pause and cancel flags. call resumes from
 * range.downloaded and asks for the rest of the range through openConnection, which follows
 * redirects itself. Each buffer is written at its absolute offset, while progress and finished or
 * failed chunk counts go to the owning task through the listener. call returns true only when the
 * whole range is on disk.
 */
package com.tapsdk.tapad;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RangeDownloadTask implements Callable {

    public final String url;
    public final DownloadRange range;
    public final RandomAccessFile file;
    public final Object writeLock;
    public final DownloadTracker tracker;
    public final DownloadTaskCallback listener;
    public final AtomicBoolean paused;
    public final AtomicBoolean cancelled;

    public RangeDownloadTask(int taskId, DownloadRange range, String url,
                             RandomAccessFile file, DownloadTracker tracker,
                             ChunkDownloadListener listener,
                             AtomicBoolean paused, AtomicBoolean cancelled, Object writeLock) {
        this.range = range;
        this.url = url;
        this.file = file;
        this.tracker = tracker;
        this.listener = listener;
        this.paused = paused;
        this.cancelled = cancelled;
        this.writeLock = writeLock;
    }

    @Override
    public final Object call() {
        // A range that is already complete counts as finished without any request, so the owning
        // task still learns that all its chunks are done.
        if (range.downloaded.get() >= range.length) {
            if (listener != null) {
                ChunkDownloadListener chunkListener = (ChunkDownloadListener) listener;
                chunkListener.task.finishedChunks.incrementAndGet();
                chunkListener.task.checkFinished();
            }
            return true;
        }

        InputStream in = null;
        HttpURLConnection conn = null;

        try {
            String trimmedUrl = url.substring(0, Math.min(url.length(), 80));

            // Example: start 1000, length 500 and 200 bytes already done give the header
            // bytes=1200-1499.
            long rangeStart = range.start + range.downloaded.get();
            long rangeEnd = range.start + range.length - 1;

            conn = openConnection(url, "bytes=" + rangeStart + "-" + rangeEnd);

            int code = conn.getResponseCode();
            // A 206 is taken, and a 200 (a server that ignored the Range header and sends the whole
            // file) only while this range starts at the file's first byte. Any other answer counts
            // as a failed chunk.
            if (code != HttpURLConnection.HTTP_PARTIAL && (code != HttpURLConnection.HTTP_OK || rangeStart != 0)) {
                // The failed response's connection is released rather than left holding its socket.
                conn.disconnect();
                if (listener != null) {
                    ((ChunkDownloadListener) listener).task.failedChunks.incrementAndGet();
                }
                return false;
            }

            in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;

            while ((n = in.read(buf)) != -1) {
                // Pause and cancel are checked after each read. The task returns false without
                // counting a failure, and downloaded keeps its progress for a later resume.
                if (cancelled.get() || paused.get()) {
                    return false;
                }

                long writePos = range.start + range.downloaded.get();
                // A body longer than the range, such as a 200 with the whole file, is cut at the
                // range's end.
                n = (int) Math.min(n, range.length - range.downloaded.get());
                // seek and write are two steps on a file shared with other tasks, so the lock
                // keeps another task from moving the file pointer between them.
                synchronized (writeLock) {
                    file.seek(writePos);
                    file.write(buf, 0, n);
                }

                range.downloaded.addAndGet(n);

                if (listener != null) {
                    ((ChunkDownloadListener) listener).onBytesWritten(n);
                }
                // Stops as soon as the range is full, even if the server keeps sending.
                if (range.downloaded.get() >= range.length) {
                    break;
                }
            }

            if (range.downloaded.get() >= range.length) {
                if (listener != null) {
                    ChunkDownloadListener chunkListener = (ChunkDownloadListener) listener;
                    chunkListener.task.finishedChunks.incrementAndGet();
                    chunkListener.task.checkFinished();
                }
                return true;
            }

            // A stream that ends before the range is full returns false but does not count as a
            // failed chunk.
            return false;

        } catch (SocketTimeoutException te) {
            if (listener != null) {
                te.getMessage();
                ((ChunkDownloadListener) listener).task.failedChunks.incrementAndGet();
            }
            return false;
        } catch (IOException e) {
            if (listener != null) {
                e.getMessage();
                ((ChunkDownloadListener) listener).task.failedChunks.incrementAndGet();
            }
            return false;
        } catch (Exception e) {
            if (listener != null) {
                e.getMessage();
                ((ChunkDownloadListener) listener).task.failedChunks.incrementAndGet();
            }
            return false;
        } finally {
            // The body stream is closed on every exit, including pause and cancel.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Follows redirects by hand, so the Range header and the tracker's headers are sent again on
     * every hop.
     */
    public final HttpURLConnection openConnection(String url, String rangeHeader) throws IOException {
        URL u = new URL(url);
        int redirect = 0;

        while (true) {
            HttpURLConnection c = HttpConnections.open(u);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(tracker.connectTimeout);
            c.setReadTimeout(tracker.readTimeout);

            // Asks for an uncompressed body, so the bytes received line up with the requested file
            // offsets.
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Range", rangeHeader);

            // Each header name maps to a list of values, and every value is added as its own
            // request property.
            HashMap headers = tracker.headers;
            if (headers != null) {
                for (Map.Entry en : (Set<Map.Entry>) headers.entrySet()) {
                    for (String v : (List<String>) en.getValue()) {
                        c.addRequestProperty((String) en.getKey(), v);
                    }
                }
            }

            c.connect();

            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                try {
                    // The redirect's body is closed before the next hop, and errors while closing
                    // it are ignored.
                    c.getInputStream().close();
                } catch (Exception ignore) {
                }
                redirect++;
                // Up to ten redirects are followed; the eleventh throws a ProtocolException.
                if (redirect > 10) {
                    throw new ProtocolException(Strings.concat("Too many redirects: ", redirect));
                }
                String loc = c.getHeaderField("Location");
                if (loc == null || loc.isEmpty()) {
                    throw new IOException("Redirect without Location header");
                }
                // The Location is resolved against the current URL, so relative targets work.
                u = new URL(u, loc);
                continue;
            }

            // Any response that is not a redirect comes back unchanged, and call judges its
            // status.
            return c;
        }
    }

    public interface DownloadTaskCallback {}
}
