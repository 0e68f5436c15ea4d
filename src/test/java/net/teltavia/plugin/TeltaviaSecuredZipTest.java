/*
 * Calls the TeltaviaSecuredZip plug-in through PluginHost to zip a file with a password, unzip it
 * again and report failures, then inspects the written archive with zip4j. The last test builds an
 * unencrypted archive with java.util.zip whose second entry names a path in the parent folder.
 */
package net.teltavia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeltaviaSecuredZipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject request(File file, String password, File destination) throws Exception {
        return new JSONObject().put("filePath", "file://" + file).put("password", password)
                .put("fileDestination", "file://" + destination);
    }

    private static void assertAnswer(PluginHost host, PluginResult.Status status, String key, String value) throws Exception {
        PluginResult result = host.nextResult();
        assertEquals(status.ordinal(), result.getStatus());
        // Each answer is JSON with a key named after the action, "zipping" or "unzipping", holding
        // "success" or "failure".
        assertEquals(value, new JSONObject(result.getMessage()).getString(key));
    }

    @Test
    public void zipsWithAPasswordAndUnzipsWithIt() throws Exception {
        byte[] config = "{\"lights\":[1,2,3]}".getBytes("UTF-8");
        File original = folder.newFile("config.lap");
        Files.write(original.toPath(), config);
        File zip = folder.newFile("config.zip");
        // The destination already holds other bytes; after zipping it is expected to be an
        // AES-encrypted archive.
        Files.write(zip.toPath(), "an older file".getBytes("UTF-8"));
        File target = folder.newFolder("target");
        PluginHost host = PluginHost.start();

        assertTrue(host.exec("TeltaviaSecuredZip", "secureZipFile", request(original, "s3cret", zip)));
        assertAnswer(host, PluginResult.Status.OK, "zipping", "success");
        assertTrue(new ZipFile(zip).isEncrypted());
        assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) new ZipFile(zip).getFileHeaders().get(0)).getEncryptionMethod());

        assertTrue(host.exec("TeltaviaSecuredZip", "secureUnzipFile", request(zip, "s3cret", target)));
        assertAnswer(host, PluginResult.Status.OK, "unzipping", "success");
        // The entry is extracted under its own name, config.lap, into the target folder.
        assertArrayEquals(config, Files.readAllBytes(new File(target, "config.lap").toPath()));

        // A wrong password when unzipping, and a missing source when zipping, each end in an ERROR
        // answer.
        host.exec("TeltaviaSecuredZip", "secureUnzipFile", request(zip, "wrong", folder.newFolder("other")));
        assertAnswer(host, PluginResult.Status.ERROR, "unzipping", "failure");
        host.exec("TeltaviaSecuredZip", "secureZipFile", request(new File(folder.getRoot(), "missing.lap"), "s3cret", zip));
        assertAnswer(host, PluginResult.Status.ERROR, "zipping", "failure");

        // An action the plug-in does not know makes execute return false.
        assertFalse(host.exec("TeltaviaSecuredZip", "secureCopy", request(zip, "s3cret", target)));
    }

    @Test
    public void refusesAnEntryThatClimbsOutOfTheTargetFolder() throws Exception {
        File zip = folder.newFile("climbing.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"inside.lap", "../escaped.lap"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        File target = folder.newFolder("target");

        PluginHost.start().exec("TeltaviaSecuredZip", "secureUnzipFile", request(zip, "s3cret", target));

        // Not even the harmless entry is written, so the whole archive is refused, and nothing
        // appears in the target's parent either.
        assertEquals(0, target.list().length);
        assertFalse(new File(folder.getRoot(), "escaped.lap").exists());
    }
}
