package net.brileria.passmobile.net;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads response streams into a cache file, a file under the app's files directory or a string,
 * and posts requests while following a limited number of redirects.
 */
public class MSxChannel {
    public String _currentAppTempDirPath = "";

    public String _tempDirPath = "";

    /**
     * @param contentType type of content that originates this stream
     * @param contentEncoding if not null the stream is read as UTF-8, otherwise as ASCII
     * @param contentLength expected content size (not checked here)
     * @param response response to read contents into
     * @param request request given to response for internal operations
     */
   public void readInputStream(final InputStream inputStream, final String contentType, final String contentEncoding, final int contentLength, MSxResponse response, MSxRequest request) throws IOException, UnsupportedEncodingException {
        String encoding;
        // Only the presence of contentEncoding matters, not its value: any non-null value,
        // whatever it names, decodes as UTF-8.
        if(contentEncoding != null) {
            encoding = "UTF-8";
        }
        else {
            encoding = "ASCII";
        }
        Reader inputStreamReader = new InputStreamReader(inputStream, encoding);
        log('d', "PM_MSxChannel", "InputStream: " + inputStream.getClass());
        log('d', "PM_MSxChannel", "InputStreamReader: " + inputStreamReader.getClass());
        boolean useBufferedReader = true;
        if (useBufferedReader) {
            // Wrap in a BufferedReader
            inputStreamReader = new BufferedReader(inputStreamReader);
            log('d', "PM_MSxChannel", "BufferedReader: " + inputStreamReader.getClass());
        }
        long tsBefore = System.currentTimeMillis();
        String cacheFileName = "response.json";
        // The cache file goes to the current app temp dir if it exists, otherwise to the generic temp dir
        if (_currentAppTempDirPath.length() > 0 && new File(_currentAppTempDirPath).exists())
            cacheFileName = _currentAppTempDirPath + File.separator + cacheFileName;
        else
            cacheFileName = _tempDirPath + File.separator + cacheFileName;
        Date tsBeginRead = new Date();
        Date tsFirstByte = null;
        // FileWriter encodes with the platform default charset, which need not match the charset
        // used to decode the stream.
        BufferedWriter cacheFileWriter = new BufferedWriter(new FileWriter(new File(cacheFileName)));
        int c;
        int numBytesRead = 0;
        //
        boolean firstByteOfReply = true;
        boolean readWithBuffer = true;
        if (readWithBuffer) {
            char[] cbuf = new char[8192];
            // read(cbuf) returns a count of chars, not bytes, so numBytesRead and the logged speed
            // are in chars.
            while ((c = inputStreamReader.read(cbuf)) != -1) {
                if (firstByteOfReply) {
                    tsFirstByte = new Date(); // Needed to measure response time
                    firstByteOfReply = false;
                }
                cacheFileWriter.write(cbuf, 0, c);
                numBytesRead += c;
            }
        } else {
            while ((c = inputStreamReader.read()) != -1) {
                if (firstByteOfReply) {
                    tsFirstByte = new Date(); // Needed to measure response time
                    firstByteOfReply = false;
                }
                cacheFileWriter.write((char) c);
                numBytesRead++;
            }
        }
        cacheFileWriter.close();
        inputStreamReader.close();
        Date now_jpm = new Date();
        // tsFirstByte stays null when the stream is empty, so the response time is logged only if
        // at least one char arrived.
        if (tsFirstByte != null)
            Log.d("PM_MSxChannel", "Tempo di risposta dalla rete: " + (tsFirstByte.getTime() - tsBeginRead.getTime()) + " ms");
        Log.d("PM_MSxChannel", "Tempo di lettura dalla rete: " + (now_jpm.getTime() - tsBeginRead.getTime()) + " ms");
        long tsAfter_jpm = System.currentTimeMillis();
        double diffTime_jpm = (tsAfter_jpm - tsBefore) / 1000.0; // Calculate time in seconds
        // Example: 50000 chars in 0.25 s gives 200000 char/s. If the read takes under 1 ms,
        // diffTime is 0.0, and the double division gives Infinity (cast to Integer.MAX_VALUE) or,
        // with no chars, NaN (cast to 0).
        double trasferSpeed_jpm = numBytesRead / diffTime_jpm; // Calculate transfer speed in char/s
        int trasferSpeedRounded_jpm = (int) trasferSpeed_jpm; // Round trasfer speed
        logAlways('d', "PM_MSxChannel", "Velocità di lettura dalla rete: " +
                numBytesRead + " char" + " in " + diffTime_jpm + " s" +
                " => " + trasferSpeedRounded_jpm + " char/s");
        //
        response.setContentFile(cacheFileName, contentType, contentEncoding, request);
    }

    /**
     * Copies raw bytes one at a time; contentEncoding and contentLength do not affect the copy. It
     * always returns null, and the caller's stream is not closed here.
     */
    public String readInputStreamAsFile(InputStream inputStream, String contentEncoding, int contentLength, String fileName) throws IOException, UnsupportedEncodingException {
        int c;
        File objFileName = null;
        OutputStream objOutputStream = null;
        BufferedOutputStream objBufferedOutputStream = null;
        InputStream objInputStream = inputStream;
        // Wrap in a BufferedInputStream
        BufferedInputStream objBufferedInputStream = new BufferedInputStream(objInputStream);
        // Create output file and associated output stream
        objFileName = new File(fileName);
        objOutputStream = new FileOutputStream(objFileName);
        // Wrap in a BufferedOutputStream
        objBufferedOutputStream = new BufferedOutputStream(objOutputStream);
        // Copy the input stream to the file
        while ((c = objBufferedInputStream.read()) != -1) {
            objBufferedOutputStream.write(c); // on file
        }
        objBufferedOutputStream.flush();
        objBufferedOutputStream.close();
        return null;
    }

    /**
     * The buffer is sized from available(), and the resulting string holds exactly that many
     * bytes. The stream is closed here, and null is returned on IOException.
     */
    public String loadJSONFromAsset(InputStream inputStream, String encoding) {
        String json = null;
        try {
            // Get the file information.
            int fileSize = inputStream.available();
            // Create buffer for file.
            byte[] buffer = new byte[fileSize];
            // Read file as string.
            inputStream.read(buffer);
            // Close resource.
            inputStream.close();
            // Create string object from buffer.
            json = new String(buffer, encoding);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * The whole body is kept in memory, read one char at a time.
     */
    public String readInputStreamAsString(final InputStream inputStream, final String contentEncoding, final int contentLength) throws IOException, UnsupportedEncodingException {
        String encoding;
        if(contentEncoding != null) {
            encoding = "UTF-8";
        }
        else {
            encoding = "ASCII";
        }
        Reader inputStreamReader = new InputStreamReader(inputStream, encoding);
        logAlways('d', "PM_MSxChannel", "InputStream: " + inputStream.getClass());
        logAlways('d', "PM_MSxChannel", "InputStreamReader: " + inputStreamReader.getClass());
        boolean useBufferedReader = true;
        if (useBufferedReader) {
            // Wrap in a BufferedReader
            inputStreamReader = new BufferedReader(inputStreamReader);
            logAlways('d', "PM_MSxChannel", "BufferedReader: " + inputStreamReader.getClass());
        }
        long tsBefore = System.currentTimeMillis();
        StringBuilder objStringBuilder = new StringBuilder();
        int c;
        int numBytesRead = 0;
        while ((c = inputStreamReader.read()) != -1) {
            objStringBuilder.append((char) c);
            numBytesRead += 1;
        }
        inputStreamReader.close();
        long tsAfter_jpm = System.currentTimeMillis();
        double diffTime_jpm = (tsAfter_jpm - tsBefore) / 1000.0; // Calculate time in seconds
        double trasferSpeed_jpm = numBytesRead / diffTime_jpm; // Calculate transfer speed in char/s
        int trasferSpeedRounded_jpm = (int) trasferSpeed_jpm; // Round trasfer speed
        logAlways('d', "PM_MSxChannel", "Tempo di lettura dalla rete in memoria: " +
                numBytesRead + " char" + " in " + diffTime_jpm + " s" +
                " => " + trasferSpeedRounded_jpm + " char/s");
        //
        String textFromFile = objStringBuilder.toString();
        return textFromFile;
    }

    /**
     * filePath is resolved under getFilesDir(), and any existing file with that name is
     * overwritten.
     */
    public File readInputStreamAsFile(
            final InputStream inputStream,
            final String contentEncoding,
            final String filePath, // file name inside the app's files directory
            final int contentLength // only compared with the written length and logged
    ) throws IOException, UnsupportedEncodingException {
        File processedPath = null;
        int c;
        OutputStream outputStream;
        BufferedOutputStream objBufferedOutputStream;
        //
        processedPath = new File(MGlobal.getContext().getFilesDir().getAbsolutePath() + File.separator + filePath);
        // Create output file and associated output stream
        outputStream = new FileOutputStream(processedPath);
        // Wrap input and output stream in a BufferedInputStream and BufferedOutputStream
        BufferedInputStream objBufferedInputStream = new BufferedInputStream(inputStream);
        objBufferedOutputStream = new BufferedOutputStream(outputStream);
        // Analyze timings
        long tsBefore = System.currentTimeMillis();
        int numBytesRead = 0;
        // Copy the input stream to the file
        while ((c = objBufferedInputStream.read()) != -1) {
            objBufferedOutputStream.write(c); // on file
            numBytesRead++;
        }
        objBufferedOutputStream.flush();
        objBufferedInputStream.close();
        objBufferedOutputStream.close();
        // debug: check length
        log('d', "PM_MSxChannel", "Conteggio byte: " + numBytesRead);
        long biffileSize = processedPath.length();
        // A length mismatch is only logged and never thrown. Example: contentLength 1000 and a
        // 980-byte file give diff 20.
        if (biffileSize != contentLength) {
            long diffLength = contentLength - biffileSize;
            log('w', "PM_MSxChannel","Lunghezza file diversa dal previsto: " + biffileSize + " != " + contentLength + " (diff: " + diffLength + ")");
        } else {
            log('w', "PM_MSxChannel","Lunghezza file uguale al previsto: " + biffileSize);
        }
        // Analyze timings
        long tsAfter = System.currentTimeMillis();
        // Integer division truncates to whole seconds, so 1500 ms gives 1 and any copy under one
        // second gives 0.
        long diffTime = (tsAfter - tsBefore) / 1000;
        log('d', "PM_MSxChannel", "Tempo di trasferimento (in secondi) su file: " + diffTime);
        log('d', "PM_MSxChannel", "Dati trasferiti (in byte): " + biffileSize);
        // Guards the division, so no speed is logged for copies shorter than one second.
        if (diffTime > 0) {
            log('d', "PM_MSxChannel", "Velocità di trasferimento (in byte/secondo): " + biffileSize / diffTime);
        }
        return processedPath;
    }

    public void sendJsonString(String urlString, MSxRequest request) {
        _sendJsonString(request.getHeaderString(), request.getJsonString());
    }

    private void _sendJsonString(String headerString, String requestString) {
    }

    public MSxResponse postJsonString(String urlString, MSxRequest request) {
        return postUrl(urlString, "application/json; charset=utf-8", request.getJsonString(), request);
    }

    public MSxResponse postJsonFile(String urlString, String filePath) {
        return null;
    }

    public MSxResponse postUrl(String urlString, String contentType, String jsonString, MSxRequest request) {
        // Defaults: inBrileria true, no submit and an empty file name to submit.
        return MSxChannel.getInstance().postUrl(urlString, contentType, jsonString, true, false, "", request);
    }

    public MSxResponse postUrl(String urlString, String contentType, String jsonString, boolean inBrileria, boolean isSubmit, String fileNameToSubmit, MSxRequest request) {
        int MAX_REDIRECTS = 2;
        boolean firstTime = true;
        boolean mustRedirect = false;
        int numRedirections = 0;
        MSxResponse response = null;
        List<MSxRequest> httpRequests = new ArrayList<MSxRequest>();
        List<MSxResponse> httpResponses = new ArrayList<MSxResponse>();
        // && binds tighter than ||, so the body runs once and then repeats only while redirected
        // and numRedirections <= MAX_REDIRECTS. With MAX_REDIRECTS 2 there are at most 3 posts. If
        // the third is also redirected, that redirect response is returned as is.
        while (firstTime || mustRedirect && numRedirections <= MAX_REDIRECTS) {
                httpRequests.add(request);
                response = _postUrl(urlString, contentType, jsonString, inBrileria, isSubmit, fileNameToSubmit, request);
                httpResponses.add(response);
                firstTime = false;
                // Assumes _postUrl never returns null, since the result is dereferenced here
                // without a check.
                if(response.isHttpRedirected()) {
                    mustRedirect = true;
                    numRedirections += 1;
                    log('w', "PM_MSxChannel",
                            "Ridirezione " + numRedirections + ": " +
                            response.getHTTPResponseCode() +
                            " '" + response.getHTTPResponseMessage() + "' " +
                            response.getHttpRequestHeaderHost() +
                            " -> " + response.getHttpResponseRedirectedUrl());
                    // Within the limit, the next post goes to the URL returned by getUrl() after
                    // the redirect target has been stored.
                    if(numRedirections <= MAX_REDIRECTS) {
                        setRedirectedUrl(response.getHttpResponseRedirectedUrl());
                        urlString = getUrl();
                    }
                    else {
                        // Past the limit, the stored redirect target is cleared, and the loop
                        // exits because numRedirections now exceeds MAX_REDIRECTS.
                        resetRedirectedUrl();
                    }
                }
                else {
                    mustRedirect = false;
                }
        }
        return response;
    }

    /**
     * Posts to the given URL with no content type, body or request.
     * @param urlString URL to use
     * @return the response of the post
     */
    public MSxResponse postUrlOnline(String urlString) {
        // Passes no content type, body or request, so _postUrl must accept null for these.
        MSxResponse response = _postUrl(urlString, null, null, true, false, "", null);
        return response;
    }
}
