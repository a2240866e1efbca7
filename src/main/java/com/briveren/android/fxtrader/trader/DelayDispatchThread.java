/*
 * Holds outgoing PropertyStore packets with their creation times and sends them in arrival order
 * through a MessageSender, once the delay has passed since each was created. packets and created
 * are parallel lists, kept in step under the thread's monitor, and the thread starts itself in its
 * constructor.
 */
package com.briveren.android.fxtrader.trader;

import android.util.Log;

import com.briveren.android.fxtrader.common.message.PropertyStore;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class DelayDispatchThread extends Thread
{
    private int delay;
    private MessageSender sender = null;
    private Vector<PropertyStore>  packets = null;
    private Vector<Long>           created = null;
    
    private boolean stopped = false;
        
    public DelayDispatchThread(MessageSender sender)
    {
        super();
        this.sender = sender;
        packets = new Vector<PropertyStore>();
        created = new Vector<Long>();
        
        packets.clear();
        created.clear();
        start();
    }
    
    public synchronized void shutdown()
    {
        stopped = true;
        if(packets != null)
        {
            packets.clear();
            packets = null;
        }
        if(created != null)
        {
            created.clear();
            created = null;
        }        
    }
    
    public synchronized void enqueue(PropertyStore packet, Long created, int delay)
    {
        if(packet != null && packets != null)
        {
            packets.add(packet);
            this.created.add(created);
            // A single delay field serves the whole queue, so each enqueue resets the delay for
            // packets already waiting. For example, a packet enqueued with 500 followed by one
            // with 0 goes out as soon as it is dequeued.
            this.delay = delay;
            
            notify();
        }
    }
    
    @Override
    public void run()
    {
        long createdTime = 0;
        PropertyStore packet = null;
        
        while(!stopped)
        {
            try
            {
                synchronized(this)
                {
                    while(!stopped && packets.size() == 0)
                    {
                        try{ wait(1000); }catch(InterruptedException e){}
                    }
                    
                    if(!stopped)
                    {    
                        packet = packets.remove(0);
                        createdTime = created.remove(0).longValue();
                    }
                    
                    // Holds the monitor but waits in 200 ms steps, and each wait releases it so
                    // enqueue can proceed. A packet created at time t with a delay of 300 is sent
                    // at the first check after t + 300.
                    while(new Date().getTime()-createdTime <= delay)
                    {
                        try{ wait(200); }catch(InterruptedException e){}
                    }
                }
                
                if(!stopped && packet != null)
                {
                    // rti is stamped with the actual send time just before serialization.
                    packet.setEntry("rti", String.valueOf(Calendar.getInstance().getTimeInMillis())); 
                    sender.send(packet.serialize(true));
                }                    
            }
            catch(Exception e)
            {
                Log.d("FxClientApp", "DDThread : e : " + e.toString()); 
            }
        }
    }
}
