/*
 * Streams a long-lived HTTP/1.0 GET response from a CVServer host and hands it to an
 * HTTPMultipartStreamerHandler: the top-level response headers once, then each part's headers and
 * body. connect() starts a SocketWorker thread that writes the request, reads the status and
 * headers byte by byte, then loops reading a header block and a Content-Length body. A failure or
 * a non-2xx status reports an error and posts a delayed message to m_restartHandler, which calls
 * restart(). restart() closes the socket on an AsyncTask and reconnects from onPostExecute.
 * m_running, m_restart and m_connDelay are shared between the worker thread and the callers of
 * connect and disconnect.
 */
package com.talvolin.completeviewnvr.utils;

import android.os.AsyncTask;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

/**
 * Requests an HTTP data stream and hands its main response headers and each part to a handler.
 * Note: Does not parse HTTP multipart boundaries.
 */
public class HTTPMultipartStreamer {
             
	/**
	 * Replaced by each worker run and read by ShutdownSocketWorkerTask, which closes whichever
	 * socket is current at that moment.
	 */
	private Socket m_socket;
	private final CVServer m_server;
	private final String m_request;
	private final HTTPMultipartStreamerHandler m_handler;
	
	/**
	 * Body length of the part being read, reset to 0 for each part so that a part without
	 * Content-Length yields no data.
	 */
	private int m_contentLength;
	private String m_authString;
    private String m_requestCookie;
	
	/**
	 * When true the socket keeps its default read timeout instead of 6000 ms, so a quiet stream
	 * does not count as a failure.
	 */
	private boolean m_noDataTimeout;
	
	/**
	 * Milliseconds to wait before a restart; starts at 12000, doubles on each restart up to
	 * 300000, and returns to 12000 after a 2xx status.
	 */
	private int m_connDelay;
	
	private final BasicLineParser m_parser;
	final Handler m_restartHandler = new Handler(this);
	
	private boolean m_running = false;
	private boolean m_restart = false;
	
	public interface HTTPMultipartStreamerHandler {
		void receivedMainResponseHeaders(HashMap<String,String> headers, HTTPMultipartStreamer streamer);
		void receivedMultipartHeaders(HashMap<String,String> headers, HTTPMultipartStreamer streamer);
		void receivedMultipartData(byte[] data, HTTPMultipartStreamer streamer);
		void encounteredError(String error, HTTPMultipartStreamer streamer);
		void reachedEndOfStream(HTTPMultipartStreamer streamer);
	}
	
	public HTTPMultipartStreamer(CVServer server, String request,
			HTTPMultipartStreamerHandler handler) {		
		m_server = server;
		m_request = request;
		m_handler = handler;
		m_noDataTimeout = false;
		m_parser = new BasicLineParser();
		m_connDelay = 12000;
	}
	
	/**
	 * Forwards each delayed restart message to doWorkFromHandler on the streamer it was built
	 * with.
	 */
	private static class Handler extends WeakHandler<HTTPMultipartStreamer> {
		public Handler(HTTPMultipartStreamer here) {
			super(here);
		}

		@Override
		public void handleMessage(HTTPMultipartStreamer here, Message msg) {
			here.doWorkFromHandler(msg);					
		}
	}
	
	/**
	 * Clearing m_restart means a later disconnect() will not reconnect unless restart() is used
	 * again; every call starts a new worker thread.
	 */
	public void connect() {    	
    	m_running = true;
    	m_restart = false;
    	
    	m_contentLength = 0;
    	
    	// Spawn worker.
    	SocketWorker sw = new SocketWorker();
    	sw.start();
    	
        return;
    }		
	
	/**
	 * Checking m_running drops a restart that was scheduled before disconnect() was called.
	 */
	public void doWorkFromHandler(Message msg) {
		if (m_running)
			restart();
	}
    
	/**
	 * The doubling happens after this restart, so successive failures wait 12000, 24000, 48000,
	 * 96000, 192000 and then 300000 ms, because 384000 is capped.
	 */
	public void restart() {		
		disconnect(true);

		// Gradually increase connection delay time, to a max of 5 minutes.
		m_connDelay *= 2;
		if (m_connDelay >= 5*60*1000)
			m_connDelay = 5*60*1000;
	}
    
	public void disconnect() {
		disconnect(false);
	}
	
	/**
	 * Clearing m_running stops the worker's loops at their next check, and closing the socket also
	 * ends a blocked read; with restart true the task reconnects once the close is done.
	 */
	private void disconnect(boolean restart) {
		m_restart = restart;
    	m_running = false;

    	// Close the socket in the background.
    	new ShutdownSocketWorkerTask().execute();
	}

	public void setBasicAuthString(String auth) {
		m_authString = auth;
	}
	
	public void setNoDataTimeout(boolean val) {
		m_noDataTimeout = val;
	}

    public void setRequestCookie(String val) {
        m_requestCookie = val;
    }
	
	//////////////////////////////////
	// THREAD
	
	private class SocketWorker extends Thread {
		public void run() {
			try {
				// Name resolution, getSocket and connect all run on this worker thread, and any
				// failure here reaches the catch and schedules a restart.
				InetAddress addr = InetAddress.getByName(m_server.getHostAddress());

				m_socket = m_server.getSocket();
				
				// Maybe no data timeout.
				if (!m_noDataTimeout)
					m_socket.setSoTimeout(6000);
								
				m_socket.connect(new InetSocketAddress(addr, Integer.parseInt(m_server.getHostPort())), 6000);
	
				// Create I/O stuff.
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream(), "UTF-8"));

				out.write("GET " + m_request + " HTTP/1.0\r\n");
				out.write("Host: " + m_server.getHostAddress() + ":" + m_server.getHostPort() + "\r\n");
				
				if (m_authString != null)
					out.write("Authorization: " + m_authString + "\r\n");
				
				out.write("Client: Android\r\n");
				out.write("User-Agent: " + TouchViewMobile.getUserAgentHeaderValue() + "\r\n");

                if (m_requestCookie != null)
                    out.write("Cookie: " + m_requestCookie + "\r\n");
				
				out.write("\r\n");
				out.flush();    				
				
				// Reused.
				DataInputStream rd = new DataInputStream(m_socket.getInputStream());
				StringBuilder builder = new StringBuilder();
				
				// Read the main response headers.
				while (m_running) {
			    	// Each byte is cast straight to a char, so header bytes above 127 become the
			    	// matching Latin-1 characters.
			    	int currByte = rd.read();
			    	
			    	 if (currByte < 0)
			    		 break;
			    	 
			    	builder.append((char)currByte);
			    	// The whole buffer is rescanned for the blank line after every byte.
			    	if (builder.toString().contains("\r\n\r\n"))
			    		break;
				}
				
				// If the stream ended early this may be partial or empty; an unparseable status
				// line makes parseStatusLine throw, which the catch handles like any other
				// failure.
				String headers = builder.toString();
				
				// Parse header lines
				String[] headerLines = headers.split("\r\n");

				HashMap<String,String> headersMap = new HashMap<String,String>();

				for(int i = 0; i < headerLines.length; i++) {
					// Take care of case in first line.
					if (i == 0) {
						// Parse status line.
						ParserCursor cursor = new ParserCursor(0, headerLines[i].length());
						CharArrayBuffer buff = new CharArrayBuffer(headerLines[i].length());
						buff.append(headerLines[i]);

						StatusLine status = m_parser.parseStatusLine(buff, cursor);
						
						// Any status outside 200 to 299, for example 401, reports the reason
						// phrase and retries after m_connDelay without reaching the part loop.
						if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
							// Something went wrong!
							// Note, received something other than a success code.
							// Restart after delay.
							m_restartHandler.sendEmptyMessageDelayed(0, m_connDelay);
							// Report error.
							m_handler.encounteredError(status.getReasonPhrase(), HTTPMultipartStreamer.this);
							return;
						} else {
							// Successful.
							m_connDelay = 12000;
						}
					} else {
						// Only lines with exactly one ": " are kept; "Content-Type: image/jpeg"
						// splits into two parts, while a value that itself contains ": " or a line
						// without a separator is skipped.
						String[] headerLineParts = headerLines[i].split(": ");
						
						if (headerLineParts.length == 2) // Sometimes there are 3.
							headersMap.put(headerLineParts[0], headerLineParts[1]);
					}
				}

				// Notify handler.
				m_handler.receivedMainResponseHeaders(headersMap, HTTPMultipartStreamer.this);
				
				// Continuously read headers and data.
				while (m_running) {
					////////////////////////
					// Read headers.
					
					builder.delete(0, builder.length());
					
					while (m_running) {
				    	int currByte = rd.read();
				    	
				    	 // A closed connection ends in the catch, which schedules a restart.
				    	 if (currByte < 0)
				    		 throw new EOFException();
				    	 
				    	builder.append((char)currByte);
				    	if (builder.toString().contains("\r\n\r\n"))
				    		break;
					}
					
					headers = builder.toString();

					// Parse lines
					headerLines = headers.split("\r\n");
					// The same map object is cleared and refilled for every part, so a handler
					// that keeps the reference sees its contents change.
					headersMap.clear();
					
					// Lines in the block that do not split into a name and a value, such as a
					// blank line or a boundary marker, are dropped.
					for (int i = 0; i < headerLines.length; i++) {
						String[] headerLineParts = headerLines[i].split(": ");
							
						if (headerLineParts.length == 2) // Sometimes there are 3.
							headersMap.put(headerLineParts[0], headerLineParts[1]);
					}

					// Notify handler.					
					m_handler.receivedMultipartHeaders(headersMap, HTTPMultipartStreamer.this);
					
	        		// The end-of-stream notice does not leave the loop; the worker keeps reading
	        		// until m_running is false or a read fails.
	        		if (headersMap.containsKey("End-of-Stream") && headersMap.get("End-of-Stream").equals("yes")) {
	        			// reached end of stream header. 
	        			m_handler.reachedEndOfStream(HTTPMultipartStreamer.this);
	        		}
					
					///////////////////////////
					// Read data.
					
					m_contentLength = 0;
					
					// Find out about content-length
					if(headersMap.containsKey("Content-Length"))
						m_contentLength = Integer.parseInt(headersMap.get("Content-Length"));
		
					// A missing Content-Length gives an empty array and no data callback; a
					// non-numeric value makes parseInt throw into the catch.
					byte[] data = readContent(rd, m_contentLength);
					
					// Notify of data.
					if (data.length > 0)
						m_handler.receivedMultipartData(data, HTTPMultipartStreamer.this);
				}
			} catch (Exception e) {			
				e.printStackTrace();
				// Restart after delay.
				m_restartHandler.sendEmptyMessageDelayed(0, m_connDelay);
				// Report error.
				m_handler.encounteredError(e.getMessage(), HTTPMultipartStreamer.this);
			}
		}
	}

	/**
	 * Reads exactly length bytes or throws, with EOFException if the stream ends first; for 20000
	 * it reads at most 8192, 8192 and 3616 bytes, looping more often when reads return less.
	 */
	private static byte[] readContent(DataInputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid Content-Length: " + length);

		// Grow the buffer as data arrives instead of allocating the announced size up front.
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	//////////////////////////////////
	// ASYNC TASK

	private class ShutdownSocketWorkerTask extends AsyncTask<Void, Void, Void> {
	    protected Void doInBackground(Void... v) {
	    	// Null until the first worker has fetched a socket.
	    	if (m_socket != null) {
		    	try {
		    		// shutdownInput is skipped for secure connections, since SSLSocket does not
		    		// support it.
		    		if (!m_server.getSecure())
		    			m_socket.shutdownInput();
					m_socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	// Reconnecting here means the new worker starts only after the old socket has been
	    	// closed.
	    	if (m_restart)
	    		connect();
	    }
	}
}
