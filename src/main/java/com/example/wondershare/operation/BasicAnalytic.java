/*
 * A plain holder whose code starts at 0 and message starts empty. In the shown code, 200 marks
 * success and TaskCore sets 500 for a failed request.
 */
package com.example.wondershare.operation;

/**
 * The status of one task's reply: the code, the message for the user and the task number it
 * answers.
 */
public class BasicAnalytic {
	private int c;
	private String msg = "";
	private int taskNO;

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getTaskNO() {
		return taskNO;
	}

	public void setTaskNO(int taskNO) {
		this.taskNO = taskNO;
	}
}
