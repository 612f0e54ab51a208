/*
 * Downloads one file per intent into the public Downloads folder and reports progress in a
 * notification. onHandleIntent builds a query URL from the parameters, then calls createFile,
 * which sends a HEAD request to learn the server's file name and content type and picks a free
 * path. It then POSTs to the same URL and streams the body to that file in 8192-byte chunks.
 * progressChange turns each new percentage into a notification update and, at 100, makes the
 * notification open the file and registers it with the system download manager. Requests run one
 * at a time on the service's worker thread, and the instance fields carry the current download's
 * state between these methods.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadManager extends IntentService {
    /**
     * fileLength holds the Content-Length of the current download, which is -1 while the server
     * sends none.
     */
    int CHUNK_SIZE = 8192, fileLength;
    File downloadFile;
    String fileName;
    String mimetype;
    /**
     * The last percentage posted, so the same percentage is not posted twice.
     */
    private int lastupdate = 0;
    /**
     * Static, so ids keep rising across service instances in the process; each download, failed or
     * not, uses the current value and then moves it on.
     */
    public static int currentID = 1;
    NotificationManager notifyManager;
    HttpURLConnection connection;
    NotificationCompat.Builder nBuilder;
    android.app.DownloadManager downloadManager;
    String NOTIFICATION_CHANNEL = "default";


    public DownloadManager() {
        super("DownloadManager");
    }

    /**
     * Appends each parameter as key=encoded value after "?" and then drops the last character. For
     * {id=7} on base this gives base?id=7; a null or empty map drops only the "?", so the URL
     * comes back unchanged. A value that fails to encode is skipped.
     */
    public String buildUrl(String url, HashMap<String, String> hashmap) {
        StringBuilder s = new StringBuilder(url + "?");
        try {
            Iterator itr = hashmap.keySet().iterator();
            while (itr.hasNext()) {
                try {
                    String next = (String) itr.next();
                    s.append(next + "=" + URLEncoder.encode(hashmap.get(next), "UTF-8") + "&");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally means this method yields a string even after an exception.
            return s.substring(0, s.length() - 1);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra("url");
        // DownloadFile writes this as a Serializable extra; a null map is handled by buildUrl.
        HashMap<String, String> hashMap = (HashMap<String, String>) intent.getSerializableExtra("parameters");
        // Only a fallback; createFile replaces it when the server sends a Content-Disposition
        // header.
        fileName = intent.getStringExtra("filename");
        // Each download starts its progress afresh, even in the same service instance.
        lastupdate = 0;


        try {
            URL Url = new URL(buildUrl(url, hashMap));
            downloadFile = createFile(Url);
            // A null file means the HEAD step failed before a path was chosen; then nothing is
            // downloaded and no notification appears.
            if (downloadFile != null) {
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                initChannels(this);
                nBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);
                nBuilder.setContentTitle(downloadFile.getName())
                        .setContentText("Downloading")
                        .setOngoing(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentInfo("0%");

                // Starts as a determinate bar at 0 of 100.
                nBuilder.setProgress(100, 0, false);
                notifyManager.notify(currentID, nBuilder.build());

                // A second connection, separate from the HEAD one in createFile, fetches the body
                // with the same auth token.
                connection = (HttpURLConnection) Url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", Utilities.getAuthToken(getBaseContext(), null));
                // getContentLength returns -1 when the header is absent.
                fileLength = connection.getContentLength();
                FileOutputStream fileOutputStream = new FileOutputStream(downloadFile);
                InputStream in = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[CHUNK_SIZE];
                long total = 0;
                int count;
                // Each chunk is counted before it is written. With fileLength 20000, a first read
                // of 8192 bytes gives (8192*100)/20000 = 40 percent; total is a long, so total*100
                // does not overflow for large files.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // publishing the progress.... (none while the server sends no length)
                    int progress = fileLength > 0 ? (int) ((total * 100) / fileLength) : 0;
                    progressChange(progress);
                    // writing data to file
                    fileOutputStream.write(data, 0, count);
                }

                // Without a length the loop posted only 0, so the size given to the system record
                // becomes the number of bytes received.
                if (fileLength < 0)
                    fileLength = (int) total;
                // Finishes the notification when the loop did not reach 100; if it already did,
                // lastupdate is 100 and this call does nothing.
                progressChange(100);
                connection.disconnect();

            }

        } catch (Exception e) {
            e.printStackTrace();
            // A non-null builder means a progress notification was posted, so it is turned into a
            // failure notice under the same id; otherwise a new failure notice is built.
            if (nBuilder != null) {
                nBuilder
                        .setContentText("Download Failed")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentInfo("");
                nBuilder.setAutoCancel(true);
                notifyManager.notify(currentID, nBuilder.build());
                nBuilder.setAutoCancel(true);
            } else {
                notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                initChannels(this);
                nBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);
                nBuilder.setContentText("Download Failed")
                        .setContentTitle("Acme School ERP Admin End")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentInfo("File Not Found");
                nBuilder.setAutoCancel(true);
                notifyManager.notify(currentID, nBuilder.build());
                nBuilder.setAutoCancel(true);
            }
        } finally {
            // Runs after success and failure alike, so the next download does not reuse this
            // notification.
            currentID++;
        }

    }

    /**
     * progress is a percentage from 0 to 100. The notification is updated only when the percentage
     * changes, which caps updates at about 101 per download.
     */
    void progressChange(int progress) {
        Log.d("PROGRESS", "" + progress);
        // For example, chunks giving 40, 40 and 81 post 40 and 81 only.
        if (lastupdate != progress) {
            lastupdate = progress;
            // Below 100 only the bar and the percentage text change; at 100 the notification
            // becomes a tap-to-open completion notice.
            if (progress < 100) {
                nBuilder.setProgress(100, progress, false).setContentInfo(progress + "%");
                notifyManager.notify(currentID, nBuilder.build());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI comes from a FileProvider whose authority is the package name plus
                // ".provider", and the read grant lets the viewing app open it; the MIME type is
                // the one read from the HEAD response.
                intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", downloadFile),
                        mimetype);


                // Request code 0 with FLAG_UPDATE_CURRENT means each completion replaces the
                // extras of the same pending intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                try {
                    // Blocks the worker thread for one second before the completion update; an
                    // interrupt is ignored.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }

                nBuilder.setContentText("Download Complete")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentInfo("");
                nBuilder.setAutoCancel(true);
                nBuilder.setContentIntent(pendingIntent);
                notifyManager.notify(currentID, nBuilder.build());
                // The record gets the file's name, MIME type, absolute path and size, and the
                // final false asks the system not to post its own notification.
                downloadManager = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Registers the file in the system download list, with the size taken from the
                // Content-Length header, or the bytes received when the server sent none.
                downloadManager.addCompletedDownload(downloadFile.getName(), "Attachment downloaded from Acme", true, mimetype, downloadFile.getAbsolutePath(), fileLength, false);
            }
        }
    }

    /**
     * Channels exist only from Android O on, so earlier versions return at once; creating an
     * existing channel id again only updates its name and description.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        CharSequence name = "Default channel";
        String description = "Channel description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns the path to write to, or null if the HEAD request or header parsing throws before a
     * path is set. As side effects it sets fileName from the header and mimetype from
     * Content-Type.
     */
    private File createFile(URL url) {
        File file = null;
        try {

            String authToken = Utilities.getAuthToken(getBaseContext(), null);

            // Kept in the shared connection field and disconnected before onHandleIntent opens its
            // own.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Authorization", authToken);

            // Logs every header, one entry per value.
            Map<String, List<String>> map = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                for (String val : entry.getValue()) {
                    Log.d(entry.getKey(), val);
                }
            }

            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null) {
                // extracts file name from header field
                String fname = "filename=";
                // Quotes are removed, then the text after "filename=" is taken. For attachment;
                // filename="report/1.pdf" this yields report-1.pdf, since a slash would act as a
                // directory separator in the path. A header without "filename=" leaves one array
                // element, so this throws and the method returns null.
                String[] array = disposition.replaceAll("\"", "").split(fname);
                fileName = array[1];
                fileName = fileName.replaceAll("/", "-");
            }
            // Null when the header is missing; it is passed on as the MIME type unchanged.
            mimetype = connection.getHeaderField("Content-Type");
            connection.disconnect();

            // Creates the public Downloads folder when it is absent.
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (!downloadDirectory.exists()) {
                downloadDirectory.mkdirs();
            } else {
                Log.d("DOWNLOAD", "DIR EXISTS");
            }

            file = new File(downloadDirectory.getPath(), fileName);
            // A taken name gets a counter before the extension: when a.pdf exists the loop tries
            // a(1).pdf, a(2).pdf and so on, stopping at the first free name. Only the text before
            // the first dot and the part after it form the new name.
            if (file.exists()) {
                String names[] = file.getName().split("\\.");
                for (int i = 1; i > 0; i++) {
                    file = new File(downloadDirectory.getPath(), names[0] + "(" + i + ")." + names[1]);
                    if (!file.exists()) {
                        break;
                    }

                }
            }

            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
