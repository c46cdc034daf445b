/*
 * Callbacks for each delivered item, a failure cause, and completion.
 */
package com.torlelin.monitor;

public interface Subscriber<T> {

	void onNext(T resourceInfo);

	void onError(Throwable cause);

	void onComplete();

}
