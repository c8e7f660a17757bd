package com.talvolin.completeviewnvr.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue shared between the thread that adds requests and the worker that
 * sends them; every method locks the queue.
 */
public class RequestQueue<T> {
	private final LinkedList<T> requests = new LinkedList<T>();

	public synchronized void add(T request) {
		requests.addLast(request);
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public synchronized T poll() {
		return requests.poll();
	}

	public synchronized boolean isEmpty() {
		return requests.isEmpty();
	}
}
