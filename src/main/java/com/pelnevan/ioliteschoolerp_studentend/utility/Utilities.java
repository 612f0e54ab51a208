package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.pelnevan.ioliteschoolerp_studentend.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers shared by several screens.
 */
public class Utilities {

    /**
     * Returns the token stored at login for the current student, or "" when there is none (before
     * the first login). It only reads the preferences, so it is safe on the main thread. pd is not
     * used.
     */
    public static String getAuthToken(Context context, ProgressDialog pd) {
        String studentID = context.getSharedPreferences(context.getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID", "");
        return context.getSharedPreferences(context.getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE).getString("authToken", "");
    }

    /**
     * Compares the app's versionCode with the minimum the server accepts. Below it, a dialog asks
     * for an update and the intent is not started. Otherwise the intent, if not null, is started.
     */
    public static void checkBuildVersion(Intent intent, int minAndroid, int maxAndroid, Activity activity) {
        try {
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (versionCode < minAndroid) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Update required")
                        .setMessage("This version of the app is no longer supported. Please update the app to continue.")
                        .setCancelable(false)
                        .setPositiveButton("OK", null);
                builder.create().show();
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    }

    /**
     * Renders an HTML string for a TextView. null is shown as empty text.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null)
            html = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    /**
     * Caldroid takes a Drawable per date. This turns a map of colour resource ids into one
     * ColorDrawable per date (a Drawable must not be shared between views). A null map gives null,
     * which Caldroid ignores.
     */
    public static HashMap<Date, Drawable> getColorDrawables(Context context, HashMap<Date, Integer> colorIds) {
        if (colorIds == null)
            return null;
        HashMap<Date, Drawable> drawables = new HashMap<>();
        for (Map.Entry<Date, Integer> entry : colorIds.entrySet())
            drawables.put(entry.getKey(), new ColorDrawable(ContextCompat.getColor(context, entry.getValue())));
        return drawables;
    }
}
