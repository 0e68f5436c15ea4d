/*
 * Client for an update server's HTTP JSON API. The constructor posts the current date and time to
 * the token endpoint and stores the returned token. getZipFileUrl then asks for the latest release
 * of an organization and product and builds a download URL from its file_id. Every endpoint URL is
 * built on getRootUrl, and getAnswer reads and parses each response, turning a non-200 status into
 * DFUUpdateException. getLastUpdate clears and sets fileId, and getZipFileUrl reads that field
 * right after.
 */
package net.teltavia.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DFUUpdate {
    private String fileId;
    private String token;
    private DFUConfig config;

    /**
     * Because the token is fetched here, a DFUUpdate exists only after a successful token request;
     * checked failures are rethrown as DFUUpdateException with the original message.
     */
    public DFUUpdate(DFUConfig config) throws DFUUpdateException {
        this.config = config;
        try {
            this.setTokenByPost();
        } catch (MalformedURLException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (UnsupportedEncodingException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (IOException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (ParseException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        }
    }

    public String getToken() {
        return this.token;
    }

    public String getFileId() {
        return this.fileId;
    }

    private String getRootUrl() {
        // Joins protocol, host, port and API version; API version 2, for example, gives a base
        // ending in /api/dfu/v2, and each endpoint path is appended to it.
        return this.config.getProtocol() + "://" + this.config.getHost() + ":" + this.config.getPort() + "/api/dfu/v" + this.config.getApiVersion();
    }

    private void setTokenByPost()
            throws ProtocolException, MalformedURLException,
            UnsupportedEncodingException, IOException,
            ParseException, DFUUpdateException {
        String url = this.getRootUrl() + "/token";
        JSONObject tokenObject = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        // The two formatters joined by T give a local time stamp shaped yyyy-MM-ddTHH:mm:ss, with
        // no zone offset.
        tokenObject.put("date", dateFormat.format(date) + "T" + timeFormat.format(date));
        HttpURLConnection con = createConnection(url, "POST");
        // Writing the body sends the POST; try-with-resources closes the stream before the answer
        // is read.
        try(OutputStream os = con.getOutputStream()) {
            byte[] input = tokenObject.toString().getBytes("UTF-8");
            os.write(input, 0, input.length);
        }

        JSONObject answer = getAnswer(con);
        JSONObject data = (JSONObject) answer.get("data");
        this.token = (String) data.get("token");

    }

    private String getLastUpdate(String organization, String product) throws DFUUpdateException {
        String url = this.getRootUrl() + "/release/" + organization + "/" + product + "/latest";
        // Clearing fileId first means a lookup that fails without throwing leaves it null, not a
        // value from an earlier lookup.
        this.fileId = null;

        HttpURLConnection httpCon = null;
        try {
            // The connection keeps its default settings, so this is a plain GET without the JSON
            // headers createConnection adds; a failure to open it is only logged.
            httpCon = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            Log.e("DFUUpdate", e.getMessage(), e);
        }

        JSONObject data = null;
        if(httpCon != null) {
            try {
                Log.i("DFUUpdate", "Getting the answer");
                JSONObject answer = getAnswer(httpCon);
                final JSONObject content = (JSONObject) answer.get("data");
                final JSONObject release = (JSONObject) content.get("release");
                Log.i("DFUUpdate", "Got the file id : " + release.get("file_id"));
                data = answer;
            } catch (IOException e) {
                Log.e("DFUUpdate", e.getMessage(), e);
                throw new DFUUpdateException(e.getMessage(), e.getCause());
            } catch (ParseException e) {
                Log.e("DFUUpdate", e.getMessage(), e);
                throw new DFUUpdateException(e.getMessage(), e.getCause());
            }
        } else {
            Log.e("DFUUpdate", "Connection is null");
        }
        if(data != null) {
            final Long code = (Long) data.get("code");
            // code is the code field inside the JSON body, not the HTTP status; file_id is stored
            // only when it equals 200.
            if(code == HttpURLConnection.HTTP_OK) {
                final JSONObject content = (JSONObject) data.get("data");
                final JSONObject release = (JSONObject) content.get("release");
                this.fileId = (String) release.get("file_id");
            }
        }
        return this.fileId;
    }

    private HttpURLConnection createConnection(String url, String method) throws DFUUpdateException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Output and input are both enabled, so the same connection can send a JSON body and
            // read the reply.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod(method);
            return con;
        } catch (MalformedURLException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (ProtocolException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        } catch (IOException e) {
            throw new DFUUpdateException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Reads the whole body line by line, adding back each newline, then reads the status code and
     * parses the text as one JSON object.
     */
    private JSONObject getAnswer(HttpURLConnection con) throws IOException, ParseException, DFUUpdateException {
        StringBuilder response = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String line;
        Log.i("DFUUpdate", "Start reading answer");
        while ((line = br.readLine()) != null) {
            response.append(line);
            response.append("\n");
        }
        br.close();
        Log.i("DFUUpdate", "Finishing reading answer");
        int code = con.getResponseCode();
        Log.i("DFUUpdate", "Got the response code : " + code);
        JSONParser parser = new JSONParser();
        JSONObject answer = (JSONObject) parser.parse(response.toString());

        // For a status other than 200, the thrown message combines the body's code field with
        // data.message.
        if(code != HttpURLConnection.HTTP_OK) {
            JSONObject data = (JSONObject) answer.get("data");
            String message = (String) data.get("message");
            Log.e("DFUUpdate", "Error : " + message);
            throw new DFUUpdateException("Error " + answer.get("code") + " : " + message);
        }
        Log.i("DFUUpdate", "Got the answer : " + response.toString());
        return answer;
    }

    public String getZipFileUrl(String organization, String product) throws DFUUpdateException {
        // The return value is ignored and the URL uses the fileId field instead, so if no release
        // is found it ends in /files/null.
        getLastUpdate(organization, product);
        return this.getRootUrl() + "/files/" + fileId;
    }
}
