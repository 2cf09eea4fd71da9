/*
 * Wraps one async HTTP client, built with a JDK-provider TLS context and an optional proxy, and
 * uses it with the Graph client to find where a drive item's content lives. GetContentUrl sends a
 * request to the item's content endpoint through the Graph helper. It maps the reply through
 * handleGetContent, which accepts only a 302 carrying a Location header and turns anything else
 * into an error response. A caller then fetches that URL with the client returned by getAsync.
 */
package com.zallavia.cloudcontroller.Util;

import com.zallavia.graphsdk.GraphClient;
import com.zallavia.graphsdk.entities.GraphResponse;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchHttpHelper {
	final static Logger logger = LoggerFactory.getLogger(AsynchHttpHelper.class);

	private final AsyncHttpClient asyncHttpClient;

	/**
	 * Plain holder for the proxy host, the HTTP port and the TLS port. The constructor reads these
	 * fields only once, while building the client.
	 */
	public static class ProxySettings
	{
		public String host;
		public int port;
		public int securedPort;

		public ProxySettings(String host,int port,int securedPort)
		{
			this.host = host;
			this.port = port;
			this.securedPort = securedPort;
		}
	}

	public AsynchHttpHelper(ProxySettings proxy)  throws SSLException 
	{	
		SslContext sslContext = SslContextBuilder
		        .forClient()
		        .sslProvider(SslProvider.JDK)
		        .build();
		
		DefaultAsyncHttpClientConfig.Builder builder =  new DefaultAsyncHttpClientConfig.Builder()
				                    				.setSslContext(sslContext);
        
		// A null proxy means direct connections. Otherwise both the plain and the secured port go
		// to the proxy builder.
		if (proxy != null)
		{
		   ProxyServer ps = new ProxyServer.Builder(proxy.host,proxy.port)
		                                   .setSecuredPort(proxy.securedPort)
		                                   .build();
		   builder.setProxyServer(ps);
		}

		DefaultAsyncHttpClientConfig asyncHttpClientConfig = builder.build();

	
		asyncHttpClient  = new DefaultAsyncHttpClient(asyncHttpClientConfig);
	}

	public AsyncHttpClient getAsync() {
		return asyncHttpClient;
	}

    /**
     * Turns a 302 redirect into a response holding the download url from its Location header.
     */
    public GraphResponse<String> handleGetContent(final Response response)
    {
    	GraphResponse<String> downloadUrlResponse = null;
    	// Starts as true, so any path that misses the success branch ends in the error handling
    	// below.
    	boolean  errorHappened  = true;

        // Any other status, including a 200 with a body, counts as a failure here.
        if(response.getStatusCode()==302)
        {
        	String downloadUrl = response.getHeader("Location");
        
        	if (downloadUrl != null)
        	{
        		logger.info("Download url is " + downloadUrl);
        		downloadUrlResponse = new GraphResponse.Builder<String>().setValue(downloadUrl).build();
        		errorHappened = false;
        	}
        }
      
        if (errorHappened)
        {
        	// The IOException only carries a message into the error response and is not thrown
        	// here.
        	downloadUrlResponse = GraphClient.handleErrorResponse (new IOException("something went wrong"), response);
        	logger.error("handleDelta failed to parse the delta ITEMs");
        }
           
        return downloadUrlResponse;
    }

    public CompletableFuture<GraphResponse<String>>GetContentUrl(String driveID, String itemID)
    {
        // For driveID d1 and itemID i9 the path is drives/d1/items/i9/content, relative to the
        // Graph helper's base.
        String api = "drives/" + driveID + "/items/" + itemID + "/content";

        return GraphClient
               .getInstance()
               .getGraphHelper()
               .get(api)
               .thenApply(r ->handleGetContent(r));
    }
    
	static void downloadfile (Response r)
	{		
		logger.info ("Recieved response!");		
	    try
	    {
		   // This check only logs, and the body is copied whatever the status is.
		   if (r.getStatusCode()< 400)
		   {
			   logger.info("Downloading file");
		   }
		   	  
		   InputStream data = r.getResponseBodyAsStream(); 
          
           Path target = Paths.get("");
           
           Files.copy(data,target,StandardCopyOption.REPLACE_EXISTING);
	    }
	    catch (IOException ioe){
	    	// The I/O failure is logged and swallowed, so the caller gets no signal.
	    	logger.error("Failed to download file",ioe);
	    }
	}
}
