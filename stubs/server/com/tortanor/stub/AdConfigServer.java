/*
 * Stand-in for the ad config server (host dev.adservice.example). GET /api/api.ashx?cmd=Multi&sig=
 * takes the request parameters enciphered with the command, and answers the config JSON {key,
 * main_config, recordResult, update_config, promotion_config}; main_config is mMainConfig
 * enciphered for the device (the key and the device id), as AlpSecurityUtil deciphers it.
 * /files/<name> serves the default ad's images: plain PNGs.
 */
package com.tortanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigServer implements HttpHandler {
	public static final String HOST = "dev.adservice.example";

	/** The config that each request gets; tests change it. */
	public final JSONObject mMainConfig;
	/** The deciphered parameters of each config request. */
	public final List<Map<String, String>> mRequests = new CopyOnWriteArrayList<Map<String, String>>();

	public AdConfigServer() {
		try {
			mMainConfig = new JSONObject()
					.put("defaultPolicy", new JSONObject().put("enable", true).put("toggle", true)
							.put("swapInterval", 60000).put("defaultAdStay", 0)
							.put("adMobRate", 1).put("adSenseRate", 1).put("defaultAdRate", 1).put("inMobiRate", 1)
							.put("adMobPublisherId", "a14c0ffee000001").put("adMobKeyword", "music")
							.put("adSenseClientId", "ca-mb-app-pub-1").put("adSenseCompanyName", "Tortanor")
							.put("adSenseAppName", "Music").put("adSenseChannelId", "1")
							.put("adSenseKeyword", "songs").put("adSenseColorBackground", "FFFFFF")
							.put("inMobiSiteId", "site1").put("inMobiKeyword", "radio"))
					.put("specialPolicy", new JSONObject())
					.put("isOpenDefaultAd", true).put("isImageAd", false)
					.put("defaultAdContent", "More music for you").put("defaultAdBrand", "Tortanor")
					.put("defaultAdIcon", "http://" + HOST + "/files/icon.png")
					.put("defaultAdImage", "http://" + HOST + "/files/banner.png")
					.put("defaultAdImageTarget", "http://music.tortanor.example/")
					.put("expired", 3600).put("isTestMode", false).put("policyId", 7).put("policyVersion", 2);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/files/")) {
			BufferedImage image = new BufferedImage(path.contains("banner") ? 320 : 48, 48, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(path.contains("banner") ? Color.ORANGE : Color.BLUE);
			g.fillRect(0, 0, image.getWidth(), 48);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			StubServer.send(exchange, 200, "image/png", out.toByteArray());
			return;
		}
		Map<String, String> query = StubServer.query(exchange);
		if (!path.equals("/api/api.ashx") || !"Multi".equals(query.get("cmd")) || query.get("sig") == null) {
			StubServer.send(exchange, 400, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(xor(Base64.getMimeDecoder().decode(query.get("sig")), "Multi"),
				StandardCharsets.UTF_8).split("&")) {
			String[] nv = pair.split("=", 2);
			params.put(nv[0], URLDecoder.decode(nv[1], "UTF-8"));
		}
		mRequests.add(params);
		long key = System.nanoTime();
		try {
			String config = Base64.getEncoder().encodeToString(
					xor(mMainConfig.toString().getBytes(StandardCharsets.UTF_8), key + params.get("did")));
			JSONObject response = new JSONObject().put("key", key).put("main_config", config)
					.put("recordResult", true).put("update_config", JSONObject.NULL)
					.put("promotion_config", JSONObject.NULL);
			StubServer.send(exchange, 200, "application/json", response.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++)
			data[i] ^= k[i % k.length];
		return data;
	}
}
