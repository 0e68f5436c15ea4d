/*
 * Imports a file handed to the app through a VIEW intent, then runs the Cordova web app. onCreate
 * handles the intent that starts the activity, and onNewIntent handles one delivered to the
 * running activity. Both check for a content: or file: URI, open it through the ContentResolver
 * and pass the stream to InputStreamToFile, which overwrites internal.config.lap in the app's
 * external files directory. A file: URI is copied only when isInPrivateStorage places it outside
 * the app's data directory. getContentName only feeds the log, and failures are logged, not
 * raised.
 */
package eu.obritro.tribe.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Returns the provider's display name, or null when the provider answers no row or the result
     * has no such column.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        // Try-with-resources closes the cursor on each return; a null cursor from query is allowed
        // there and is simply not closed.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // getColumnIndex gives -1 when the provider exposes no DISPLAY_NAME column, which the
            // test below turns into null.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns true when the URI's path resolves into the application's data directory. It also
     * returns true when there is no path or canonicalisation throws, so the callers skip the copy
     * in those cases too.
     */
    private boolean isInPrivateStorage(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return true;
        }
        try {
            // Canonical paths resolve .. segments and symbolic links first, so a path that climbs
            // out with .. and back into the data directory is still recognised as inside.
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/user/0/app2 from matching the
            // data directory /data/user/0/app; the equals case covers the directory itself.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Copies the stream in 1 KB chunks, replacing any existing file, and closes both streams.
     * Errors are only logged and can leave a partial file behind.
     */
    private void InputStreamToFile(InputStream in, String file) {
        // Both resources close when the block ends; if creating the FileOutputStream throws, the
        // already-open input stream is still closed.
        try (in; OutputStream out = new FileOutputStream(new File(file))) {

            int size = 0;
            byte[] buffer = new byte[1024];

            // Each read returns at most 1024 bytes, and -1 at end of stream. Only the bytes
            // actually read are written, so a 2500-byte input ends with a partial final write
            // rather than a full buffer.
            while((size=in.read(buffer))!=-1) {
                out.write(buffer,0,size);
            }

        } catch (Exception e) {
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        String action = intent.getAction();

        Log.v("TeltaviaFileOpener","App is resumed " +  action + " " + intent.getDataString());

        // An intent with no action or another action, such as the plain one the widget's imageView
        // sends, skips the import.
        if( action != null && action.compareTo("android.intent.action.VIEW") == 0) {

            InputStream attachment = null;
            ContentResolver cr = null;

            String scheme = intent.getScheme();
            cr = getContentResolver();

            // content: URIs are copied without a location check; only the file: branch below is
            // filtered through isInPrivateStorage.
            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {

                Uri uri = intent.getData();

                String name = getContentName(cr, uri);

                Log.v("TeltaviaFileOpener", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name + " : " + this.getExternalFilesDir(null));

                try {
                    attachment = cr.openInputStream(uri);

                    InputStreamToFile(attachment, this.getExternalFilesDir(null) + "/internal.config.lap");

                } catch (FileNotFoundException fnfe) {
                    Log.e("TeltaviaFileOpener", "Cannot open " + uri + ": " + fnfe.getMessage());
                }

            } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {

                Uri uri = intent.getData();
                String name = uri.getLastPathSegment();

                Log.v("TeltaviaFileOpener", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

                // A file: URI that resolves inside the app's own data directory is not copied.
                if (!isInPrivateStorage(uri)) {
                    try {
                        attachment = cr.openInputStream(uri);

                        InputStreamToFile(attachment, this.getExternalFilesDir(null) + "/internal.config.lap");

                    } catch (FileNotFoundException fnfe) {
                        Log.e("TeltaviaFileOpener", "Cannot open " + uri + ": " + fnfe.getMessage());
                    }
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        String action = intent.getAction();

        Log.v("TeltaviaFileOpener","App is woken up");

        // Same import as in onNewIntent, applied here to the intent that created the activity.
        if( action != null && action.compareTo("android.intent.action.VIEW") == 0) {

            InputStream attachment = null;
            ContentResolver cr = null;

            String scheme = intent.getScheme();
            cr = getContentResolver();

            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {

               Uri uri = intent.getData();

                String name = getContentName(cr, uri);

                Log.v("TeltaviaFileOpener", "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name + " : " + this.getExternalFilesDir(null));

                try {
                    attachment = cr.openInputStream(uri);

                    InputStreamToFile(attachment, this.getExternalFilesDir(null) + "/internal.config.lap");

                } catch (FileNotFoundException fnfe) {
                    Log.e("TeltaviaFileOpener", "Cannot open " + uri + ": " + fnfe.getMessage());
                }

            } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {

                Uri uri = intent.getData();
                String name = uri.getLastPathSegment();

                Log.v("TeltaviaFileOpener", "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

                if (!isInPrivateStorage(uri)) {
                    try {
                        attachment = cr.openInputStream(uri);

                        InputStreamToFile(attachment, this.getExternalFilesDir(null) + "/internal.config.lap");

                    } catch (FileNotFoundException fnfe) {
                        Log.e("TeltaviaFileOpener", "Cannot open " + uri + ": " + fnfe.getMessage());
                    }
                }
            }
        }
        // The import above runs synchronously before super.onCreate and loadUrl, so
        // internal.config.lap is written before the web app starts loading.
        super.onCreate(savedInstanceState);

        // Get the extras from the launch intent
        Bundle extras = getIntent().getExtras();
        // An extra cdvStartInBackground set to true sends the task to the back right after
        // creation, while the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        loadUrl(launchUrl);
    }
}
