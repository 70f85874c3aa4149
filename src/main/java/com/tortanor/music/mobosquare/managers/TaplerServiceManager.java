package com.tortanor.music.mobosquare.managers;

import android.content.Context;

import com.tortanor.music.mobosquare.model.TaplerOwner;
import com.tortanor.music.service.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the account server (base URL: System property mobosquare.server). Each request POSTs a
 * JSON object to account/<operation>, answered by a JSON object with a ResultCode. The methods
 * block.
 */
public class TaplerServiceManager {
	public static final int RESULT_OK = 200;
	public static final int RESULT_NOT_FOUND = 404;
	public static final int RESULT_EMAIL_EXIST = 1001;
	public static final int RESULT_NICK_NAME_EXIST = 1002;

	private static TaplerServiceManager sInstance;
	private final String mApiKey;

	private TaplerServiceManager(String apiKey) {
		mApiKey = apiKey;
	}

	public static TaplerServiceManager init(Context context, String apiKey, String apiSecret) {
		sInstance = new TaplerServiceManager(apiKey);
		return sInstance;
	}

	public static TaplerServiceManager getInstance() {
		return sInstance;
	}

	/** A new account with an id only, or null. */
	public TaplerOwner generateAccount() {
		return parseOwner(post("generate"));
	}

	/** The account with this e-mail and password, or null. */
	public TaplerOwner signIn(String email, String pwd) {
		return parseOwner(post("signin", "email", email, "password", pwd));
	}

	/** Gives the generated account userId its e-mail, password and nickname. */
	public int signUp(String userId, String email, String pwd, String nickName) {
		JSONObject answer = post("signup", "userid", userId, "email", email, "password", pwd, "nickname", nickName);
		return answer == null ? -1 : answer.optInt("ResultCode");
	}

	/** Whether an account has this e-mail, or null when the server can't be asked. */
	public Boolean isEmailExist(String email) {
		JSONObject answer = post("check", "email", email);
		return answer == null || answer.optInt("ResultCode") != RESULT_OK ? null : answer.optBoolean("Exist");
	}

	/** Has the server send its password-recovery mail to this e-mail. */
	public int sendRecoveryMail(String email) {
		JSONObject answer = post("recovery", "email", email);
		return answer == null ? -1 : answer.optInt("ResultCode");
	}

	private TaplerOwner parseOwner(JSONObject answer) {
		if (answer == null || answer.optInt("ResultCode") != RESULT_OK) {
			return null;
		}
		return new TaplerOwner(answer.optString("UserId"), answer.optString("Email", null), answer.optString("NickName", null));
	}

	private JSONObject post(String operation, String... params) {
		try {
			JSONObject request = new JSONObject().put("apikey", mApiKey);
			for (int i = 0; i < params.length; i += 2) {
				request.put(params[i], params[i + 1]);
			}
			String answer = HttpClient.postUrlAsString(System.getProperty("mobosquare.server") + "/account/" + operation, request.toString());
			return answer == null ? null : new JSONObject(answer);
		} catch (JSONException e) {
			return null;
		}
	}
}
