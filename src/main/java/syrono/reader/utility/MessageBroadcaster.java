/*
 * Fans one message out to every registered Handler. A ReentrantLock guards the handler list, so
 * registration and broadcasting from different threads do not overlap. Handlers only queue the
 * messages; their handleMessage code runs later on each handler's own thread.
 */
package syrono.reader.utility;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageBroadcaster
{
	private List<Handler> handlers;

	/**
	 * Created eagerly as the shared instance; the public constructor still allows separate,
	 * independent broadcasters.
	 */
	private static MessageBroadcaster instance = new MessageBroadcaster();

	private ReentrantLock lock = new ReentrantLock();
	
	public static MessageBroadcaster getInstance()
	{
		return instance;
	}
	
	public MessageBroadcaster()
	{
		handlers = new ArrayList<>();
	}
	
	public void addHandler(Handler handler)
	{
		lock.lock();
		// Duplicate registrations are skipped, so each handler receives each broadcast once.
		if (handlers.contains(handler) == false)
			handlers.add(handler);
		lock.unlock();
	}
	
	public void removeHandler(Handler handler)
	{
		lock.lock();
		handlers.remove(handler);
		lock.unlock();
	}
	
	public void sendWithArg(int what, int arg1)
	{
		sendMessage(what, arg1, 0, null);
	}
	
	public void sendWithObject(int what, Object obj)
	{
		sendMessage(what, 0, 0, obj);
	}
	
	public void sendMessage(int what, int arg1, int arg2, Object obj)
	{
		lock.lock();
		try
		{
	        for (Handler handler : handlers)
	        {
		        // Each handler gets its own Message, because one Message can be queued only once;
		        // obj is the same reference for all receivers.
		        Message msg = handler.obtainMessage();
		        msg.what = what;
		        msg.obj = obj;
		        msg.arg1 = arg1;
		        msg.arg2 = arg2;
	        	handler.sendMessage(msg);
	        }
		}
		finally
		{
			lock.unlock();
		}
	}
}
