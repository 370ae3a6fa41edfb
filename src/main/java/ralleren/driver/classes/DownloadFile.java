/*
 * Downloads the first link on a background thread and acts on the result on the main thread. A
 * failure goes to the ExceptionListener with its reason from error; a file ending in .apk is
 * opened in the package installer; any other file is only left in the cache's updates folder.
 */
package ralleren.driver.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import ralleren.driver.interfaces.ExceptionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the app from its link into the app's cache and hands a downloaded
 * package (.apk) to the package installer.
 */
public class DownloadFile extends AsyncTask<String, Void, File> {

    private final Context context;
    private final ExceptionListener exceptionListener;
    /**
     * Written in doInBackground and read only in onPostExecute, which AsyncTask runs after it.
     */
    private String error;

    public DownloadFile(Context context, ExceptionListener exceptionListener) {
        this.context = context;
        this.exceptionListener = exceptionListener;
    }

    @Override
    protected File doInBackground(String... links) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(links[0]);
            connection = (HttpURLConnection) url.openConnection();
            // Any status but 200, such as 404, is a failure, and no file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + connection.getResponseCode() + " for " + links[0];
                return null;
            }
            File dir = new File(context.getCacheDir(), "updates");
            dir.mkdirs();
            // The name is the last segment of the URL path, so a path of /files/driver.apk saves
            // updates/driver.apk and replaces an earlier copy.
            File file = new File(dir, new File(url.getPath()).getName());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            out.close();
            in.close();
            return file;
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            exceptionListener.callBackExceptionListener("[Exception in DownloadFile] \n[" + error + "]", false);
        } else if (file.getName().endsWith(".apk")) {
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }
}
