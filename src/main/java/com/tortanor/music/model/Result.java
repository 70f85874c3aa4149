package com.tortanor.music.model;

/**
 * Outcome of a call to the music server.
 */
public class Result {

	private boolean success;
	private int resultCode;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
