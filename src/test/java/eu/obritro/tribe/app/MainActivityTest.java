/*
 * Runs MainActivity under Robolectric to check three things: Cordova loads its launch page, the
 * background flag sends the task back, and .lap files offered by VIEW intents are copied to
 * internal.config.lap in the external files folder. Content URIs are answered by OtherAppProvider,
 * which reads the files that otherAppFile writes into a temporary folder. The static folder field
 * links the two and must be set before the provider is registered. Each intent is first routed
 * through the package manager against the manifest, then the activity is built with that same
 * intent.
 */
package eu.obritro.tribe.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    /** Another app's provider: it answers the stream of a file of its own, and a display name for first.lap only. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Shared by every instance of the provider; openFile resolves each URI's last path segment
         * inside it.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has the DISPLAY_NAME column but gets a row only for first.lap, so
            // a query for second.lap comes back empty and that import has to work without a
            // display name.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("first.lap")) {
                cursor.addRow(new Object[] {uri.getLastPathSegment()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only; a name with no file in the folder makes ParcelFileDescriptor.open
            // throw FileNotFoundException.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream"; // what FileProvider answers for an unknown extension
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File otherAppFile(String name, String content) throws Exception {
        File file = otherApp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** The activity that Android routes the intent to. */
    private static ActivityInfo handler(Intent intent) {
        // Flags 0 resolve as for a plain startActivity; null is returned when no activity's filter
        // matches, as the .txt case expects.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo;
    }

    private static String imported(MainActivity activity) throws Exception {
        // The import is expected at this fixed name whatever the source file was called; null
        // means nothing has been imported yet.
        File file = new File(activity.getExternalFilesDir(null), "internal.config.lap");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void startsCordovaWithTheLaunchPageOfConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(100); // the id Cordova gives its web view
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        Intent inBackground = new Intent(activity, MainActivity.class).putExtra("cdvStartInBackground", true);
        MainActivity background = Robolectric.buildActivity(MainActivity.class, inBackground).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
    }

    @Test
    public void importsALapFileOfferedByAnotherAppAtStartAndWhileRunning() throws Exception {
        OtherAppProvider.folder = otherApp.getRoot();
        // The authority has to match the one in the content URIs below, or the resolver finds no
        // provider for them.
        Robolectric.setupContentProvider(OtherAppProvider.class, "other.app.files");
        otherAppFile("first.lap", "first config");
        otherAppFile("second.lap", "second config");
        Uri firstUri = Uri.parse("content://other.app.files/first.lap");
        // The type comes from the provider's getType, so the intent carries
        // application/octet-stream and the manifest's filter has to accept that type with a
        // content URI.
        Intent first = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(firstUri, RuntimeEnvironment.getApplication().getContentResolver().getType(firstUri));

        ActivityInfo target = handler(first);
        assertEquals(MainActivity.class.getName(), target.name);
        // Single-top launch mode lets a second VIEW intent reach the running activity's
        // onNewIntent, which controller.newIntent simulates below.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("first config", imported(controller.get()));

        // The second import replaces the first in the same target file.
        controller.newIntent(view(Uri.parse("content://other.app.files/second.lap")));
        assertEquals("second config", imported(controller.get()));
    }

    @Test
    public void copiesFileUrisFromOutsideTheAppsDataFolderOnly() throws Exception {
        File outside = otherAppFile("shared.lap", "shared config");
        assertEquals(MainActivity.class.getName(), handler(view(Uri.fromFile(outside))).name);
        // A file URI of the same form resolves to MainActivity for the .lap name but to no
        // activity for x.txt.
        assertNull(handler(view(Uri.fromFile(otherAppFile("x.txt", "x")))));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, view(Uri.fromFile(outside))).setup();
        MainActivity activity = controller.get();
        assertEquals("shared config", imported(activity));

        File inside = new File(activity.getFilesDir(), "own.lap");
        Files.write(inside.toPath(), "own config".getBytes(StandardCharsets.UTF_8));
        controller.newIntent(view(Uri.fromFile(inside)));
        // Still the shared file's content, so a file URI inside the app's own data folder is not
        // copied.
        assertEquals("shared config", imported(activity));
    }
}
