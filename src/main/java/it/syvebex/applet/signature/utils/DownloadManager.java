/*
 * Fetches one URL over HTTP into a local file, copying exactly the advertised Content-Length
 * bytes. Each constructor sets at most one optional helper, a Cookie header value or a progress
 * bar, and the other keeps its default. downloadFile connects, refuses a non-200 status or an
 * unknown or empty length, truncates the target and copies in chunks; each failure is reported to
 * a list or a dialog and gives null.
 */
package it.syvebex.applet.signature.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Download Manager
 * 
 */
public class DownloadManager 
{
   /**
    * Only an exact 200 counts as success; other 2xx codes also end the download.
    */
   private final int SC_OK = 200;
   private static final int MAX_BUFFER_SIZE = 2048;
   private MyProgressBar progressBar = null;
   /**
    * The empty string means no Cookie header is sent; any other value is sent unchanged.
    */
   private String cookies = "";
   
   public DownloadManager()
   {
	   
   }
   
   public DownloadManager(String cookies)
   {
	   this.cookies = cookies;
   }
   
   public DownloadManager(MyProgressBar progressBar)
   {
	   this.progressBar = progressBar;
   }
   
   /**
    * Downloads url into destFile and returns destFile. It returns null on a non-200 status, a
    * missing or zero length, a connection closed before that length, or any exception. In silent
    * mode errors go into errorMessages, which must then be non-null. Otherwise a dialog is shown.
    */
   public File downloadFile(URL url, File destFile, boolean silentMode, List<AbstractMap.SimpleEntry<File,String>> errorMessages) throws IOException
   {
	   String errMsg = "";
	   RandomAccessFile file = null;
	   InputStream stream = null;
	   int downloaded = 0;
	   
	   try
	   {
		   System.out.println("Scaricamento del file richiesto...");
			
		   HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		   
		   //cookies
		   if(!cookies.equals(""))
		   {
			   connection.setRequestProperty("Cookie", cookies);
		   }
		   
		   connection.connect();
			
		   if(connection.getResponseCode() != SC_OK)
		   {
			  errMsg = "Errore nello scaricamento del file: \"" + url + "\"";
			  System.err.println("Errore nello scaricamento del file: " + url + " [CODE: " + connection.getResponseCode() + "]");
			  if(silentMode)
			  {
				  errorMessages.add(new AbstractMap.SimpleEntry<File,String>(new File(url.toString()), "error;" + errMsg));  
			  }
			  else
			  {
				  JOptionPane.showMessageDialog(null, errMsg, "Errore del server", JOptionPane.ERROR_MESSAGE); 
			  }
			  return null;  
		   }
			
		   // getContentLength gives -1 when the header is absent, so such responses, like
		   // zero-length ones, are refused below.
		   int contentLength = connection.getContentLength();
		   
		   if(contentLength < 1)
		   {
			   errMsg = "Non esiste nessun file all'indirizzo: \"" + url + "\"";
			   System.err.println("Errore nello scaricamento del file: " + url + " [ContentLength: " + contentLength + "]");
			   if(silentMode)
			   {
				   errorMessages.add(new AbstractMap.SimpleEntry<File,String>(new File(url.toString()), "error;" + errMsg));
			   }
			   else
			   {
				   JOptionPane.showMessageDialog(null, errMsg, "Errore del server", JOptionPane.ERROR_MESSAGE); 
			   }
			   
			   return null;  
		   }
		   	
		   file = new RandomAccessFile(destFile.getAbsolutePath(), "rw");
		   file.setLength(0); // Un file già presente e più lungo non lascia byte in coda.
		   // downloaded is still 0 here, so writing starts at the beginning of the truncated file.
		   file.seek(downloaded);
		      
		   stream = connection.getInputStream();
		      
		   //scrivo a blocchi di 2048
		   while(downloaded < contentLength)
		   {
		      byte[] buffer;
		      // Each buffer holds at most what is still missing, so the copy never reads past
		      // contentLength; 5000 bytes are asked for as 2048, 2048 and 904 when every read
		      // fills its buffer.
		      if(contentLength - downloaded > MAX_BUFFER_SIZE)
		      {
			     buffer = new byte[MAX_BUFFER_SIZE];
		      }
		      else
		      {
			     buffer = new byte[contentLength - downloaded];            
		      }           
		      // read can return fewer bytes than the buffer holds, so only those are written and
		      // counted, and the next pass sizes its buffer from the remainder.
		      int read = stream.read(buffer);
		      if(read == -1)
		      {
		    	  // The catch below reports this like any other failure; bytes already written
		    	  // stay in destFile.
		    	  throw new IOException("Connessione chiusa dopo " + downloaded + " byte su " + contentLength);
		      }
		      
		      file.write(buffer, 0, read);
		      
		      //progress bar scaricamento
		      downloaded += read;
		      if(progressBar != null )
		      {
		    	  // The float cast avoids integer division: 3000 of 5000 bytes gives 60, where int
		    	  // division would give 0.
		    	  int percentage = (int)(((float)downloaded / contentLength) * 100);
		    	  if(percentage > 100)
		    	  {
		    		  percentage = 100;
		    	  }
		    	  progressBar.setValue(percentage);
		      }
		   }
		   
		   return destFile;
	   }
	   catch(Exception ex)
	   {
		  ex.printStackTrace(System.err); 
		  errMsg = "Errore nello scaricamento del file: \"" + url + "\" (" + ex.getMessage() + ")";
		  if(silentMode)
		  {
			  errorMessages.add(new AbstractMap.SimpleEntry<File,String>(new File(url.toString()), "error;" + errMsg));
		  }
		  else
		  {
			  JOptionPane.showMessageDialog(null, errMsg, "Errore del server", JOptionPane.ERROR_MESSAGE);
		  }
		  return null; 
	   }
	   finally
	   {
		  // Both handles are still null when an early check returns, hence the tests; close errors
		  // are swallowed so they cannot replace the returned value.
		  if (file != null)
		  {
		     try
		     {
			    file.close();
		     }
		     catch (Exception e) {}
		  }
		  if (stream != null)
		  {
		     try
		     {
			     stream.close();
		      }
		      catch (Exception e) {}
		   }
		}
   }

}
