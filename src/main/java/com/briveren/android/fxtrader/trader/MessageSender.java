/*
 * Runs a background thread, started by the constructor, that writes queued strings to a
 * BufferedWriter one at a time. send appends under the object's lock and notifies; run waits on
 * that lock, removes the oldest message, then writes and flushes it outside the lock. setWriter
 * supplies the writer separately, and shutdown sets stopped and drops both queue and writer so the
 * loop ends.
 */
package com.briveren.android.fxtrader.trader;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

public class MessageSender extends Thread
{
	private boolean           	stopped           = false;
	private BufferedWriter 	  	writer		      = null;
	private Vector<String> 	  	queue             = null;
	
	public MessageSender()
	{
		queue = new Vector<String>();
		
		start();
	}
	
	public synchronized void shutdown()
	{
		stopped = true;
		
		if (queue != null)
		{
			queue.clear();
			queue = null;
		}
		
		writer    = null;
	}
	
	public void setWriter( BufferedWriter writer)
	{
		this.writer = writer;
	}
	
	// add new message to queue
	public synchronized void send( String msg )
	{
		if (msg != null && queue != null)
		{
			queue.add( msg );
			
			// wake up the sending loop
			notify();
		}
	}
	
	@Override
	public void run()
	{
		String msg = null;

		while (!stopped)
		{
		    try {
			    
			synchronized (this)
			{
				while (!stopped && (queue.size() == 0))
				{	
				    try {
				    	// The one-second timeout lets the loop notice stopped even when no send
				    	// wakes it.
				    	wait( 1000L );
				    }
				    catch (InterruptedException ex) {
				    }
				}

				if (!stopped)
				{
					msg = queue.remove(0);
				}
			}
			
			if (!stopped && writer != null && msg != null)
			{
				writer.write(msg);
				writer.flush();
			}
			else if (queue != null)
			{
				queue.clear();
			}	        
		    }
		    catch (IOException ioe) {
		    	
		    	Log.d( "FxClientApp", "SendMessageThread : ioe:" + ioe.toString() );
				
				// A failed write discards everything still queued.
				if (queue != null)
				{
					queue.clear();
				}
		    }
		    catch (Exception e) {
		    	
		    	Log.d( "FxClientApp", "SendMessageThread : e : " + e.toString() );
		    }
		}
		
	    Log.d("FxClientApp", "SendMessageThread: End Run");
	}
}
