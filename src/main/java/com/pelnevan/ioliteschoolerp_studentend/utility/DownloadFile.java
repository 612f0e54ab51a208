/*
 * Starts a file download in the background: it shows a short toast and hands the URL, the query
 * parameters and a file name to the DownloadManager service as intent extras.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.HashMap;

public class DownloadFile
{
    public static void downloadFile(Context context, String URL, HashMap<String, String> map, String name)
    {
        Toast.makeText(context, "Downloading File", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, DownloadManager.class);
        intent.putExtra("url", URL);
        // The HashMap goes in as a Serializable extra, which the service reads back with
        // getSerializableExtra.
        intent.putExtra("parameters", map);
        // The service uses this name only when the server sends no Content-Disposition header.
        intent.putExtra("filename", name);
        context.startService(intent);
    }
}
