/*
 * Downloads a game bundle and unpacks it into a directory on a background thread, reporting
 * progress, success or failure through a DownloadAndExtractListener. run starts the thread.
 * runInThread then wipes and recreates the target directory, downloads the CDN form of the URL
 * into bundle.zip inside it, extracts that archive and deletes it. Download progress comes from a
 * network interceptor that wraps the response body in ProgressResponseBody. Extraction progress is
 * the share of uncompressed bytes written so far. Every callback runs on the worker thread, not on
 * the caller's thread.
 */
package pfs.wwwplayer.app.setup;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import pfs.wwwplayer.app.GameTools;
import pfs.wwwplayer.doom.R;

public class DownloadAndExtract {

  /**
   * Applied separately to connect, read and write, so a connection that stalls for three seconds
   * on any of them fails; it is not a limit on the whole download.
   */
  final private static int TIMEOUT_SEC = 3;
  final private static int BUFFER_SIZE = 4096;
  final private static byte buffer[] = new byte[BUFFER_SIZE];

  private DownloadAndExtract() {
  }

  /**
   * Returns at once. onSuccess is called only when runInThread finishes without throwing. Any
   * exception goes to onError, including timeouts, invalid zip entries and an exception thrown by
   * onSuccess itself.
   */
  public static void run(final String url, final File dir, final DownloadAndExtractListener listener) {
    final Thread thread = new Thread(() -> {
      try {
        runInThread(GameTools.cdnUrl(url), dir, listener);
        listener.onSuccess();
      } catch (Exception ex) {
        listener.onError(ex);
      }
    }, "download and extract thread");
    thread.start();
  }

  private static void runInThread(final String url, final File dir, final DownloadAndExtractListener listener) throws Exception {
    final File zipFile = new File(dir, "bundle.zip");
    // Must run before the download, because remove deletes dir and everything in it, including any
    // earlier bundle.zip and files from a previous bundle.
    prepareBaseDirectory(dir);
    download(url, zipFile, listener);
    extract(zipFile, dir, listener);
  }

  /**
   * The result of mkdir is ignored, so a failure here only surfaces later, when bundle.zip cannot
   * be written.
   */
  private static void prepareBaseDirectory(final File file) {
    remove(file);
    file.mkdir();
  }

  /**
   * Depth-first: children are removed before their directory, since File.delete fails on a
   * non-empty directory. Failures, including a file that does not exist, are logged and skipped
   * rather than thrown.
   */
  private static void remove(final File file) {
    if (file.isDirectory()) {
      final File files[] = file.listFiles();
      // listFiles returns null on an I/O error, which is treated like an empty directory.
      if (files != null) {
        for(final File f : files) {
          remove(f);
        }
      }
    }

    final boolean deleted = file.delete();
    if (!deleted) {
      Log.w("DownloadAndExtract", "Can't delete file "+file.toString());
    }
  }

  /**
   * Builds a new client for each call. Because the interceptor swaps in a ProgressResponseBody,
   * streaming response.body().source() into the file is what drives the download percentage.
   */
  private static void download(final String url, final File output, final DownloadAndExtractListener listener) throws Exception {
    final Request request = new Request.Builder().url(url).build();
    try(
      Response response = new OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_SEC, TimeUnit.SECONDS)
        .addNetworkInterceptor(chain -> {
          final Response r = chain.proceed(chain.request());
          return r.newBuilder()
            .body(new ProgressResponseBody(r.body(), listener))
            .build();
        }).build()
        .newCall(request)
        .execute()) {

      // isSuccessful covers codes 200 to 299; any other code throws before anything is written to
      // output.
      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

      try (BufferedSink sink = Okio.buffer(Okio.sink(output))) {
        sink.writeAll(response.body().source());
        sink.flush();
      }
    }
  }

  private static void extract(final File zipFile, final File dir, final DownloadAndExtractListener listener) throws IOException {
    // Resets the bar to 0 with the extract label after the download phase has left it near 100.
    listener.onUpdate(0, R.string.extract, null);
    try (final ZipFile file = new ZipFile(zipFile)) {
      final int size = file.size();

      // The first pass sums the uncompressed sizes of all entries to give the denominator for the
      // percentage; for example, entries of 300 and 700 bytes give 1000.
      long progressTotal = 0;
      {
        Enumeration<? extends ZipEntry> entries = file.entries();

        while (entries.hasMoreElements()) {
          final ZipEntry entry = entries.nextElement();
          progressTotal += entry.getSize();
        }
      }

      String currentFile;
      int fileProgress = 0;
      int fileProgressSnapshot;
      long progress = 0;

      // The trailing separator makes the prefix check match only paths inside dir, not a sibling
      // directory whose name merely starts with the same text.
      final String dirPath = dir.getCanonicalPath() + File.separator;
      Enumeration<? extends ZipEntry> entries = file.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry entry = entries.nextElement();

        currentFile = entry.getName();
        final File destFile = new File(dir, currentFile);
        // refuse entries that would be written outside the target directory
        if (!destFile.getCanonicalPath().startsWith(dirPath)) {
          throw new IOException("Invalid zip entry " + currentFile);
        }
        final File destinationParent = destFile.getParentFile();
        // Parents are created for each entry, because a zip need not list an entry's directory
        // before the entry itself.
        destinationParent.mkdirs();

        if (!entry.isDirectory()) {
          // Counts regular files only, while size also counts directory entries, so the label
          // shows something like 3/10.
          fileProgress++;
          // Reset for each file, so the first chunk of a new file reports again and the label
          // moves to the new file number.
          fileProgressSnapshot = 0;
          int currentByte;
          try (
            BufferedInputStream is = new BufferedInputStream(file.getInputStream(entry));
            FileOutputStream fos = new FileOutputStream(destFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE)) {

            while ((currentByte = is.read(buffer, 0, BUFFER_SIZE)) != -1) {
              dest.write(buffer, 0, currentByte);
              progress += currentByte;
              // An overall percentage, not a per-file one: after 250 of 1000 bytes it is 25. It is
              // computed in long so progress * 100 cannot overflow on large archives.
              int progressPercent = (int) ((progress * 100) / progressTotal);

              if (progressPercent > fileProgressSnapshot) {
                listener.onUpdate(progressPercent, R.string.extract_file, fileProgress + "/" + size);
                fileProgressSnapshot = progressPercent;
              }
            }

            dest.flush();
          }
        }
      }
    }

    // Reached only after every entry has been written; if extraction throws, the archive stays
    // until the next prepareBaseDirectory.
    zipFile.delete();
  }

  /**
   * Wraps a response body so that each read through its source reports a percentage of
   * contentLength; the content type and length pass through unchanged.
   */
  private static class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final DownloadAndExtractListener progressListener;
    private BufferedSource bufferedSource;

    ProgressResponseBody(final ResponseBody responseBody, final DownloadAndExtractListener progressListener) {
      this.responseBody = responseBody;
      this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
      return responseBody.contentType();
    }

    @Override
    public long contentLength() {
      return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
      // Created once and cached, so repeated source() calls return the same stream and the running
      // byte total is not restarted.
      if (bufferedSource == null) {
        bufferedSource = Okio.buffer(source(responseBody.source()));
      }
      return bufferedSource;
    }

    private Source source(Source source) {
      return new ForwardingSource(source) {
        long totalBytesRead = 0L;

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
          long bytesRead = super.read(sink, byteCount);
          // End of stream (-1) adds nothing. For example, 512 of 2048 bytes reports 25. An unknown (-1)
          // or zero length reports nothing.
          totalBytesRead += (bytesRead != -1) ? bytesRead : 0;
          if (responseBody.contentLength() > 0) progressListener.onUpdate((int)(100 * totalBytesRead / responseBody.contentLength()), R.string.downloading, null);
          return bytesRead;
        }
      };
    }
  }
}
