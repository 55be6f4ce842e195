/*
 * Sends multipart/form-data POST requests over HTTPS through a caller-supplied SSLContext, and
 * returns the response either as text or as a temporary .pdf file. Both public methods build the
 * same body: one text part per map entry, then a closing delimiter. sendHttpsFilePost can also add
 * one file part, whose bytes come from Util.readFile. Each method writes and closes the request
 * body before it opens the response stream.
 */
package br.gov.am.sefaz.util.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnection {

    /**
     * The value is in milliseconds, the unit setConnectTimeout expects, so it means 30 seconds.
     */
    public static final int TIMEOUT = 30000;
    private static final String TWO_HYPHENS = "--";
    /**
     * Each part starts with "--*****" and the body ends with "--*****--". The same string goes
     * into the Content-Type header, so changing it here keeps both in step.
     */
    private static final String BOUNDARY = "*****";
    private static final String CRLF = "\r\n";
    /**
     * Left open after name=" so that callers append the field name and the closing quote.
     */
    private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"";
    private static final Logger LOGGER = Logger.getLogger(HttpsConnection.class.getName());

    private HttpsConnection() {
    }

    /**
     * Sends params as text parts and, only when paramFileName is non-null, fileUpload as a part
     * named paramFileName. Returns the response body decoded as UTF-8. timeout is unboxed for
     * setConnectTimeout, so a null timeout throws NullPointerException.
     */
    public static String sendHttpsFilePost(String strUrl, Map<String, String> params, String paramFileName,
            File fileUpload, SSLContext sslContext, Integer timeout) throws IOException {
        String key;
        String value;
        String fileName;

        final StringBuilder sb = new StringBuilder();
        URL url = new URL(strUrl);
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();

        // The handshake uses whatever keys and trust material the caller's SSLContext was
        // initialised with.
        urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Cache-Control", "no-cache");

        urlConn.setConnectTimeout(timeout);
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);

        urlConn.setUseCaches(false);
        urlConn.setDefaultUseCaches(true);

        urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        // Send POST output.
        DataOutputStream printOut = new DataOutputStream(urlConn.getOutputStream());
        // For the entry ("a","1") this writes "--*****", then Content-Disposition: form-data;
        // name="a", the Content-Type line, a blank line and "1". writeBytes keeps only the low
        // byte of each char, so characters above U+00FF do not survive.
        for (Map.Entry<String, String> param : params.entrySet()) {
            key = param.getKey();
            value = param.getValue();

            printOut.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            printOut.writeBytes(CONTENT_DISPOSITION + key + "\"" + CRLF);
            printOut.writeBytes("Content-Type: text/plain;charset=ISO-8859-1" + CRLF);
            printOut.writeBytes(CRLF);
            printOut.writeBytes(value);
            printOut.writeBytes(CRLF);
        }

        if (paramFileName != null) {

            // The filename attribute comes from fileUpload.getName(), which is the last path
            // segment only.
            fileName = fileUpload.getName();
            printOut.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            printOut.writeBytes(CONTENT_DISPOSITION + paramFileName + "\";filename=\"" + fileName + "\"" + CRLF);
            printOut.writeBytes(CRLF);
            // An empty file makes Util.readFile return null, and write(null) throws
            // NullPointerException.
            printOut.write(Util.readFile(fileUpload));
            printOut.writeBytes(CRLF);
        }
        printOut.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
        printOut.writeBytes(CRLF);

        printOut.flush();
        // The body must be complete before getInputStream, which sends the request and waits for
        // the reply.
        printOut.close();

    // Read response

        try (BufferedReader is = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), StandardCharsets.UTF_8))) {
            int ch;
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }
        } catch (IOException ioe) {
            LOGGER.log(Level.INFO, ioe.getMessage(), ioe);
            throw ioe;
        }
        return sb.toString();
    }

    // Return a PDF file as FILE
    public static File getFile(String strUrl, Map<String, String> params, SSLContext sslContext, Integer timeout) throws IOException {
        String key;
        String value;

        File file = null;
        FileOutputStream outputStream = null;
        int read = 0;
        byte[] bytes = new byte[1024];

        URL url = new URL(strUrl);
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();

        urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Cache-Control", "no-cache");

        urlConn.setConnectTimeout(timeout);
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);

        urlConn.setUseCaches(false);
        urlConn.setDefaultUseCaches(true);

        urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

        // Send POST output.
        DataOutputStream printOut = new DataOutputStream(urlConn.getOutputStream());
        for (Map.Entry<String, String> param : params.entrySet()) {
            key = param.getKey();
            value = param.getValue();

            printOut.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            printOut.writeBytes(CONTENT_DISPOSITION + key + "\"" + CRLF);
            printOut.writeBytes("Content-Type: text/plain;charset=ISO-8859-1" + CRLF);
            printOut.writeBytes(CRLF);
            printOut.writeBytes(value);
            printOut.writeBytes(CRLF);
        }

        printOut.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
        printOut.writeBytes(CRLF);

        printOut.flush();
        printOut.close();

    // Read response
        try (InputStream is = urlConn.getInputStream()) {
            // The file is created only once the response stream has opened, so a failed connection
            // leaves no file behind.
            file = File.createTempFile("tmp", ".pdf");
            outputStream = new FileOutputStream(file);

            while ((read = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            throw ex;
        } finally {
            // The stream is closed on success and on failure. A failure partway through the copy
            // leaves a partly written file.
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return file;
    }
}
