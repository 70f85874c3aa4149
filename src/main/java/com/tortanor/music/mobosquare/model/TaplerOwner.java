package com.tortanor.music.mobosquare.model;

/**
 * An account of the account server. A generated account has an id only, until sign-up gives it
 * an e-mail and a nickname.
 */
public class TaplerOwner {
	private final String mUserId;
	private final String mEmail;
	private final String mNickName;

	public TaplerOwner(String userId, String email, String nickName) {
		mUserId = userId;
		mEmail = email;
		mNickName = nickName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getNickName() {
		return mNickName;
	}
}
