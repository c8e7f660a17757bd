/*
 * Image downloader for the universal image loader that fetches over a raw socket from the CVServer
 * passed as extra. It sends an HTTP/1.0 GET with Basic authorization and skips the response
 * headers before handing the stream back. getStartOfSequence delegates to getEndOfSeqeunce, which
 * consumes the stream byte by byte until the terminator.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.util.Base64;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class AuthURLConnectionImageDownloader extends BaseImageDownloader
{
	/**
	 * Terminator scanned for after the response headers; the body starts right after it.
	 */
	private final byte[] END_OF_HEADERS = { 0x0d,0x0a,0x0d,0x0a };
	
	public AuthURLConnectionImageDownloader(Context context)
	{
		super(context);
	}
	
	/**
	 * Reads at most 8192 bytes. It returns how many bytes were consumed once the whole sequence
	 * has matched in a row, or -1 when the limit is reached. A mismatch restarts matching from the
	 * start of the sequence. For sequence {A,B} and input xAB, the result is 3. readUnsignedByte
	 * throws EOFException if the stream ends first.
	 */
	public static int getEndOfSeqeunce(DataInputStream in, byte[] sequence )
			throws IOException
	{
		int MAX_READ = 8192;
		int seqIndex = 0;
		byte c;
		for( int i = 0; i < MAX_READ; ++i )
		{
			c = (byte)in.readUnsignedByte();
			if( c == sequence[seqIndex] )
			{
				++seqIndex;
				if( seqIndex == sequence.length )
					return i+1;
			}
			else
				seqIndex = 0;
		}
		
		return -1;
	}
	
	/**
	 * Returns the same count as getEndOfSeqeunce, leaving the stream just past the sequence.
	 */
	public static int getStartOfSequence(DataInputStream in, byte[] sequence)
		throws IOException
	{
		int end = getEndOfSeqeunce(in,sequence);
		if( end < 0 )
		{
			return -1;
		}
		else
		{
			return end;
		}
	}
	
	@Override
	protected InputStream getStreamFromNetwork(String imageUrl, Object extra) throws IOException
	{
		URI imageUri = URI.create(imageUrl);
		Socket socket = null;
		// extra must be a CVServer; its host port string is parsed as a decimal int.
		CVServer server = (CVServer)extra;
		int port = Integer.parseInt(server.getHostPort());
		try
		{
			InetAddress addr = InetAddress.getByName(server.getHostAddress());
			
			socket = server.getSocket();
			// The read timeout is set before connecting, so the header skip below is bounded by
			// it.
			socket.setSoTimeout(readTimeout);
            socket.connect(new InetSocketAddress( addr, port), connectTimeout);
			
			// NO_WRAP keeps the encoded credentials on one line, as a header value requires.
			String authString = "Basic " + Base64.encodeToString( (server.getUsername() + ":" + server.getPassword()).getBytes(), Base64.NO_WRAP );
			
			BufferedWriter out = new BufferedWriter( new OutputStreamWriter(socket.getOutputStream(), "UTF-8") );
			out.write("GET " + imageUri.getPath() + "?" + imageUri.getQuery() + " HTTP/1.0\r\n" );
			out.write("Authorization: " + authString + "\r\n");
			out.write("Client: Android\r\n");
			out.write("User-Agent: " + TouchViewMobile.getUserAgentHeaderValue() + "\r\n");
			out.write("\r\n");
			out.flush();
		}
		catch( IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
		}
		
		FlushedInputStream fis = new FlushedInputStream(socket.getInputStream());
		
		// Skip the HTTP response headers
		DataInputStream in = new DataInputStream(fis);
		getStartOfSequence(in,END_OF_HEADERS);
		
		return fis;
	}
}
