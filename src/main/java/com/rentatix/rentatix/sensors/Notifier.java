package com.rentatix.rentatix.sensors;

import android.os.Handler;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.interfaces.NotifierWorker;

import java.util.ArrayList;

/**
 * Class to provide a predefined threading based approach to notifying a number of receivers
 *
 * @param Target: type of object received by anyone who subscribes to these notifications
 */
public class Notifier<Target> {
	
	private static final ALog log = new ALog("notify");
	
	private final Object lock;
	/**
	 * adding, removing and iterating over this collection is synchronized with "lock"; getCount reads it without that.
	 * we might ask to remove someone while they're still being notified, as notifications are posted to the handler.
	 */
	private final ArrayList<Target> targets;
	private final Handler mainThread;
	
	public Notifier(String Name, Handler mainThread){
		targets=new ArrayList<Target>();
		this.lock=new Object();
		this.mainThread=mainThread;
	};
	
	public Notifier(String Name){
		targets=new ArrayList<Target>();
		this.lock=new Object();
		// new Handler() binds to the calling thread's looper, so this constructor must be called
		// from a thread that has one.
		this.mainThread=new Handler();
	}
	
	/**
	 * add an object to the list of objects to be notified.
	 * adding the same object twice will result in it being notified twice
	 * @param x: Object to be added to list of guys to notify.
	 */
	public void add(Target x){
		synchronized(lock){
			if (x!=null)
				targets.add(x);
		};
	}
	
	/**
	 * remove an object from the list of objects notified
	 * you must call remove before adding the same object again (if that is what is meant)
	 * @param x
	 * @return true if object was removed, false if not
	 */
	public boolean remove(Target x){
		boolean result=false;
		synchronized(lock){
			if (x!=null)
				result=targets.remove(x);
		};
		return result;
	}
	
	/**
	 * executes the worker task on every object in list of objects to be notified
	 * we block only while iterating over the list, and call the worker in a non blocking way. 
	 * 
	 * @param a template class with abstract method, which takes care of working on the object
	 */
	public void notify(final NotifierWorker<Target> worker){
		
		synchronized(lock)
		{	
			for (final Target x : targets){
			    mainThread.post(new Runnable(){
					@Override
					public void run() {
						worker.Notify(x);
					}	    	
			    });
			}
		};
	}
	
	/**
	 * Read without the lock, so the count may be stale while another thread adds or removes.
	 */
	public int getCount(){
		return targets.size();
	}

}
