package net.teltavia.plugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeltaviaSecuredZip extends CordovaPlugin {

    /**
     * Each execute call overwrites these fields, so they hold only the latest request; only
     * secureZipFile sets ctx.
     */
    JSONObject request;
    CallbackContext globalcallbackContext;
    String destination_file;
    String zip_password;
    Context ctx;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        globalcallbackContext = callbackContext;
        switch(action) {
            case "secureZipFile":
                ctx = cordova.getActivity().getApplicationContext();
                // The first argument is itself a JSON string, not an object; getString throws
                // JSONException if a key is missing, and execute passes that on to Cordova.
                request = new JSONObject(args.getString(0));
                String filePath = request.getString("filePath");
                zip_password = request.getString("password");
                destination_file = request.getString("fileDestination");
                boolean zipped = secureZip(filePath, destination_file, zip_password);
                JSONObject status_object = new JSONObject();
                addProperty(status_object, "zipping", zipped ? "success" : "failure");
                PluginResult pluginResult = new PluginResult(zipped ? PluginResult.Status.OK : PluginResult.Status.ERROR, status_object);
                // Keeping the callback lets the JavaScript side get further results on the same
                // callback id.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
                break;
            case "secureUnzipFile":
                request = new JSONObject(args.getString(0));
                String zip_path = request.getString("filePath");
                zip_password = request.getString("password");
                destination_file = request.getString("fileDestination");
                boolean unzipped = secureUnzip(zip_path, destination_file, zip_password);
                JSONObject object = new JSONObject();
                addProperty(object, "unzipping", unzipped ? "success" : "failure");
                PluginResult res = new PluginResult(unzipped ? PluginResult.Status.OK : PluginResult.Status.ERROR, object);
                res.setKeepCallback(true);
                callbackContext.sendPluginResult(res);
                break;
            default:
                // Cordova reports an unknown action back to the caller as invalid.
                return false;
        }
        return true;
    }

    /**
     * Returns false only on ZipException; any other exception from zip4j passes up to execute.
     */
    public boolean secureZip(String file_path, String destination_file, String password) {
        try {
            Zipper zipper = new Zipper(password);
            zipper.pack(file_path, destination_file);
            return true;
        } catch(ZipException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean secureUnzip(String file_path, String destination_file, String password) {
        try {
            Zipper zipper = new Zipper(password);
            zipper.unpack(file_path, destination_file);
            return true;
        } catch(ZipException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present; a JSONException is
     * dropped and the key is left out.
     */
    private void addProperty(JSONObject object, String key, Object value)
    {
        try {
            if (value == null)
                object.put(key, JSONObject.NULL);
            else
                object.put(key, value);
        } catch (JSONException e) {}
    }

    private class Zipper {
        private final static String EXTENSION = "lap";

        private String password;

        public Zipper(String password) {
            this.password = password;
        }

        public void pack(String inputFolderPath, String outputFilePath) throws ZipException {

            ZipParameters zipParameters = new ZipParameters();
            // The added file is compressed with Deflate at its highest level and encrypted with
            // AES-256 under the password.
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            zipParameters.setPassword(password);

            //delete old file
            File old_file = new File(outputFilePath.replace("file://", ""));
            // Deleting any existing archive first makes zip4j write a new file rather than add the
            // entry to an old archive; delete's result is ignored, so a missing file is fine.
            old_file.delete();

            Log.d("File to zip: ", inputFolderPath.replace("file://", ""));
            Log.d("Destination file: ", outputFilePath.replace("file://", ""));

            File inputFile = new File(inputFolderPath.replace("file://", ""));
            new ZipFile(outputFilePath.replace("file://", "")).addFile(inputFile, zipParameters);
        }

        public void unpack(String inputFolderPath, String outputFilePath) throws ZipException {
            Log.d("File to unzip: ", inputFolderPath.replace("file://", ""));
            Log.d("Destination file: ", outputFilePath.replace("file://", ""));

            ZipFile zipFile = new ZipFile(inputFolderPath.replace("file://", ""));
            // The password is set only for encrypted archives; a plain zip extracts without it.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            String destinationPath = outputFilePath.replace("file://", "");
            // Every entry is checked before extractAll, so nothing is written if even one entry
            // would land outside the destination.
            checkEntries(zipFile, destinationPath);
            zipFile.extractAll(destinationPath);
        }

        private void checkEntries(ZipFile zipFile, String destinationPath) throws ZipException {
            try {
                // Canonical paths resolve .. on both sides. With base /data/out, an entry named
                // ../x resolves to /data/x, fails the prefix test and throws.
                String base = new File(destinationPath).getCanonicalPath();
                // The trailing separator stops a sibling such as /data/outside from passing as a
                // child of /data/out.
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                for (Object header : zipFile.getFileHeaders()) {
                    String name = ((FileHeader) header).getFileName();
                    String target = new File(base, name).getCanonicalPath();
                    if (!target.equals(base) && !target.startsWith(prefix)) {
                        throw new ZipException("Entry is outside of the target directory: " + name);
                    }
                }
            } catch (IOException e) {
                // A path that cannot be resolved is rethrown as ZipException, so secureUnzip
                // reports failure.
                throw new ZipException(e);
            }
        }
    }
}
