package com.zalrilio.quote;

import java.util.LinkedList;

/**
 * FIFO queue guarded by this object's monitor. list is public, and using it directly bypasses both
 * the lock and notify.
 */
public class SynLinkedList {
	public LinkedList list= new LinkedList();
	
	public SynLinkedList() {
	}

	public synchronized void addLast(Object theObject) {
		list.addLast( theObject );
		// Every waiter wakes: a prober leaves the element, so a remover must see it too.
		notifyAll();
	}

	/** Blocking mode (remove first object from list) until object available. **/
	public synchronized Object removeFirst() throws java.lang.InterruptedException {
		Object theObject= null;
		while( size() == 0 ) {
			wait();
		}
		theObject= list.removeFirst();
		return( theObject );
	}

	/** Semi-blocking mode (remove first object from list) until timeout or object available. **/
	public synchronized Object removeFirst(long timeout) throws java.lang.InterruptedException {
		Object theObject= null;
		boolean bTimedOut= false;
		// Waits at most once. If the list is still empty after that wait, for example because
		// another thread took the element, null is returned. A timeout of 0 or less returns null
		// at once instead of waiting forever.
		while( size() == 0 ) {
			if( timeout > 0 && !bTimedOut ) {
				wait( timeout );
				bTimedOut= true;
			} else {
	    		return( theObject );
			}
		}
		theObject= list.removeFirst();
		return( theObject );
	}

	/** Semi-blocking mode (read but not remove first object from list) until timeout or object available. **/
	public synchronized Object probeFirst(long timeout) throws java.lang.InterruptedException {
		Object theObject= null;
		boolean bTimedOut= false;
		while( size() == 0 ) {
			if( timeout > 0 && !bTimedOut ) {
				wait( timeout );
				bTimedOut= true;
			} else {
	    		return( theObject );
			}
		}
		// Leaves the element in the list.
		theObject= list.getFirst();
		return( theObject );
	}

	/** Not blocking mode. Return immediately. **/
	public synchronized int size() {
		return( list.size() );
	}

}
