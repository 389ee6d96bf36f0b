/*
 * Expands each host's inclusive port range into a full list of endpoints, and on each reset builds
 * a shuffled running list that holds at most two ports per host. Callers take addresses from the
 * front of the running list until it is empty.
 */
package com.zalrilio.conn.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class ServerAddressBook {
	private static final int MAX_PORT_PER_HOST  = 2;
	
	private ArrayList<ServerAddress> serverList = new ArrayList<ServerAddress>();
	private ArrayList<ServerAddress> runningList = new ArrayList<ServerAddress>();
	private Random random = new Random(System.currentTimeMillis());
	
	public ServerAddressBook(String[] hosts, int[] fromPorts, 
			                 int[] toPorts, boolean[] isSSL) {
		ServerAddress serverAddr = null;
		
		int fromPort = 0;
		int toPort = 0;
		
		// The arrays are parallel by index; a host whose fromPort is greater than its toPort adds
		// no entries.
		for (int i = hosts.length; i > 0; i--) {
			fromPort = fromPorts[i - 1];
			toPort = toPorts[i - 1];
			
			// Create a ServerAddress for each host:port pair
			for (int port = fromPort; port <= toPort; port++) {
				serverAddr = new ServerAddress(hosts[i - 1], port, isSSL[i - 1]);
				serverList.add(serverAddr);
			}
		}
		
		resetRunningAddress();
	}
	
	public void resetRunningAddress() {
		runningList.clear();

		// Shuffle the addresses and keep at most MAX_PORT_PER_HOST of them for each host
		HashMap<String, Integer> hostCount = new HashMap<String, Integer>();
		// Shuffles the master list in place, so each reset picks different ports. For example,
		// host A with ports 5000 to 5003 gives four entries, but only the first two met in the
		// shuffled order are kept.
		Collections.shuffle(serverList, random);
		
		Integer hostCnt = null;
		ServerAddress serverAddr = null;
		for (int i = serverList.size(); i > 0; i--) {
			serverAddr = serverList.get(i - 1);
			hostCnt = hostCount.get(serverAddr.getIP());
			
			if (hostCnt == null || hostCnt.intValue() < MAX_PORT_PER_HOST)	{
				runningList.add(serverAddr);
				hostCount.put(serverAddr.getIP(), (hostCnt == null ? 0 : hostCnt) + 1);
			}
		}
	}
	
	public ServerAddress nextRunningAddress() {
		// Removes the head entry, so each address is handed out once per reset; returns null once
		// the list is empty.
		return runningList.size() <= 0 ? null : runningList.remove(0);
	}
}
