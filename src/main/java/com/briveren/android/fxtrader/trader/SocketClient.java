/*
 * Keeps one TCP connection to a trading server and reads framed messages from it on its own
 * thread. connect stores the login details and starts a ConnectTask, which tries each configured
 * address off the UI thread. On success, onPostExecute calls startLogin, which wraps the socket in
 * UTF-8 streams, gives the writer to MessageSender, sets m_bConnected, wakes run and sends the
 * login message. run waits until connected, then parses each frame into a PropertyStore and queues
 * it to DecodeThread. A read error stamps m_sLastReconnectTime and resets the socket, and run's
 * wait loop calls reconnect(1) once that stamp is more than 5000 ms old.
 */
package com.briveren.android.fxtrader.trader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Calendar;
import java.util.Date;

/**
 * The constructor starts the thread, so run is already idling in its wait loop before connect is
 * ever called.
 */
public class SocketClient extends Thread
{
	private Socket				m_socket = null;
	private BufferedReader		m_buffReader = null;
	private BufferedWriter		m_buffWriter = null;
	/**
	 * Set only by stopThread; it ends run's outer loop and both inner read loops.
	 */
	private boolean				m_stopFlag = false;
	private boolean				m_quitFlag = false;
	private DecodeThread		m_decodeThread = null;
	/**
	 * True only after startLogin has given the writer to the sender; run will not read while this
	 * is false or m_socket is null.
	 */
	private boolean				m_bConnected = false;
	private String				m_userId = null;
	private String				m_password = null;

	/**
	 * True only while disconnectReset is running, so run and stopThread skip starting a second
	 * reset during one.
	 */
	private boolean				m_bDisconnReset = false;
	private MessageSender		m_sendThread = null;
	/**
	 * Wraps m_sendThread, so deals leave through the same writer after their delay.
	 */
	private DelayDispatchThread	m_dealSenderThread = null;

	private Thread				m_thread = null;
	private Handler				m_Handler = null;
	private ConnectTask			m_ConnectTask = null;
	
	/**
	 * 0 for the first connect and 1 for automatic reconnects; onPostExecute reports a failure to
	 * the handler only in state 0.
	 */
	private int m_nState = 0;
	/**
	 * -1 means no retry is pending; a positive value is when the last failure or attempt ended,
	 * and run retries once it is over 5000 ms old.
	 */
	private long m_sLastReconnectTime = -1;
	/**
	 * Set by onDuplicateLogin; while true, reconnect starts no ConnectTask, and only a new connect
	 * (state 0) clears it.
	 */
	private boolean	duplicateLogin = false;
	private String	appVersion = "";
	private String	homeDir = "";
	private String	authCode = "";
	private String	serverIp = "";
	private Context m_Context = null;
	private SharedPreferences prefs;	

	
	public SocketClient(DecodeThread decodeThread, Context context)
	{
		this.m_decodeThread = decodeThread;
		this.m_Context = context;
		m_sendThread = new MessageSender();

		prefs = context.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);

		m_dealSenderThread = new DelayDispatchThread(m_sendThread);

		this.start();
	}
	
	/**
	 * Drops the current socket and any pending task, then starts a fresh ConnectTask unless a
	 * duplicate login was flagged; returns true only when a task was started.
	 */
	private boolean reconnect(int nState)
	{
		m_nState = nState;
		m_bConnected = false;
		// 최초 접속일때는, 재접속 플레그를 받을 수 없다
		if(nState == 0)
			duplicateLogin = false;
		else if(m_nState == 1 && m_Handler != null && !duplicateLogin)
		{
			// On an automatic reconnect that is not caused by a duplicate login, the handler is
			// told before the new attempt begins.
			Message msg = new Message();
			msg.what = 6;
			msg.arg1 = 4;
			msg.arg2 = -2;
			Bundle bundle = new Bundle();
			bundle.putInt("msgcd", 212);
			msg.setData(bundle);
			m_Handler.sendMessage(msg);
		}
		
		if(m_socket != null)
		{
			try {
				m_socket.close();
			}
			catch (IOException e) {
			}

			m_socket = null;
		}
		
		if(m_ConnectTask != null)
		{
			Log.d("FxClientApp", "SCT : NT exist " + m_ConnectTask.getStatus());
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the old
			// task closes its own socket and never calls startLogin.
			m_ConnectTask.cancel(true);
			m_ConnectTask = null;			
		}
		if(!duplicateLogin)
		{
			m_ConnectTask = new ConnectTask();
			if(m_ConnectTask != null)
			{
				m_ConnectTask.execute();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Its m_socket shadows the outer field, so a connecting socket stays private to the task until
	 * onPostExecute hands it to startLogin.
	 */
	public class ConnectTask extends AsyncTask<Void, Integer, Boolean> 
	{
		private Socket	m_socket = null;

		//===== back thread
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			Log.d("FxClientApp", "SCT : doInBg start");
			
			boolean bResult = false;
			
			int nPortOffset = 0;
			// A user id starting with R or F adds 10 to every configured port, e.g. id "R123" with
			// port 7000 connects to 7010.
			if(m_userId != null && m_userId.length() > 0 && "R|F|".indexOf(m_userId.substring(0, 1) + "|") >= 0)
			{
				nPortOffset = 10;
			}

			String[] sArrIp = null;
			String[] sArrPort = null;
			
			// ServerSetting 0 (the default) picks the demo lists and any other value the
			// production lists; each resource is split on '|', and IP i is paired with port i.
			if(prefs.getInt("ServerSetting", 0) == 0)
			{
				sArrIp = m_Context.getString(R.string.demo_ip).split("\\|");
				sArrPort = m_Context.getString(R.string.demo_port).split("\\|");
			}
			else
			{
				sArrIp = m_Context.getString(R.string.prod_ip).split("\\|");
				sArrPort = m_Context.getString(R.string.prod_port).split("\\|");
			}
			
			// Addresses are tried in order and the loop stops at the first that connects; an entry
			// with an empty IP or a port that is not positive is skipped.
			for(int i = 0 ; i < sArrIp.length ; i++)
			{
				String ip = sArrIp[i];
				boolean bConnected = false;

				int port = CommonUtils.toInt(sArrPort[i], 0) + nPortOffset;
								
				Log.d("FxClientApp", "SCT : doInBackground -> IP:" + ip + " Port:" + port + " |APort:" + sArrPort[i]);
				if(ip != null && ip.length() > 0 && port > 0)
				{
					try {
						// Recorded before each attempt, so on success it holds the address that
						// connected, and startLogin reports it.
						serverIp = ip;
						InetAddress addr = CommonUtils.toInetAddress(ip);
						InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
						try {
							m_socket = new Socket();
							// Each address gets at most 5000 ms to connect before the next one is
							// tried.
							m_socket.connect(sockaddr, 5000);
							bConnected = true;
						}
						catch(SocketTimeoutException ste) {
							bConnected = false;	
							Log.d("FxClientApp", "SCT (ste): sock timeout");							
						}
						catch(IOException ioe) {
							bConnected = false;
							Log.d("FxClientApp", "SCT (ioe): " + ioe.toString());
						}
						catch(IllegalBlockingModeException ibme) {
							bConnected = false;
							Log.d("FxClientApp", "SCT (ibme): " + ibme.toString());
						}
						catch(IllegalArgumentException iae) {
							bConnected = false;
							Log.d("FxClientApp", "SCT (iae): " + iae.toString());
						}
					}
					catch(Exception e) {
						Log.d("FxClientApp", "SCT (e): " + e.toString());
					}
					finally {
						// 접속에 실패한 소켓만 닫는다
						if (!bConnected && m_socket != null) {
							try {m_socket.close();}
							catch(IOException ioe) {}
							m_socket = null;
						}
					}

					if(bConnected)
					{
						bResult = true;
						break;
					}
				}
			}

			Log.d("FxClientApp", "SCT : doInBg end");

			return bResult;
		}

		//===== 배경작업 시작전에 호출됨
		@Override
		protected void onPreExecute() 
		{
		}

		//===== 배경작업 취소시에 호출
		@Override
		protected void onCancelled() 
		{
			Log.d("FxClientApp", "SCT : onCancelled");
			
			// Stamping here lets run retry 5000 ms after a cancelled attempt.
			m_sLastReconnectTime = Calendar.getInstance().getTimeInMillis(); 

			if (m_socket != null) {
				try {m_socket.close();}
				catch(IOException ioe) {}
				m_socket = null;
			}
		}

		//===== back thread 작업후에 호출
		@Override
		protected void onPostExecute(Boolean result) 
		{
			Log.d("FxClientApp", "SCT : onPostExecute start -> " + result);
			
			// A true result means the task's socket connected, and startLogin now owns it.
			if(result && m_socket != null)
			{
				Log.d("FxClientApp", "SCT : call startLogin");
				
				startLogin(m_socket);
			}
			else
			{
				if (m_socket != null) {
					try {m_socket.close();}
					catch(IOException ioe) {}
					m_socket = null;
				}
				
				// Only the first connect reports failure, and the handler is then dropped, so
				// later failures are silent while run keeps retrying.
				if(m_Handler != null && m_nState == 0)
				{
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = 1;
					msg.arg2 = -1;
					Bundle bundle = new Bundle();
					bundle.putInt("msgcd", 306);
					msg.setData(bundle);
					m_Handler.sendMessage(msg);
					m_Handler = null;
				}
			}

			// Stamped on both outcomes, so a failed attempt, or a login whose stream setup throws,
			// is retried 5000 ms later; after a good login m_bConnected keeps run out of the wait
			// loop.
			m_sLastReconnectTime = Calendar.getInstance().getTimeInMillis(); 

			Log.d("FxClientApp", "SCT : onPostExecute end");
		}
	}	


	/***********************************************************************************
	 * 리코넥트 경우가 아닌 강제 접속 종료 경우 사용되며, 단지 소켓만 종료, 초기화 한다.
	 */	
	
	public void onDuplicateLogin()
	{
		// The reset makes run's read fail and arm a retry, but reconnect then starts no task and
		// clears the stamp, so the client stays down until connect is called again.
		Log.d("FxClientApp", "SCT : Duplication login or force upgrade");
		this.duplicateLogin = true;
		disconnectReset();
	}	
	
	/***********************************************************************************
	 * 핸들러 설정
	 */	
	public void setHandler(Handler handler)
	{
		this.m_Handler = handler;
	}	
	
	/***********************************************************************************
	 * SendThread에 계좌 메시지 전송
	 */	
	public void sendAccount(PropertyStore propertyStore)
	{
		// With no socket, the store is cleared instead of being sent or queued.
		if (m_sendThread != null && m_socket != null)
		{
			propertyStore.addEntry("ac", m_userId);
			m_sendThread.send(propertyStore.serialize(true));
		}
		else
		{
			propertyStore.clear();
		}
	}
	
	/***********************************************************************************
	 * 로긴 시작
	 */		
	
	public void startLogin(Socket socket)
	{
		// Runs from onPostExecute. The socket is stored first, m_bConnected is set only once the
		// writer is in place, and wakeUp then releases run to start reading.
		m_socket = socket;
		if (m_socket == null)
		{
			Log.d("FxClientApp", "SCT : socket is null");
		}
		else if (m_sendThread != null)
		{
			try
			{
				Log.d("FxClientApp", "SCT : startLogin start");

				// The reader buffer is 8192 chars and the writer buffer 9632, both UTF-8.
				m_buffReader = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8"), 8192);
				m_buffWriter = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream(), "UTF-8"), 9632);				
				if (m_buffWriter != null)
				{
					Log.d("FxClientApp", "SCT : set Writer");
					
					m_sendThread.setWriter(m_buffWriter);
					m_bConnected = true;

					wakeUp();

					PropertyStore propertyStore = new PropertyStore(1, 1);
					propertyStore.addEntry("myid", m_userId);
					propertyStore.addEntry("myname", m_userId);
					propertyStore.addEntry("role", "2");
					propertyStore.addEntry("login_type", "1");
					propertyStore.addEntry("passwd", this.m_password);
					propertyStore.addEntry("appver", appVersion);
					// java.version carries the Android SDK level, and os.arch carries model,
					// product and manufacturer joined by ';'.
					propertyStore.addEntry("java.version", String.valueOf(Build.VERSION.SDK_INT));
					propertyStore.addEntry("os.arch", Build.MODEL+";"+Build.PRODUCT+";"+Build.MANUFACTURER);
					propertyStore.addEntry("os.name", "Android");
					propertyStore.addEntry("os.version", Build.VERSION.RELEASE);
					propertyStore.addEntry("user.dir", homeDir);
					propertyStore.addEntry("user.home", homeDir);
					propertyStore.addEntry("serverip", serverIp);
					propertyStore.addEntry("appsub", "0");

					String whiteLabel = m_Context.getString(R.string.client_app_code);
					if(whiteLabel != null && whiteLabel.length() > 0)
						propertyStore.addEntry("whitelabelgroup", whiteLabel);
					
					int iNewLogin = prefs.getInt("NewLogin", 0);
					// With CheckAuthCode 1, GetAuthCode 1 only sets revision 3; otherwise SMS auth
					// fields are added, using AuthKey when NewLogin is 1 and SessionKey otherwise,
					// each defaulting to empty.
					if (prefs.getInt("CheckAuthCode", 0) == 1) {
						if (prefs.getInt("GetAuthCode", 0) == 1) {
							propertyStore.setRevision(3);
						} else {
							propertyStore.addEntry(
									"authloginid", m_userId);
							propertyStore.addEntry(
									"authtype", "sms");
							propertyStore.addEntry(
									"authkey", iNewLogin == 1?prefs.getString("AuthKey", ""):prefs.getString("SessionKey", ""));
						}
					}
					// 0: 세션키로 auth, 1: 인증번호 입력
					System.out.println("Start Login newlogin:"+iNewLogin);
					propertyStore.addEntry("newlogin", iNewLogin == 1 ? "1" : "0");
					
					// NewLogin and GetAuthCode apply to one login only; they are reset before
					// sending, so an automatic reconnect takes the SessionKey path.
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("NewLogin", 0);
					ed.putInt("GetAuthCode", 0);
					ed.commit();

					String sMsg = propertyStore.serialize(true);

					Log.d("FxClientApp", "SCT : send login message");

					m_sendThread.send(sMsg);
				}
			}
			catch (IOException ioe)
			{
				Log.d("FxClientApp", "SCT : " + ioe.toString());
			}
			catch (Exception e)
			{
				Log.d("FxClientApp", "SCT : " + e.toString());
			}
		}
		else
		{
			Log.d("FxClientApp", "SCT : sendThread is null");
		}

		Log.d("FxClientApp", "SCT : startLogin end");
	}
	
	/***********************************************************************************
	 * 접속
	 */	
	
	public boolean connect(Handler handler, String userId, String password, String appVersion, String homeDir, String authCode)
	{
		// These details are reused by every later login. State 0 clears duplicateLogin, so a
		// ConnectTask is always started here.
		this.m_Handler = handler;
		this.m_userId = userId;
		this.m_password = password;
		this.appVersion = appVersion;
		this.homeDir = homeDir;
		this.authCode = authCode;
		
		return reconnect(0);
	}


	/***********************************************************************************
	 * Notify
	 */	
	public synchronized void wakeUp()
	{
		// Notifies on the monitor that run's wait(100) uses, so run rechecks the connection at
		// once instead of after the timeout.
		this.notify();
	}
	
	/***********************************************************************************
	 * SendThread Deal 전송
	 */	
	public void sendDeal(PropertyStore propertyStore)
	{
		// Enqueued with the current time in ms and DealDelayPeriod from prefs (0 if unset).
		if (m_dealSenderThread != null && m_socket != null)
		{
			propertyStore.addEntry("ac", m_userId);
			m_dealSenderThread.enqueue(propertyStore, new Date().getTime(), prefs.getInt("DealDelayPeriod", 0));
		}
		else
		{
			propertyStore.clear();
		}
	}
	/***********************************************************************************
	 * 리코넥트 경우가 아닌 강제 접속 종료 경우 사용되며, 단지 소켓만 종료, 초기화 한다.
	 */	
	
	public void disconnectReset()
	{
		Log.d("FxClientApp", "SCT : disconnectReset start");

		// Closing the socket makes a blocked read in run fail, and m_bConnected false sends run
		// back to its wait loop; this method does not arm a retry itself.
		m_bDisconnReset = true;
		m_bConnected = false;
		if(m_socket != null)
		{
			try {
				m_socket.close();
			}
			catch (IOException e)
			{
				Log.d("FxClientApp", e.toString());
			}
		}
		m_socket = null;

		Log.d("FxClientApp", "SCT : close bufferReader");

		if(m_buffReader != null)
		{
			try {
				m_buffReader.close();
			}
			catch (IOException e) {
			}
		}
		
		m_buffReader = null;

		Log.d("FxClientApp", "SCT : close bufferWriter");

		if(m_buffWriter != null)
		{
			try {
				m_buffWriter.close();
			}
			catch (IOException e) {
			}
		}
		
		m_buffWriter = null;

		m_bDisconnReset = false;
		
		Log.d("FxClientApp", "SCT : disconnectReset end");
	}	
	
	/***********************************************************************************
	 * UID 전송
	 */	
	public void sendUid(PropertyStore propertyStore)
	{
		// Same as sendAccount, but the user id goes under "uid".
		if (m_sendThread != null && m_socket != null)
		{
			propertyStore.addEntry("uid", m_userId);
			m_sendThread.send(propertyStore.serialize(true));
		}
		else
		{
			propertyStore.clear();
		}
	}
	
	/***********************************************************************************
	 * 각종 스레드 종료
	 */	
	public void stopThread()
	{
		Log.d("FxClientApp", "SCT : stop thread start");

		// The flag and interrupt end the wait loop, and the reset closes the socket so a blocked
		// read returns; nothing clears the flag, so the client cannot run again.
		m_stopFlag = true;

		this.interrupt();

		if(!m_bDisconnReset)		
			disconnectReset();
		
		if(m_sendThread != null)
			m_sendThread.shutdown();
		
		m_sendThread = null;
		
		if(m_dealSenderThread != null)
			m_dealSenderThread.shutdown();
		m_dealSenderThread = null;
		if(m_ConnectTask != null)
		 m_ConnectTask.cancel(true);
		m_ConnectTask = null;

		Log.d("FxClientApp", "SCT : stop thread end");
	}
	
	/***********************************************************************************
	 * 리시빙 메인 스레드
	 */	
	
	@Override
	public void run()
	{
		// 오류 플래그는 다음 수신 시작 시에만 초기화된다
		boolean bError = false;
		char[] chBuf = new char[1];
		char[] chHeader = new char[9];
		String strBuf = null;
		String strHeader = null;
		int msgType;
		int msgSubType;
		
		while (!m_stopFlag)
		{
			try
			{
				synchronized(this)
				{
					// Holds the monitor while polling every 100 ms; clearing the stamp to -1
					// allows one retry per failure, e.g. a failure at t=0 triggers reconnect(1) at
					// the first check after t=5000.
					while(!m_stopFlag && (!m_bConnected || m_socket == null))
					{
						if(m_sLastReconnectTime > 0 && Calendar.getInstance().getTimeInMillis() - m_sLastReconnectTime > 5000)
						{
							m_sLastReconnectTime = -1;
							Log.d("FxClientApp", "SCT : Reconnect");
							reconnect(1);
						}
						
						try
						{
							wait(100);
						}
						catch	( InterruptedException ex ) {}
					}
		        	
				}

				if(m_socket != null && m_buffReader != null)
				{
					try
					{

						// End of stream (-1) marks an error; any other result clears an error left
						// from the previous pass.
						if(m_buffReader.read(chBuf, 0, 1) < 0)
						{
							Log.d("FxClientApp", "buffReader.read < 0");
							bError = true;
						}
						else
							bError = false;

						if(!bError)
						{
							// Every frame starts with char 19; any other char is logged and
							// skipped, one per pass, until a 19 is found.
							if(chBuf[0] != 19)
							{
								Log.e("FxClientApp", "SCT : Msg Corrupted : " + chBuf[0]);
								continue;
							}

							int nHeaderLen = 0, nReadCnt = 0;
							// Extra 19 chars before the header are skipped, and exactly 9 header
							// chars are collected.
							while(nHeaderLen < 9 && !m_stopFlag)
							{
								nReadCnt = m_buffReader.read(chBuf, 0, 1);

								if(nReadCnt < 0)
								{
									bError = true;
									break;
								}
								
								if(nReadCnt == 1)
								{
									if(chBuf[0] == 19)		continue;
										
									chHeader[nHeaderLen] = chBuf[0];
									nHeaderLen++;
								}
							}
						}
						
						if(!bError)
						{
							// Header layout: char 0 is type, char 1 subtype, chars 2-8 a padded
							// decimal length; e.g. a length field "    125" trims and parses to
							// 125.
							msgType = chHeader[0];
							msgSubType = chHeader[1];
							strHeader = String.valueOf(chHeader, 2, 7);
								
							int nBufSize = CommonUtils.toInt(strHeader.trim(), -1);

							// An unparsable length gives -1, so no payload is read, and the next
							// pass scans for a 19 marker again.
							if(nBufSize >= 0)
							{
								char[] chPayload = new char[nBufSize];
								// A read may return fewer chars than asked. E.g. with 125 expected
								// and 100 read, strBuf holds those 100, nBufSize drops to 25, and
								// the loop appends the rest; a length of 0 yields an empty
								// payload.
								int nReadCnt = m_buffReader.read(chPayload, 0, nBufSize);

								if(nReadCnt < 0)
									bError = true;
								else if(nReadCnt != nBufSize)
								{
									strBuf = new String(chPayload, 0, nReadCnt);
									nBufSize -= nReadCnt;
									while(nBufSize > 0 && !m_stopFlag)
									{
										nReadCnt = m_buffReader.read(chPayload, 0, nBufSize);

										if(nReadCnt < 0)
										{
											bError = true;
											break;
										}

										nBufSize -= nReadCnt;

										strBuf += new String(chPayload, 0, nReadCnt);
									}
								}
								else
									strBuf = new String(chPayload);
								
								if(!bError && strBuf != null)
								{
									PropertyStore propertyStore = new PropertyStore(msgType, msgSubType);
									// Only stores that load successfully are queued; decoding
									// happens on DecodeThread.
									boolean result = propertyStore.load(strBuf, false, true);
										
									if(m_decodeThread != null && result)
										m_decodeThread.enqueue(propertyStore);
								}

							}
							else
								Log.e("FxClientApp", "SCT : NumberFormatException -> strHeader : " + String.valueOf(chHeader));
						}
					}
			        catch (SocketTimeoutException e)
			        {
			        	// A read timeout is not treated as an error; the next pass simply reads
			        	// again and no reconnect is armed.
			        	Log.e("FxClientApp", "SCT : " + e.toString());
			        	bError = false;
			        	continue;
					}
				}
			}
			catch (IOException e)
			{
				// Both branches mark an error; they differ only in that logging is skipped during
				// shutdown.
				if(m_stopFlag || m_quitFlag)
				{
					bError = true;
				}
				else
				{
					Log.e("FxClientApp", "SCT" + e.toString());
					bError = true;
				}
			}
			catch(Exception e)
			{
				if(m_stopFlag)
				{
					bError = true;
				}
				else
				{
					Log.e("FxClientApp", "SCT : Exception:" + e);
					bError = true;
				}
			}
			if (bError)
			{
				// Arms run's retry: e.g. if the server closes the stream at time t, reconnect(1)
				// runs at the first 100 ms check after t+5000.
				m_sLastReconnectTime = Calendar.getInstance().getTimeInMillis(); 
				
				if(!m_bDisconnReset)
					disconnectReset();
			}
		}

		// A final reset on exit, unless one is already in progress.
		if(!m_bDisconnReset)
			disconnectReset();
		
		Log.d("FxClientApp", "SocketClient : End run()");
	}
}
