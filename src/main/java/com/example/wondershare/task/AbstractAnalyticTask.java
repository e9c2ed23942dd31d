/*
 * Declares the single step that every reply parser implements: turning a task's JSON reply text
 * into a BasicAnalytic.
 */
package com.example.wondershare.task;

import com.example.wondershare.operation.BasicAnalytic;

/**
 * Reads one task's reply. result is the reply object as JSON text and type the task number.
 */
public abstract class AbstractAnalyticTask {

	public abstract BasicAnalytic analytic(String result, String str, int type)
			throws Exception;
}
