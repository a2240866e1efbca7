/*
 * Holds one login session for the whole app: a decoder thread, a socket client built on that
 * decoder, the connection flag, the session key and a few display settings. init() builds the
 * decoder and client, then starts this object as a thread whose looper runs a handler that shows
 * toasts. postMessage and showSystemMessage send text to that handler. The send methods pass
 * PropertyStore buffers to the client and return false when there is none. shutdown() stops the
 * client and decoder, then ends the toast thread; init() calls it first when a client already
 * exists.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.regex.Matcher;

/**
 * Runnable so that run() is the body of the toast thread started by init().
 */
public class FxClientApp extends Application implements Runnable {
	private SocketClient client = null;
	private DecodeThread decoder = null;
	
	private String accountId = null;
	private String serverName = null;
	private String sessionKey = null;
	private boolean connected = false;
	private Thread thread = null;
	/**
	 * Set on the toast thread inside run(), so it stays null until that thread gets there;
	 * postMessage drops any message sent before then.
	 */
	private Handler messageHandler = null;
	
	private int refreshInterval = 0;
	private float textSize = 14;
	private int language = 0;
	private String selectedContract = null;

	/**
	 * The decoder is created first because the client is built around it; the started thread
	 * creates the toast handler. The threads of an earlier login (after a logout or a duplicate
	 * login) are stopped first.
	 */
	public void init() {
		Log.d("FxClientApp", "init()");
		if (client != null) shutdown();
		
		decoder = new DecodeThread(this);
		client = new SocketClient(decoder, this.getApplicationContext());
		
		thread = new Thread(this);
		thread.start();
	}
	
  public void setLanguage(int language){
  	this.language = language;
  }
  
  public void setMessageHandler(Handler messageHandler){
  	// Passed to the decoder, not stored in this class; does nothing before init().
  	if (decoder != null)  decoder.setHandler(messageHandler);
  }
  
 public void sendToDecoder(PropertyStore buffer, int type){
	  if (decoder  != null) decoder.updatePendingRequest(buffer, type);
  }
  
  public void setSessionKey(String sessionKey){
  	this.sessionKey = sessionKey;
  }
  
	public void  postMessage(String title, String message){
		if (messageHandler != null){
			Message msg = new Message();
			msg.obj = message;
			// what is 1 when a title is given and 0 otherwise; the title text itself is not sent,
			// and the handler in run() reads only obj.
			msg.what = (title != null) ? 1 : 0;
		  messageHandler.sendMessage(msg);
		}
	}
	
  public void setConnected(boolean connected){
  	this.connected = connected;
  	// Losing the connection also clears the session key.
  	if (connected == false) {
  		  this.sessionKey = null;
  	}
  }
  
  /**
   * Returns false only before init() or after shutdown().
   */
  public boolean sendRequest(PropertyStore buffer){
  	if (client != null){
  		client.sendAccount(buffer);
  		return true;
  	}
  	return false;
  }
  
  public void shutdown(){
  	Log.d("FxClientApp", "App: Destroy begin");
  	if (client != null){
  	  	Log.d("FxClientApp", "App: Stop client socket thread");
  		client.stopThread();
  	}
  	client = null;
  	
  	if (decoder != null) {
  		Log.d("FxClientApp", "App: Stop decode thread");
  		decoder.shutdown();
  	}
  	decoder = null;
  	Log.d("FxClientApp", "App: Destroy end");
  	
  	// Interrupting alone does not end Looper.loop(); quitting the looper below is what lets run()
  	// return.
  	if (this.thread != null) this.thread.interrupt();
  	this.thread = null;
  	
  	if (this.messageHandler != null){
  		this.messageHandler.getLooper().quit();
  	}
  	this.thread = null;
  }
  
  public void setSelectedContract(String selectedContract){
  	this.selectedContract = selectedContract;
  }
  
  public boolean sendDeal(PropertyStore buffer){
  	if (client != null){
  		client.sendDeal(buffer);
  		return true;
  	}
  	return false;
  }

	public SocketClient getClient() {
		return client;
	}
	
  /**
   * Each send method maps to a different client call: account data uses sendAccount, deals use
   * sendDeal and commands use sendUid.
   */
  public boolean sendCommand(PropertyStore buffer){
  	if (client != null){
  		client.sendUid(buffer);
  		return true;
  	}
  	return false;
  }

  public DecodeThread getDecoder(){
  	return decoder;
  }

  public void showSystemMessage(PropertyStore buff){
  	// A missing or unparseable msgno gives -1, so the coded loop runs zero times and nothing is
  	// posted.
  	int msgNo = CommonUtils.toInt(buff.getValue("msgno"), -1);
  	String msg = buff.getValue("msg");
  	String message = "";
  	if (buff.getValue("msgcd1") != null){
  		// Coded messages: look up each text by code and fill in its "#s" placeholder, taken
  		// literally and left empty when its msg entry is missing
  		for (int i = 1; i <= msgNo; i++){
  			int code = CommonUtils.toInt(buff.getValue("msgcd" + i), -1);
  			// Codes of zero or below, including -1 for an unparseable value, are skipped.
  			if (code > 0){
  				String arg = buff.getValue("msg" + i);
 			  	// Example: msgno=2, msgcd1=12, msg1="100", msgcd2=0 gives only the text for code
 			  	// 12, with its first "#s" replaced by 100; texts from several codes are joined
 			  	// with no separator.
 			  	message += (CommonUtils.getMessage(this, code).replaceFirst("#s", arg == null ? "" : Matcher.quoteReplacement(arg)));
  			}
  		}
  	} else {
  		 if (msg != null) message = msg;
  	}
  	// message is never null here, so only an empty result is suppressed.
  	if (message != null && message.length() > 0) postMessage("System Message", message);
  }

  public void disconnectClient(){
  	if (client != null) {
  		// The client reference is kept, so a later init() still shuts it down before building a
  		// new one.
  		client.onDuplicateLogin();
  	}
  }
  
	public boolean getConnected() {
		return connected;
	}

	public int getLanguage() {
		return language;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getSelectedContract(){
		return this.selectedContract;
	}
	
	public void onCreate() {
		super.onCreate();
		Log.d("FxClientApp", "App: onCreate");
	}

	public void onTerminate() {
		super.onTerminate();
		Log.d("FxClientApp", "App: onTerminate");
	}
	
	public void run() {
		// Must come before the Handler is created, because the no-argument Handler binds to the
		// current thread's looper.
		Looper.prepare();
		// Shows posted messages as a centered custom toast
		messageHandler = new Handler() {
  		public void handleMessage(Message msg) {
				if (msg != null) {
					String message = (String)msg.obj;
					if (message != null && message.length() > 0){
  					// Runs on the toast thread, not the main thread, and builds the view and toast
  					// from the application context.
  					LayoutInflater inflater = (LayoutInflater )getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  					View layout = inflater.inflate(R.layout.toast_layout, null);
  					TextView text = (TextView)layout.findViewById(R.id.text);
  					text.setText(message);
					  Toast toast = new Toast(getApplicationContext());
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.setDuration(Toast.LENGTH_LONG);
					  toast.setView(layout);
					  toast.show();
					}
				}
			}
		};
		// Blocks until shutdown() quits the looper.
		Looper.loop();
	  Log.d("FxClientApp", "App: End run");
	}
}
