/*
 * Tracks one ad request: its id, a mutable status among five int constants, and the listener that
 * hears how its showing ended. openSuccess and openFail only forward to that listener with true or
 * false; neither changes the status.
 */
package com.norneVio;

/**
 * One ad the game asked for, by id, and its state in the agent: unknown until loaded, loading,
 * loaded, opened, closed. openSuccess/openFail tell the game how the showing ended (for a
 * rewarded video, success is the reward).
 */
public class ADParam {
	public static final int ADItemStaus_LoadUnknow = 0;
	public static final int ADItemStaus_Loading = 1;
	public static final int ADItemStaus_LoadSuccess = 2;
	public static final int ADItemStaus_Opened = 3;
	public static final int ADItemStaus_Closed = 4;

	public interface OpenListener {
		void onOpenResult(ADParam param, boolean success);
	}

	private final int id;
	/**
	 * Must be non-null for openSuccess and openFail to work, since both call it directly.
	 */
	private final OpenListener listener;
	/**
	 * Every new ADParam starts at LoadUnknow (0); the setters move it with no check on order, so
	 * any status can follow any other.
	 */
	private int status = ADItemStaus_LoadUnknow;

	public ADParam(int id, OpenListener listener) {
		this.id = id;
		this.listener = listener;
	}

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatusLoading() {
		status = ADItemStaus_Loading;
	}

	public void setStatusLoadSuccess() {
		status = ADItemStaus_LoadSuccess;
	}

	public void setStatusOpened() {
		status = ADItemStaus_Opened;
	}

	public void setStatusClosed() {
		status = ADItemStaus_Closed;
	}

	public void openSuccess() {
		listener.onOpenResult(this, true);
	}

	public void openFail() {
		listener.onOpenResult(this, false);
	}
}
