/*
 * Runs a background worker that takes incoming PropertyStore messages from a queue filled by
 * enqueue and handles them one at a time, choosing a branch by version and revision number. Login
 * replies switch the cache's current account, reset and configure the QuoteManager, and write
 * session settings into the private "FxClientApp" preferences. Several message kinds are handed
 * straight to TradeDataCache.dispatch. Results reach the UI as android Message objects sent to the
 * Handler given to setHandler, or go back to the app through postMessage, showSystemMessage,
 * sendToDecoder and sendRequest. The queue and the stop flag share the thread's own monitor, and
 * shutdown ends the loop and releases the queue and the cache.
 */
package com.briveren.android.fxtrader.trader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briveren.android.fxtrader.common.data.AccountsListener;
import com.briveren.android.fxtrader.common.data.AccountsRemovedListener;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.data.OrdersListener;
import com.briveren.android.fxtrader.common.data.PositionsListener;
import com.briveren.android.fxtrader.common.data.QuoteManager;
import com.briveren.android.fxtrader.common.data.QuotesListener;
import com.briveren.android.fxtrader.common.data.RowsListener;
import com.briveren.android.fxtrader.common.data.RowsRemovedListener;
import com.briveren.android.fxtrader.common.data.TableListener;
import com.briveren.android.fxtrader.common.data.TicksListener;
import com.briveren.android.fxtrader.common.data.TradeDataCache;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

public class DecodeThread extends Thread
{
    protected boolean stopped = false;
    /**
     * FIFO of messages waiting to be handled: enqueue appends and run removes from index 0, both
     * under this object's monitor. It is null after shutdown.
     */
    protected Vector<PropertyStore> pending = null;
    /**
     * Receives the login, access-check and version 4, 5 and 6 results. While it is null those
     * results are dropped, but the preference writes made alongside them still happen.
     */
    private Handler handler = null;
    private FxClientApp app = null;
    private QuoteManager quoteManager = null;
    private TradeDataCache cache = null;
    /**
     * Private preferences shared with the QuoteManager. They are written on login, version 6
     * revision 1, version 9 and version 15 messages.
     */
    private SharedPreferences prefs;

    /**
     * The thread starts itself as the last step, so every field is set before run can read it.
     * Work done by a subclass constructor would only begin after the thread is already running.
     */
    public DecodeThread(FxClientApp app)
    {
        super();
        this.app = app;
        this.prefs = app.getSharedPreferences("FxClientApp", Context.MODE_PRIVATE);

        quoteManager = new QuoteManager(prefs);

        cache = new TradeDataCache();
        
        // Registers the cache as a QuoteManager listener, so quote changes reach the cache without
        // passing through this thread.
        quoteManager.addListener(cache);

        pending = new Vector<PropertyStore>();

        start();
    }

    /**
     * The flag is set and run() is woken under the same monitor it waits on, so the loop need not
     * sit out its 100 ms timeout. After this, pending and cache are null, and enqueue,
     * updatePendingRequest and the cache listener methods do nothing. The thread cannot be
     * restarted.
     */
    public synchronized void shutdown()
    {
        stopped = true;

        notify();

        if (pending != null)
            pending.clear();
        pending = null;

        if (cache != null)
            cache.stop();
        cache = null;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * notify wakes run if it is waiting on the empty queue. After shutdown the message is dropped,
     * because pending is null.
     */
    public synchronized void enqueue(PropertyStore msg)
    {
        if (pending != null)
            pending.add(msg);

        notify();
    }

    /**
     * Passes straight to the cache on the caller's thread, not through the queue.
     */
    public void updatePendingRequest(PropertyStore msg, int mode)
    {
        if (cache != null)
            cache.updatePendingRequest(msg, mode);
    }

    /**
     * Each overload is chosen by the listener's static type at compile time, so the declared type
     * of the caller's reference decides which cache list the listener joins.
     */
    public void addListener(TicksListener listener)
    {
        if (cache != null)
            cache.addAccountListener(listener);
    }

    public void addListener(QuotesListener listener)
    {
        if (cache != null)
            cache.addCancelledOrderListener(listener);
    }

    public void addListener(OrdersListener listener)
    {
        if (cache != null)
            cache.addExecutedOrderListener(listener);
    }

    public void addListener(PositionsListener listener)
    {
        if (cache != null)
            cache.addLiquidationListener(listener);
    }

    public void addListener(AccountsListener listener)
    {
        if (cache != null)
            cache.addNewsListener(listener);
    }

    public void addListener(RowsListener listener)
    {
        if (cache != null)
            cache.addPositionListener(listener);
    }

    public void addListener(RowsRemovedListener listener)
    {
        if (cache != null)
            cache.addOrderListener(listener);
    }

    public void addListener(TableListener listener)
    {
        if (cache != null)
            cache.addPendingRequestListener(listener);
    }

    /**
     * shutdown never clears quoteManager, so registrations on it still go through after shutdown.
     */
    public void addListener(AccountsRemovedListener listener)
    {
        if (quoteManager != null)
            quoteManager.addListener(listener);
    }

    /**
     * The remove overloads mirror the add overloads one for one, so a listener should be removed
     * through the same declared type it was added with.
     */
    public void removeListener(TicksListener listener)
    {
        if (cache != null)
            cache.removeAccountListener(listener);
    }

    public void removeListener(QuotesListener listener)
    {
        if (cache != null)
            cache.removeCancelledOrderListener(listener);
    }

    public void removeListener(OrdersListener listener)
    {
        if (cache != null)
            cache.removeExecutedOrderListener(listener);
    }

    public void removeListener(PositionsListener listener)
    {
        if (cache != null)
            cache.removeLiquidationListener(listener);
    }

    public void removeListener(AccountsListener listener)
    {
        if (cache != null)
            cache.removeNewsListener(listener);
    }

    public void removeListener(RowsListener listener)
    {
        if (cache != null)
            cache.removePositionListener(listener);
    }

    public void removeListener(RowsRemovedListener listener)
    {
        if (cache != null)
            cache.removeOrderListener(listener);
    }

    public void removeListener(TableListener listener)
    {
        if (cache != null)
            cache.removePendingRequestListener(listener);
    }

    public void removeListener(AccountsRemovedListener listener)
    {
        if (quoteManager != null)
            quoteManager.removeListener(listener);
    }

    @Override
    public void run()
    {
        // Ends once shutdown has set stopped or cleared pending. The checks inside repeat the test
        // because shutdown can run at any moment between them.
        while (!stopped && pending != null)
        {
            PropertyStore pq = null;

            try
            {
                // Only the dequeue holds the monitor, so enqueue and shutdown are not blocked
                // while a message is being handled.
                synchronized (this)
                {
                    while (!stopped && pending != null && pending.size() == 0)
                    {
                        try
                        {
                            // The 100 ms timeout re-checks the flags even when no notify arrives.
                            wait(100);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }

                    if (!stopped && pending != null)
                        pq = pending.remove(0);
                    else
                        pq = null;
                }

                if (!stopped && pq != null)
                {
                    if(pq.getVersion() != 7)
                        pq.getVersion();

                    // check access right
                    if (pq.getVersion() == 1 && pq.getRevision() == 2)
                    {
                        Message msg = new Message();
                        msg.what = pq.getVersion();
                        msg.arg1 = pq.getRevision();

                        if ("success".equals(pq.getValue("auth")))
                            msg.arg2 = 2;
                        else
                            msg.arg2 = CommonUtils.toInt(
                                    pq.getValue("msgcode"), 0);

                        if (handler != null)
                            handler.sendMessage(msg);
                    }

                    if ((pq.getVersion() == 1 && pq.getRevision() == 1))
                    {
                        Message msg = new Message();
                        msg.what = pq.getVersion();
                        msg.arg1 = pq.getRevision();

                        // Login reply. arg2 is 1 on success and -1 on failure, and the handler
                        // receives it either way.
                        if (pq.getValue("stat").equals("success"))
                        {
                            msg.arg2 = 1;

                            // The account switch and the clearing of contracts and quote state
                            // come before the spread adjustments and offsets, so those settings
                            // land on a freshly reset QuoteManager.
                            String gc = pq.getValue("gc");
                            cache.setCurrentAccount(gc);
                            quoteManager.clearContracts();
                            quoteManager.reset();

                            // curr_spread holds "|"-separated entries of the form name,bid,ask.
                            // For "X,2,3|Y,1" X gets bid 2 and ask 3, while Y is skipped because
                            // it has two fields. A bid or ask at or below -9999, the fallback
                            // passed to toInt, also skips the entry.
                            String spread = pq.getValue("curr_spread");
                            if (spread != null && spread.length() > 0)
                            {
                                StringTokenizer st = new StringTokenizer(spread, "|");
                                while(st.hasMoreElements())
                                {
                                    String entry = st.nextToken();
                                    
                                    if(entry != null && entry.length() > 0)
                                    {
                                       String[] data = entry.split(",");
                                       if(data != null && data.length == 3)
                                       {
                                           int bid = CommonUtils.toInt(data[1], -9999);
                                           int ask = CommonUtils.toInt(data[2], -9999);
                                           if(bid > -9999 && ask > -9999)
                                           {
                                               quoteManager.setAdjustment(data[0], bid, ask);
                                           }
                                        }
                                    }
                                }

                            }
                            // Either offset falls back to 0 when its value is absent, as toInt
                            // uses 0 for these keys.
                            double b = CommonUtils.toDouble(pq.getValue("bl_bid"), 0D);
                            double a = CommonUtils.toDouble(pq.getValue("bl_ask"), 0D);
                            quoteManager.setOffsets(b, a);

                            // If tc is absent or empty, setFilter is not called at all.
                            String tc = pq.getValue("tc");
                            if(tc != null && !tc.equals(""))
                            	quoteManager.setFilter(tc);
                            
                            
                            // Every write in this branch goes through one Editor and is saved by
                            // the single commit after slippage parsing.
                            Editor editor = prefs.edit();

                            // LoginId and UserAccount both store the same ac value.
                            editor.putString("LoginId", pq.getValue("ac"));
                            editor.putString("TradeDate",
                                    pq.getValue("tradedate"));
                            editor.putString("ServerTime",
                                    pq.getValue("servertime"));
                            editor.putString("UserAccount", pq
                                    .getValue("ac"));
                            // Defaults when the value is absent: EnableDeal and EnableOrder fall
                            // back to 1, and IncLot, DealDelayPeriod and RequestWaitPeriod to 0.
                            editor.putInt("EnableDeal", CommonUtils.toInt(pq
                                    .getValue("enable_deal"), 1));
                            editor.putInt("EnableOrder", CommonUtils.toInt(pq
                                    .getValue("enable_order"), 1));
                            editor.putInt("IncLot", CommonUtils.toInt(pq
                                    .getValue("inc_lot"), 0));
                            editor.putInt("DealDelayPeriod", CommonUtils.toInt(
                                    pq.getValue("deal_delay"), 0));
                            editor.putInt("RequestWaitPeriod", CommonUtils
                                    .toInt(pq.getValue("trans_period"), 0));
                            editor.putString("Chartlink", pq
                                    .getValue("chartlink"));
                            // Cleared to 0 on every successful login.
                            editor.putInt("ForceChangePassword", 0);
                            // The sess value becomes the app's session key and is also stored as
                            // SessionKey.
                            String sessionKey = pq.getValue("sess");
                            app.setSessionKey(sessionKey);
                            editor.putString("SessionKey", sessionKey);
                            
                            // slippage_max holds "|"-separated entries of the form name#value.
                            // "X#5|Y#7" stores X_slippage_max = "5" and Y_slippage_max = "7", and
                            // entries without exactly two parts are skipped. Any exception here is
                            // swallowed, so the commit below still runs.
                            if(pq.getValue("slippage_max") != null)
                            {
                            	try
                            	{ 
	                           	    StringTokenizer st = new StringTokenizer(pq.getValue("slippage_max"), "|");
	                           	    while(st.hasMoreElements())
	                           	    {
	                           	    	String entry = st.nextToken();
	                           	    	if(entry != null && entry.length() > 0)
	                           	    	{
	                           	    	  	String[] data = entry.split("#");
	                           	    	  	if(data != null && data.length == 2)
	                           	    	  	{
	                           	    	  		editor.putString(data[0] + "_slippage_max", data[1]);
	                           	    	  	}
	                           	    	}
	                           	    }
                            	}
                            	catch(Exception e)
                            	{
                            		
                            	}
                            }

                            editor.commit();
                        }
                        else
                        {
                            // On failure the error code comes from msgcd1. A value that is missing
                            // or not positive becomes 306 and is passed in the bundle under
                            // "msgcd".
                            msg.arg2 = -1;
                            int errCode = CommonUtils.toInt(pq
                                    .getValue("msgcd1"), -1);
                            if (errCode <= 0)
                                errCode = 306;
                            Bundle b = new Bundle();
                            b.putInt("msgcd", errCode);
                            msg.setData(b);
                        }
                        
                        if (handler != null)
                            handler.sendMessage(msg);
                    }
                    else if (((pq.getVersion() == 5 && (pq.getRevision() == 1 || pq
                            .getRevision() == 3))
                            || (pq.getVersion() == 4 && (pq.getRevision() == 1 || pq
                                    .getRevision() == 3))) && handler != null)
                    {
                        // Versions 4 and 5 with revision 1 or 3 arrive here only while a handler
                        // is set. Without one, they fall to the next branch, which has no case for
                        // revisions 1 or 3 and so does nothing. In every case handled here, ac is
                        // rewritten from toid.
                        int code = CommonUtils.toInt(pq.getValue("code"), -1);
                        String reply = pq.getValue("reply");
                        
                        // Code 200 marks the request as _is 2 and status 0 and sets the msg_920
                        // text. A reply below can still overwrite these entries.
                        if(code == 200)
                        {
                        	pq.setEntry("ac", pq.getValue("toid"));
                            pq.setEntry("_is", "2");
                            pq.setEntry("status", "0");
                            pq.setEntry("msg", app.getString(R.string.msg_920));
                        }
                        
                        // This test is true unless the code is 200 and no reply is present. For
                        // example, code 200 with reply "accept" enters it and takes the
                        // message-building path.
                        if (code == 300 || code != 200 || reply != null)
                        {
                            String errMsg = "";
    
                            if (code == 300 || reply != null)
                            {
                                // msgno defaults to 1, so msgcd1 and msg1 are read even without a
                                // count. Each positive msgcdK text has its first "#s" replaced by
                                // msgK taken literally, or by nothing when msgK is missing. The
                                // texts are joined with no separator.
                                int count = CommonUtils.toInt(
                                        pq.getValue("msgno"), 1);
    
                                for (int k = 1; k <= count; k++)
                                {
                                    int c = CommonUtils.toInt(
                                            pq.getValue("msgcd" + k), -1);
                                    if (c > 0)
                                    {
                                        String arg = pq.getValue("msg" + k);
                                        errMsg += CommonUtils.getMessage(
                                                app, c).replaceFirst("#s", arg == null
                                                ? "" : Matcher.quoteReplacement(arg));
                                    }
                                }
    
                                // Code 300 or reply "accept" gives _is 3 and status 1. Any other
                                // reply, such as "reject", gives status -1 with the built text, or
                                // msg_712 when no text was built.
                                if (code == 300 || (reply != null && reply
                                        .equals("accept")))
                                {
                                    pq.setEntry("ac", pq.getValue("toid"));
                                    pq.setEntry("_is", "3");
                                    pq.setEntry("status", "1");
                                }
                                else
                                {
                                    pq.setEntry("ac", pq.getValue("toid"));
                                    pq.setEntry("_is", "2");
                                    pq.setEntry("status", "-1");
                                    if (errMsg.length() != 0)
                                        pq.setEntry("msg", errMsg);
                                    else
                                        pq.setEntry("msg", app.getString(R.string.msg_712));
                                }
                            }
                            else if (code != 200)
                            {
                                // Reached only when there is no reply and the code is neither 200
                                // nor 300, including the -1 fallback for a missing code. msgcd1
                                // takes priority over the received msg. Only code 400 writes a msg
                                // entry here, which replaces the text with msg_918. status is left
                                // as received.
                                pq.setEntry("ac", pq.getValue("toid"));
                                pq.setEntry("_is", "2");
    
                                int errCode = CommonUtils.toInt(
                                        pq.getValue("msgcd1"), -1);
                                if (errCode != -1)
                                    errMsg = CommonUtils.getMessage(app, errCode);
                                else
                                    errMsg = pq.getValue("msg");
    
                                if (code == 400)
                                {
                                    errMsg = app.getString(R.string.msg_918);
                                    pq.setEntry("msg", errMsg);
                                }
                            }
                                                      
                            // Posted even when errMsg is empty, for example code 200 with reply
                            // "accept" and no msgcd entries. The handler message carries only
                            // what, which is 4 or 5, with no args.
                            app.postMessage(errMsg, errMsg);
                            Message msg = new Message();
                            if(pq.getVersion() == 5)
                            {
                            	msg.what = 5;
                            }
                            else if(pq.getVersion() == 4)
                            {
                            	msg.what = 4;
                            }
                            handler.sendMessage(msg);
                        }
                        
                        // Runs for every message in this branch, including code 200, after the
                        // entries have been rewritten.
                        app.sendToDecoder(pq, 1);
                    }
                    else if (pq.getVersion() == 5 || pq.getVersion() == 4)
                    {
                        String text;

                        // Revisions 2, 6 and 7 each rewrite ac from toid, set _is to 2, set status
                        // and msg, hand the message back with sendToDecoder and post the text.
                        // Revision 2 gives status 0 with msg_919. Revision 6 gives status -1 with
                        // msg_922.
                        if (pq.getRevision() == 2)
                        {
                            text = app.getString(R.string.msg_919);
                            pq.setEntry("ac", pq.getValue("toid"));
                            pq.setEntry("_is", "2");
                            pq.setEntry("status", "0");
                            pq.setEntry("msg", text);
                            app.sendToDecoder(pq, 1);
                            app.postMessage(text, text);
                        }
                        else if (pq.getRevision() == 6)
                        {
                            text = app.getString(R.string.msg_922);
                            pq.setEntry("ac", pq.getValue("toid"));
                            pq.setEntry("_is", "2");
                            pq.setEntry("status", "-1");
                            pq.setEntry("msg", text);
                            app.sendToDecoder(pq, 1);
                            app.postMessage(text, text);
                        }
                        else if (pq.getRevision() == 7)
                        {
                            // Revision 7 gives status -1 with msg_718, and then the same object is
                            // reused as an outgoing version 2, revision 63 request.
                            text = app.getString(R.string.msg_718);
                            pq.setEntry("ac", pq.getValue("toid"));
                            pq.setEntry("_is", "2");
                            pq.setEntry("status", "-1");
                            pq.setEntry("msg", text);
                            app.sendToDecoder(pq, 1);
                            app.postMessage(text, text);

                            // answer the request with a rejection
                            pq.setVersion(2);
                            pq.setRevision(63);
                            pq.setEntry("reply", "reject");
                            app.sendRequest(pq);
                        }
                    }
                    else if (pq.getVersion() == 6)
                    {
                        if (pq.getRevision() == 1)
                        {
                            // The msg value is checked first against "8001" and then against
                            // "4001", as strings. Only when it matches neither does the numeric
                            // msgcd1 of 400 matter.
                            int errCode = CommonUtils.toInt(pq
                                    .getValue("msgcd1"), -1);
                            String stat = pq.getValue("stat");
                            if (pq.getValue("msg") != null
                                    && pq.getValue("msg").equals("8001"))
                            {
                                Log.d("FxClientApp",
                                        "Receive Duplicate login message");

                                // The handler sees what 6 with arg1 3 for the case logged as
                                // duplicate login.
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = 3;

                                if (handler != null)
                                    handler.sendMessage(msg);
                                else
                                    Log.d("FxClientApp",
                                            "Fail to send Duplicate login msg");
                            }
                            else if (pq.getValue("msg") != null
                                    && pq.getValue("msg").equals("4001"))
                            {
                                Log.d("FxClientApp", "Force upgrade");

                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = 5;

                                // update_link is stored only when url is non-empty. The arg1 5
                                // message goes to the handler either way.
                                Editor editor = prefs.edit();
                                String link = pq.getValue("url");
                                if (link != null && !link.equals(""))
                                {
                                    editor.putString("update_link", link);
                                    editor.commit();
                                }
                                else
                                    Log.d("FxClientApp",
                                            "Fail to send Force upgrade msg - url:"
                                                    + link);

                                if (handler != null)
                                    handler.sendMessage(msg);
                                else
                                    Log.d("FxClientApp",
                                            "Fail to send Force upgrade msg");
                            }
                            else if (errCode == 400)
                            {
                                // When stat is "success", the value saved under tPassword is
                                // copied to Password, but only if it is non-empty.
                                if (stat != null && stat.equals("success"))
                                {
                                    Editor editor = prefs.edit();
                                    String pass = prefs.getString(
                                            "tPassword", "");
                                    if (!pass.equals(""))
                                    {
                                        editor.putString("Password", pass);
                                        editor.commit();
                                    }
                                }

                                app.showSystemMessage(pq);

                                app.postMessage(pq.getValue("msg"), pq
                                        .getValue("msg"));

                                // what is always 6 here, because this branch is entered only for
                                // version 6.
                                Message msg = new Message();
                                if (pq.getVersion() == 6)
                                    msg.what = 6;

                                if (handler != null)
                                    handler.sendMessage(msg);
                            }
                            else
                            {
                                app.showSystemMessage(pq);
                            }
                        }
                        else
                        {
                            // Version 6 messages with any revision other than 1 go to
                            // showSystemMessage.
                            app.showSystemMessage(pq);
                        }
                    }
                    else if (pq.getVersion() == 7 && pq.getRevision() == 1)
                    {
                        // Version 7 messages with any other revision reach the final else and are
                        // only logged.
                        this.quoteManager.updateContracts(pq);
                    }

                    else if (pq.getVersion() == 8)
                    {
                        // Revisions 2, 3, 4, 7, 8, 9 and 11 go to the cache. Any other version 8
                        // revision is dropped with no log.
                        if (pq.getRevision() == 7)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 9)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 11)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 2)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 3)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 4)
                            cache.dispatch(pq);
                        else if (pq.getRevision() == 8)
                            cache.dispatch(pq);
                    }
                    else if (pq.getVersion() == 9)
                    {
                        // Version 9 updates only ServerTime.
                        Editor editor = prefs.edit();

                        editor.putString("ServerTime", pq
                                        .getValue("servertime"));

                        editor.commit();
                    }
                    else if (pq.getVersion() == 10)
                        cache.dispatch(pq);
                    else if (pq.getVersion() == 11)
                        cache.dispatch(pq);
                    else if (pq.getVersion() == 15)
                    {
                        // Here RequestWaitPeriod falls back to -1, not the 0 used at login. Absent
                        // offsets reset to 0.
                        if (pq.getRevision() == 1 && prefs != null)
                        {
                            Editor editor = prefs.edit();
                            editor.putInt("RequestWaitPeriod",
                                    CommonUtils.toInt(
                                    		pq.getValue("trans_period"), -1));
                            
                            double b = CommonUtils.toDouble(pq.getValue("bl_bid"), 0D);
                            double a = CommonUtils.toDouble(pq.getValue("bl_ask"), 0D);
                            quoteManager.setOffsets(b, a);

                            editor.commit();

                        }
                    }
                    else
                        Log.d("FxClientApp", "unknown svc: " + pq.getVersion());

                    // Setting pq to null here leaves the finally nothing to do after a normal
                    // pass, while an exception path still gets its message cleared there.
                    if (pq != null)
                        pq.clear();
                    pq = null;
                }
            }
            catch (Exception e)
            {
                // Errors are logged only while the thread is running, and the loop moves on, so
                // one failing message does not end the thread.
                if (!stopped)
                {
                    Log.e("FxClientApp", "DecodeThread : Exception:" + e);
                    e.printStackTrace();
                }
            }
            finally
            {
                if (pq != null)
                    pq.clear();
                pq = null;
            }

        }
        Log.d("FxClientApp", "DecodeThread : End Run()");

    }
}
