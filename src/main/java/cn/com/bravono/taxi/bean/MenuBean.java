/*
 * Holds one menu entry as plain data. Nothing in this class acts on actionType, so whatever shows
 * the menu reads it and picks between action and callback.
 */
package cn.com.bravono.taxi.bean;

import android.content.Context;

import cn.com.bravono.taxi.common.Callback;

/**
 * An entry of the More menu: actionType 1 opens the web page action, 2 the activity class named
 * by action, 3 runs the callback.
 */
public class MenuBean {

	private boolean internal;
	private int id;
	private int seq;
	private String name;
	private int actionType;
	private String action;
	private int state;
	/**
	 * Given a Context when run; relevant only when actionType is 3.
	 */
	private Callback<Context> callback;

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public int getId() {
		return id;
	}

	/**
	 * Takes a long but keeps an int: the cast drops the high bits, so 2147483648 becomes
	 * -2147483648.
	 */
	public void setId(long id) {
		this.id = (int) id;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getState() {
		return state;
	}

	public Callback<Context> getCallback() {
		return callback;
	}

	public void setCallback(Callback<Context> callback) {
		this.callback = callback;
	}
}
