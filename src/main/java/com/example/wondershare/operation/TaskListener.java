/*
 * The callback that TaskCore invokes once per task of a batch.
 */
package com.example.wondershare.operation;

/**
 * Receives each task's reply on the main thread.
 */
public interface TaskListener {
	void onFinish_Task(BasicAnalytic result);
}
