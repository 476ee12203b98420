/*
 * Models a launch chain step as interface a, which hands each step its data plus an a_2 callback
 * for the verdict.
 */
package com.talterio.toolkit.bolts.interceptor;

/**
 * One step of a launch chain: it looks at the data and answers through the callback, at once or
 * later.
 */
public interface a<T> {

	void a(T data, a_2 callback);

	interface a_2 {
		/** Stops the chain. */
		void a();

		/** Goes on to the next step. */
		void b();
	}
}
