/*
 * Relays TCP traffic between local clients and the host and port of a given URL, logging what
 * passes through. The constructor binds a server socket on a free port, which callers find through
 * getLocalPort, and starts an accept thread. For each accepted client, runInternal opens a socket
 * to the URL's host and starts two pump threads: one copies client bytes upstream, the other
 * copies server bytes back line by line. When either pump reaches end of stream it calls exit,
 * which shuts down and closes both sockets.
 */
package net.brileria.passmobile.net;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class MxDBHttp {

    private String _url;
    private ServerSocket _serverSocket = null;
    private int _port = -1;
    private Socket _clientSocket = null;

    /**
     * Counts accepted connections for the log message only; it is never decremented.
     */
    private int _numConnections = 0;

    /**
     * Set by exit and reset at each accept. While it is true, exceptions from a pump thread, such
     * as a read on a socket the other pump has just closed, are dropped instead of rethrown. One
     * field serves every connection.
     */
    private boolean isAfterResponse = false;
    private static String LOG_TAG = "PM_" + MxDBHttp.class.getSimpleName();

    public MxDBHttp(String url) {
        _url = url;
        try {
            // Port 0 lets the system pick a free port, which the next line reads back.
            _serverSocket = new ServerSocket(0);
            _port = _serverSocket.getLocalPort();

            new Thread() {

                public void run() {
                    try {
                        // runInternal returns as soon as its pumps are started, so the loop goes
                        // straight back to accept. Any exception, including a failed accept, ends
                        // the loop and the thread.
                        while (true) {
                            Socket clientSocket = _serverSocket.accept();
                            isAfterResponse = false;
                            runInternal(clientSocket);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException();
                    }
                }

                // Synchronized on the accept thread object, which the pumps of every connection
                // share, so two closing paths cannot interleave. The flag is set first so that the
                // other pump's failing read is swallowed. Each step is skipped when it has already
                // been done, so a second call only finishes whatever is left.
                public synchronized void exit(Socket clientSocket, Socket serverSocket, String prefix) {
                    isAfterResponse = true;
                    try {
                        if (!clientSocket.isInputShutdown()) {
                            Log.e(LOG_TAG, prefix + "clientSocket.shutdownInput()");
                            clientSocket.shutdownInput();
                        }
                        if (!serverSocket.isInputShutdown()) {
                            Log.e(LOG_TAG, prefix + "serverSocket.shutdownInput()");
                            serverSocket.shutdownInput();
                        }
                        if (!clientSocket.isOutputShutdown()) {
                            Log.e(LOG_TAG, prefix + "clientSocket.shutdownOutput()");
                            clientSocket.shutdownOutput();
                        }
                        if (!serverSocket.isOutputShutdown()) {
                            Log.e(LOG_TAG, prefix + "serverSocket.shutdownOutput()");
                            serverSocket.shutdownOutput();
                        }
                        if (!clientSocket.isClosed()) {
                            Log.e(LOG_TAG, prefix + "clientSocket.close()");
                            clientSocket.close();
                        }
                        if (!serverSocket.isClosed()) {
                            Log.e(LOG_TAG, prefix + "serverSocket.close()");
                            serverSocket.close();
                        }

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Opens the upstream socket, starts both pumps on the same socket pair, and
                // returns without waiting for them.
                public void runInternal(Socket clientSocket) {
                    Socket serverSocket = null;
                    try {
                        _numConnections++;
                        Log.d(LOG_TAG, "***** Nuova Connessione ***** => " + _numConnections + " connessione/i");
                        // A URL with no explicit port makes getPort return -1, which the Socket
                        // constructor rejects, so such a client is closed at once.
                        serverSocket = new Socket(new URL(_url).getHost(), new URL(_url).getPort());
                        Log.e(LOG_TAG, "Collegamento del proxy a: " + serverSocket.getRemoteSocketAddress());
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Collegamento del proxy fallito", ex);
                        try {
                            clientSocket.close();
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "clientSocket.close()", e);
                        }
                        return;
                    }

                    // Final copies are needed because the anonymous pump threads capture them.
                    final Socket clientSocketFinal = clientSocket;
                    final Socket serverSocketFinal = serverSocket;

                    new Thread() {
                        public void run() {
                            try {
                                String prefix = "from proxy to server: ";
                                boolean fineHeader;
                                InputStream ci = clientSocketFinal.getInputStream();
                                OutputStream co = clientSocketFinal.getOutputStream();
                                InputStream si = serverSocketFinal.getInputStream();
                                // Buffered so that single-byte writes are grouped; the flush
                                // further down pushes them out.
                                BufferedOutputStream so = new BufferedOutputStream(serverSocketFinal.getOutputStream());
                                StringBuffer line = new StringBuffer();

                                while (true) {
                                    // Reads one byte at a time so that each byte can be logged and
                                    // the flush point found.
                                    int b = ci.read();
                                    if (b == -1) {
                                        break;
                                    } else if (b == 0) {
                                        line.append((char) b);
                                        fineHeader = (line.toString().equals("\r\n")) ? true : false;
                                        if (!fineHeader) {
                                            Log.e(LOG_TAG, "from proxy to server: " + line.toString());
                                        } else {
                                            Log.e(LOG_TAG, "from proxy to server (fine header): " + line.toString());
                                            Log.e(LOG_TAG, "from proxy to server (lunghezza body): " + ci.available());
                                        }
                                        so.write(line.toString().getBytes());
                                        line = new StringBuffer();
                                    } else {
                                        // An available() result of 0 means no more client bytes
                                        // are buffered right now, so the pending bytes are flushed
                                        // to the server. Otherwise the byte only goes into the
                                        // buffer.
                                        if (ci.available() == 0) {
                                            Log.e(LOG_TAG, "from proxy to server (fine body): " + (char) b);
                                            so.write(b);
                                            so.flush();
                                            Log.e(LOG_TAG, "from proxy to server (dopo flush)");
                                        } else {
                                            Log.e(LOG_TAG, "from proxy to server: " + (char) b);
                                            so.write(b);
                                        }
                                    }
                                }
                                // The client has closed its side. Both sockets are torn down, so
                                // the other pump's read ends or fails, and isAfterResponse keeps
                                // that failure from being rethrown.
                                Log.e(LOG_TAG, prefix + "read() -1");
                                exit(clientSocketFinal, serverSocketFinal, prefix);
                            } catch (Exception ex) {
                                if (!isAfterResponse) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }.start();
                    new Thread() {
                        public void run() {
                            try {
                                String prefix = "from server to proxy: ";
                                InputStream ci = clientSocketFinal.getInputStream();
                                OutputStream co = clientSocketFinal.getOutputStream();
                                InputStream si = serverSocketFinal.getInputStream();
                                OutputStream so = serverSocketFinal.getOutputStream();
                                int b;
                                StringBuffer line = new StringBuffer();
                                // Server bytes are forwarded when a '\n' completes a line.
                                // Bytes after the last newline are still in the buffer when read()
                                // returns -1, and are forwarded then.
                                while ((b = si.read()) != -1) {
                                    if (b == '\n') {
                                        line.append((char) b);
                                        Log.e(LOG_TAG, prefix + line.toString());
                                        // Each byte was stored as a char from 0 to 255, and
                                        // ISO-8859-1 maps those chars back to the same bytes, so
                                        // the data passes through unchanged.
                                        co.write(line.toString().getBytes("ISO-8859-1"));
                                        line = new StringBuffer();
                                    } else {
                                        line.append((char) b);
                                    }

                                }
                                co.write(line.toString().getBytes("ISO-8859-1"));
                                Log.e(LOG_TAG, prefix + "read() -1");
                                exit(clientSocketFinal, serverSocketFinal, prefix);
                            } catch (Exception ex) {
                                if (!isAfterResponse) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }.start();
                }
            }.start();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The port that clients connect to so their traffic is relayed.
     */
    public int getLocalPort() {
        return _port;
    }

    public void setDebug(boolean val) {
    }
}
