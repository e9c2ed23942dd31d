/*
 * Extends the reply status with a list that starts empty and an obj that stays null until a parser
 * sets it.
 */
package com.example.wondershare.operation;

import java.util.ArrayList;

/**
 * A reply with its content: a list of models, or one object (a model or a plain value such as
 * "1").
 */
public class Analytic_Query extends BasicAnalytic {
	@SuppressWarnings("rawtypes")
	private ArrayList list = new ArrayList();
	private Object obj;

	/** Raw, so that each caller takes it as the list of its own models. */
	@SuppressWarnings("rawtypes")
	public ArrayList getList() {
		return list;
	}

	@SuppressWarnings("rawtypes")
	public void setList(ArrayList list) {
		// Replaces the list outright, and getList returns this same object.
		this.list = list;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}
}
