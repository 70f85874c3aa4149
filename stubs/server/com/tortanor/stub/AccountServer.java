/*
 * Stand-in for the account server (host account.mobosquare.example, the manifest's
 * MOBOSQUARE_SERVER_URL): answers TaplerServiceManager's JSON POSTs to /account/<operation> with a
 * JSON object {ResultCode, ...}, from the accounts made or added in this run. Recovery mails are
 * only recorded.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer implements HttpHandler {
	public static final String HOST = "account.mobosquare.example";

	private final Map<String, String[]> mAccounts = new HashMap<String, String[]>();
	public final List<String> mRecoveryMails = new CopyOnWriteArrayList<String>();

	/** Adds a signed-up account and returns its id. */
	public synchronized String add(String email, String password, String nickName) {
		String id = "u" + (mAccounts.size() + 1);
		mAccounts.put(id, new String[] { email, password, nickName });
		return id;
	}

	public synchronized boolean hasUser(String userId) {
		return userId != null && mAccounts.containsKey(userId);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().replaceFirst("^/account/", "");
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(StubServer.body(exchange), "UTF-8"));
			answer.put("ResultCode", answer(operation, request, answer));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StubServer.send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
	}

	private int answer(String operation, JSONObject form, JSONObject answer) throws JSONException {
		String email = form.optString("email");
		String withEmail = find(0, email);
		int code = 200;
		if (form.optString("apikey").isEmpty()) {
			code = 403;
		} else if (operation.equals("generate")) {
			answer.put("UserId", add(null, null, null));
		} else if (operation.equals("signin")) {
			if (withEmail != null && mAccounts.get(withEmail)[1].equals(form.optString("password"))) {
				String[] account = mAccounts.get(withEmail);
				answer.put("UserId", withEmail).put("Email", account[0]).put("NickName", account[2]);
			} else {
				code = 401;
			}
		} else if (operation.equals("signup")) {
			String[] account = mAccounts.get(form.optString("userid"));
			if (account == null || account[0] != null) {
				code = 404;
			} else if (withEmail != null) {
				code = 1001;
			} else if (find(2, form.optString("nickname")) != null) {
				code = 1002;
			} else {
				account[0] = email;
				account[1] = form.optString("password");
				account[2] = form.optString("nickname");
			}
		} else if (operation.equals("check")) {
			answer.put("Exist", withEmail != null);
		} else if (operation.equals("recovery") && withEmail != null) {
			mRecoveryMails.add(email);
		} else {
			code = 404;
		}
		return code;
	}

	/** The id of the account whose field (0 e-mail, 2 nickname) equals value, ignoring case. */
	private String find(int field, String value) {
		for (Map.Entry<String, String[]> entry : mAccounts.entrySet()) {
			if (value != null && value.equalsIgnoreCase(entry.getValue()[field])) {
				return entry.getKey();
			}
		}
		return null;
	}
}
