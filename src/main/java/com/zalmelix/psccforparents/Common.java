/*
 * Static helpers with no state of their own, used across the screens. The cache helpers read and
 * write UTF-8 text files in the app's private files folder and report failure as false, null or 0
 * rather than throwing. The download helpers queue a URL with the system DownloadManager into the
 * public Downloads folder. downloadCompleted later looks up the download id, toasts the outcome
 * and can open the file through openApp, which shares it through this app's FileProvider. readAll
 * is the stream reader behind readFile and API.POST's reply.
 */
package com.zalmelix.psccforparents;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

/**
 * Static helpers shared by the screens: the app's files folder, connectivity, the JSON cache
 * files, and downloads into the public Downloads folder.
 */
public class Common {

    /**
     * This is private internal storage, and every cache helper resolves file names against it.
     */
    public static String getAppDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * True when there is no active network, or the active one is not connected.
     */
    public static boolean isOffline(Context context) {
        // Uses the older NetworkInfo API; a missing service counts as offline, so callers skip
        // network work.
        ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmManager == null) return true;

        NetworkInfo niActive = cmManager.getActiveNetworkInfo();
        return niActive == null || !niActive.isConnected();
    }

    //############_Cache files in the app's folder_##############################################
    public static boolean writeFile(Context context, String sName, String sContent) {
        try {
            // FileOutputStream truncates an existing file, so each write replaces the whole cached
            // content; a null sContent throws and is reported as false.
            OutputStream osFile = new FileOutputStream(new File(getAppDir(context), sName));
            try {
                osFile.write(sContent.getBytes("UTF-8"));
            } finally {
                osFile.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The file's content, or null when the file is absent or cannot be read.
     */
    public static String readFile(Context context, String sName) {
        try {
            File objFile = new File(getAppDir(context), sName);
            // An absent file returns null, while an existing empty file returns "", so callers can
            // tell no cache from an empty one.
            if (!objFile.exists()) return null;

            InputStream isFile = new FileInputStream(objFile);
            try {
                return new String(readAll(isFile), "UTF-8");
            } finally {
                isFile.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Last-modified time in ms, or 0 when the file is absent or anything fails (a null context
     * included: pages may ask before their view exists).
     */
    public static long getModifiedTime(Context context, String sName) {
        try {
            File objFile = new File(getAppDir(context), sName);
            // lastModified is in milliseconds since the epoch, so it compares directly with
            // System.currentTimeMillis().
            return objFile.exists() ? objFile.lastModified() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static byte[] readAll(InputStream isInput) throws java.io.IOException {
        ByteArrayOutputStream baosBuffer = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; any IOException propagates, and the callers
        // here turn it into "" or null.
        byte[] bChunk = new byte[8192];
        int iRead;
        while ((iRead = isInput.read(bChunk)) != -1) baosBuffer.write(bChunk, 0, iRead);
        return baosBuffer.toByteArray();
    }

    //############_Downloads_####################################################################
    public static File getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The URL's file name, e.g. ".../files/Fee%20Voucher.pdf?v=2" gives "Fee Voucher.pdf".
     */
    public static String getUrlFileName(String sURL) {
        // A null URL gives "", so callers always get a string.
        if (sURL == null) return "";

        String sName = sURL;
        int iQuery = sName.indexOf('?');
        // The query is cut first so a '/' inside it cannot shift the name, e.g. "a/b.pdf?x=c/d"
        // gives "b.pdf".
        if (iQuery >= 0) sName = sName.substring(0, iQuery);
        // With no '/', lastIndexOf is -1 and the whole string is kept; a URL ending in '/' gives
        // "".
        sName = sName.substring(sName.lastIndexOf('/') + 1);

        try {
            // URLDecoder also turns '+' into a space, e.g. "Fee+Voucher.pdf" gives "Fee
            // Voucher.pdf"; a malformed % escape throws and leaves the raw name.
            sName = URLDecoder.decode(sName, "UTF-8");
        } catch (Exception ignored) {}

        return sName;
    }

    public static void addToDownloads(Context context, String sURL) {
        String sName = getUrlFileName(sURL);

        try {
            // A URL that is not HTTP or HTTPS makes the Request constructor throw, which lands in
            // the catch as "Download failed".
            DownloadManager.Request objRequest = new DownloadManager.Request(Uri.parse(sURL));
            objRequest.setTitle(sName);
            objRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            objRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sName);

            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The id that enqueue returns is not kept; downloadCompleted gets the id from the
            // completion broadcast instead.
            dManager.enqueue(objRequest);
        } catch (Exception e) {
            Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
            return;
        }

        // Shown only after enqueue succeeded; the early return in the catch keeps a failure from
        // showing both toasts.
        Toast.makeText(context, "Downloading " + sName + " ...", Toast.LENGTH_LONG).show();
    }

    public static void downloadCompleted(Activity activity, Context context, long lID) {
        // This form passes false, so it only announces the download and never opens the file.
        downloadCompleted(activity, context, lID, false);
    }

    /**
     * Called from the DownloadManager completion broadcast. A finished download is announced and,
     * when bOpen is true, opened; a failed one says so; an id the DownloadManager does not know
     * (e.g. -1) is ignored.
     */
    public static void downloadCompleted(Activity activity, Context context, long lID, boolean bOpen) {
        DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dManager == null) return;

        // Filtering by one id gives at most one row; an unknown id gives an empty cursor, which
        // moveToFirst below catches.
        Cursor objCursor = dManager.query(new DownloadManager.Query().setFilterById(lID));
        if (objCursor == null) return;

        try {
            if (!objCursor.moveToFirst()) return;

            // Other statuses, such as pending, running or paused, fall through with no message.
            int iStatus = objCursor.getInt(objCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if (iStatus == DownloadManager.STATUS_SUCCESSFUL) {
                String sLocalUri = getColumn(objCursor, DownloadManager.COLUMN_LOCAL_URI);
                // getPath turns the stored local URI into the filesystem path passed to openApp.
                String sPath = sLocalUri == null ? null : Uri.parse(sLocalUri).getPath();

                String sName = getColumn(objCursor, DownloadManager.COLUMN_TITLE);
                // The title set in addToDownloads is preferred; only an empty or missing one falls
                // back to the file's own name.
                if ((sName == null || sName.equals("")) && sPath != null) sName = new File(sPath).getName();

                Toast.makeText(context, sName + " has been Downloaded", Toast.LENGTH_LONG).show();

                // The activity, when given, is the starting context; openApp adds
                // FLAG_ACTIVITY_NEW_TASK, so a non-activity context also works.
                if (bOpen && sPath != null) openApp(activity != null ? activity : context, sPath);
            }
            else if (iStatus == DownloadManager.STATUS_FAILED) {
                Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
            }
        } finally {
            // Closed on every path, the early return for an empty cursor included.
            objCursor.close();
        }
    }

    public static String getColumn(Cursor objCursor, String sColumn) {
        int iIndex = objCursor.getColumnIndex(sColumn);
        // A missing column (index -1) gives null instead of being read.
        return iIndex < 0 ? null : objCursor.getString(iIndex);
    }

    /**
     * Shows the file in another app through this app's FileProvider.
     */
    public static void openApp(Context context, String sPath) {
        try {
            File objFile = new File(sPath);
            // The authority is the package name plus ".provider" and has to match this app's
            // declared provider; a file outside the provider's configured folders makes
            // getUriForFile throw, which the generic catch reports as App.ERROR_MSG.
            Uri uFile = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", objFile);

            String sName = objFile.getName();
            String sExtension = sName.lastIndexOf('.') >= 0 ? sName.substring(sName.lastIndexOf('.') + 1).toLowerCase() : "";
            String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
            if (sMimeType == null) sMimeType = "*/*";

            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.setDataAndType(uFile, sMimeType);
            // The read grant lets the receiving app open the content URI, and NEW_TASK lets the
            // call start from a non-activity context.
            objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(objIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No App found to open this file", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, App.ERROR_MSG, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when writing to storage is allowed; otherwise asks for it (the answer arrives in the
     * activity's onRequestPermissionsResult with App.STORAGE_PERMISSIONS) and returns false.
     */
    public static boolean checkWritePermission(Context context, Activity activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        // With a null activity nothing is requested, and the caller only gets false.
        if (activity != null)
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, App.STORAGE_PERMISSIONS);

        return false;
    }
}
