/*
 * Downloads a drive item to a local path in two blocking steps. It first finds the item's download
 * URL through AsynchHttpHelper, then fetches that URL with the same helper's client, copies the
 * body to the path and returns a stream opened on the written file. The shared instance exists
 * only after Initialize is called. Any failure, including a missing URL or an error status, ends
 * with a log line and a null return.
 */
package com.zallavia.cloudcontroller.Util;

import com.zallavia.graphsdk.entities.GraphResponse;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODBDownloadFile {
	final static Logger logger = LoggerFactory.getLogger(ODBDownloadFile.class);

	final private  AsynchHttpHelper httpHelper;
	/**
	 * Null until Initialize runs, and each call to Initialize replaces it.
	 */
	static private ODBDownloadFile _this=null;

	static public ODBDownloadFile getInstance()
	{
		return _this;
	}
	
	static public void Initialize() throws SSLException
	{
		_this = new ODBDownloadFile();
	}
	
	public ODBDownloadFile()  throws SSLException 
	{
		// Passing null builds the client without a proxy.
		httpHelper = new AsynchHttpHelper(null);
	}
	
	public InputStream DownloadFile (String driveID,String itemID,
			                        String pathtoDownload)
	{
		try
		{
		// get() blocks the calling thread until the Graph request completes.
		GraphResponse<String>graphResponse = httpHelper
							                          .GetContentUrl(driveID, itemID).get();
		
		   if (graphResponse.value().isPresent())
		   {
			   Response r = httpHelper
					             .getAsync()
					             .prepareGet(graphResponse.value().get())
					             .execute()
					             .get();
			   
			   // An error status gives null, before anything is written to the target.
			   if (r.getStatusCode()< 400)
			   {
	              logger.info("Downloading file");
			   }
			   else
			   {
				   return null;
			   }
			   
			   logger.info ("....status code..... " + r.getStatusCode());
		          InputStream data = r.getResponseBodyAsStream(); 
		          
		          Path target = Paths.get(pathtoDownload);
		          
		          // REPLACE_EXISTING overwrites a file already at the path. Without it, a second
		          // download to the same path would throw.
		          Files.copy(data,target,StandardCopyOption.REPLACE_EXISTING);
		          
		          // The caller owns the returned stream and has to close it.
		          return new FileInputStream(pathtoDownload);
		    }		          
		   else
	       {
				logger.info ("...file not present in onedrive .........");
	       }
		   
		}
		catch (InterruptedException | ExecutionException  ie){
			logger.error("Failed to get future",ie);
		}
		catch (FileNotFoundException fnfe)
		{
			logger.error("Failed to open file",fnfe);
		}
		catch (Exception e)
		{
			logger.error("Failed to download data",e);
		}
	
		return null;
	}
}
