/*
 * Refreshes the stored ad configuration from a remote service, unless the stored expiry time is
 * still in the future. It signs the device, app and shared request data and fetches JSON. It then
 * decrypts the main config into preferences and keeps the update and promotion configs in their
 * own preference files. The default ad icon and image are downloaded last. Both paths end by
 * stopping the owning service.
 */
package com.telnotra.ads.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnotra.ads.AlpAdRequestParams;
import com.telnotra.ads.AlpAppContext;
import com.telnotra.ads.AlpDeviceContext;
import com.telnotra.ads.AlpHttpClient;
import com.telnotra.ads.AlpSecurityUtil;
import com.telnotra.ads.AlpSharedContext;
import com.telnotra.ads.PreferencesHelper;
import com.telnotra.ads.entity.MainConfigSpec;
import com.telnotra.ads.util.FileHelper;
import com.telnotra.ads.util.LogHelper;
import com.telnotra.ads.util.StringUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

final class ConfigUpdateTask implements Runnable {

	ConfigUpdateTask(AdService service) {
		this.service = service;
	}

	@Override
	public final void run()
	{
		LogHelper.i(service.tag, "Update...");

		long nowTime = System.currentTimeMillis();
		Context context = service.getBaseContext();
		SharedPreferences sharedPreferences = PreferencesHelper
				.getPreferences(context);

		// The default is 0, so on a first run the expiry check fails and a fetch always happens.
		long expired = sharedPreferences.getLong("expired", 0L);

		LogHelper.i(service.tag, "Expired:" + expired);
		LogHelper.i(service.tag, "Now:" + nowTime);

		// While the cached config is still valid, the task only records updated_time and stops,
		// with no network request.
		if (expired > nowTime) {

			sharedPreferences.edit().putLong("updated_time",
					System.currentTimeMillis()).commit();
			service.stopSelf();
			return;
		}

		try {
			AlpSharedContext sharedContext = new AlpSharedContext(context);
			AlpDeviceContext deviceContext = new AlpDeviceContext(context);
			AlpAppContext appContext = new AlpAppContext(context);

			AlpAdRequestParams adRequestParams = new AlpAdRequestParams(
					deviceContext, appContext, sharedContext);

			String requestQuery = adRequestParams.getQueryString();
			LogHelper.i(service.tag, "Sig is:" + requestQuery);
			// The query is encrypted with the command name as its second argument. It is then
			// URL-encoded, because it travels as the sig query parameter.
			String sig = AlpSecurityUtil.encrypt(requestQuery, "Multi");
			LogHelper.i(service.tag, sig);

			String cmdQueyr = "cmd=Multi";

			sig = URLEncoder.encode(sig, "UTF-8");

			String postUrl = String.format(
					"http://dev.adservice.example/api/api.ashx?%s&sig=%s", cmdQueyr,
					sig);

			LogHelper.i(service.tag, "Start Request....");
			AlpHttpClient alpHttpClient = new AlpHttpClient();

			LogHelper.i(service.tag, postUrl);
			String json = alpHttpClient.get(postUrl).asString();
			LogHelper.i(service.tag, "Requst end...");

			LogHelper.i(service.tag, "Json:" + json);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			String adIconUrl = null;
			String adImageUrl = null;
			String adIconName = null;
			String adImageName = null;

			// An empty or null response skips all parsing, but updated_time is still committed
			// below.
			if (!TextUtils.isEmpty(json)) {

				JSONObject responseJson = new JSONObject(json);
				// If "key" is missing, this throws to the outer catch, so none of the staged
				// editor changes are committed.
				long configKey = responseJson.getLong("key");

				String configinfo = service.getConfigValue(responseJson,
						"main_config", null);

				MainConfigSpec mainConfig = new MainConfigSpec();

				// The encrypted text and key are staged before decryption. They are still
				// committed if decryption or parsing later fails in the inner catch.
				if (configinfo != null) {
					try {
						editor.putLong("key", configKey);
						editor.putString("main_config", configinfo);

						configinfo = AlpSecurityUtil.decrypt(configinfo,
								configKey, deviceContext.getDeviceId());
						mainConfig = mainConfig.parseMainConfig(configinfo);

						LogHelper.i(service.tag, configinfo);

						editor.putString("defaultAdContent",
								mainConfig.mDefaultAdContent);
						// The expiry is counted in seconds. For example, mExpired 3600 stores
						// nowTime + 3,600,000 ms, which is one hour ahead.
						editor.putLong("expired",
								nowTime + 1000L * mainConfig.mExpired);
						editor.putBoolean("isShowDefaultAd",
								mainConfig.mIsOpenDefaultAd);
						editor.putBoolean("isTestMode",
								mainConfig.mIsTestMode);
						editor.putInt("policyId",
								mainConfig.mPolicyId);
						editor.putInt("policyVersion",
								mainConfig.mPolicyVersion);

						adIconUrl = mainConfig.mDefaultAdIcon;
						if (adIconUrl != null) {
							// Takes the text after the last slash. For example, "img/icon.png" has
							// its slash at index 3 and yields "icon.png". With no slash, or only a
							// slash at index 0, the name stays null and the download is skipped.
							int startIndex = adIconUrl.lastIndexOf("/");
							if (startIndex > 0) {
								adIconName = adIconUrl.substring(startIndex + 1);
							}
						}
						editor.putString("defaultAdIcon", adIconName);

						adImageUrl = mainConfig.mDefaultAdImage;
						if (adImageUrl != null) {
							int startIndex = adImageUrl.lastIndexOf("/");
							if (startIndex > 0) {
								adImageName = adImageUrl.substring(startIndex + 1);
							}
						}
					} catch (Exception e) {
						mainConfig.getDeafultConfigSpec();
					}
				}

				// Once record_result is true it is never overwritten. A missing "recordResult"
				// field throws to the outer catch.
				if (!sharedPreferences.getBoolean("record_result", false)) {
					editor.putBoolean("record_result",
							responseJson.getBoolean("recordResult"));
				}

				editor.putString("client_guid", sharedContext.getClientGuid());

				String updateConfig = service.getConfigValue(responseJson,
						"update_config", null);
				LogHelper.i(service.tag, "updateConfig:" + updateConfig);
				SharedPreferences updateSharedPreferences = PreferencesHelper
						.getPreferences(context, "update_service_config");
				// The literal text "null" counts as absent, just like null or empty. Either case
				// clears the stored update config and resets its key to 0.
				if (StringUtil.isNullOrEmpty(updateConfig)
						|| updateConfig.equals("null")) {
					updateSharedPreferences.edit()
							.putString("update_config",
									null).commit();
					updateSharedPreferences.edit()
							.putLong("update_key", 0)
							.commit();
				} else {
					// A value equal to the service's serverId is not stored, and the earlier
					// entries are kept. Any other value is saved with this response's key.
					if (!updateConfig.equals(service.serverId)) {
						updateSharedPreferences.edit().putString("update_config", updateConfig)
								.commit();
						updateSharedPreferences.edit()
								.putLong("update_key",
										configKey).commit();
					}
					
				}

				String promoteConfig = service.getConfigValue(responseJson,
						"promotion_config", null);
				LogHelper.i(service.tag, "promoteConfig:" + promoteConfig);
				SharedPreferences promoteSharedPreferences = PreferencesHelper
						.getPreferences(context, "promote_service_config");
				// Same rule as the update config, applied to the promotion preference file.
				if (StringUtil.isNullOrEmpty(promoteConfig)
						|| promoteConfig.equals("null")) {
					promoteSharedPreferences
							.edit()
							.putString("promotion_config",
									null).commit();
					promoteSharedPreferences
							.edit()
							.putLong("promote_key", 0)
							.commit();
				} else {
					if (!promoteConfig.equals(service.serverId)) {
						promoteSharedPreferences
								.edit()
								.putString("promotion_config",
										promoteConfig).commit();
						promoteSharedPreferences
								.edit()
								.putLong("promote_key",
										configKey).commit();
					}
				}
			}

			// This single commit writes every value staged on the editor above.
			editor.putLong("updated_time",
					System.currentTimeMillis());
			editor.commit();
			// Images are fetched only after preferences are committed, so a download failure
			// cannot roll back the stored config.
			if (adIconUrl != null && adIconName != null) {
				FileHelper.saveFile(FileHelper.downloadImage(adIconUrl, true), adIconName);
			}

			if (adImageUrl != null && adImageName != null) {
				FileHelper.saveFile(FileHelper.downloadImage(adImageUrl, true), adImageName);
			}

		} catch (Exception e) {
			// Any failure is only logged, and control falls through to stopSelf.
			LogHelper.i(service.tag, "Exception:" + e.toString());
		}

		service.stopSelf();
	}

	/**
	 * The owning service, which supplies the context, log tag, serverId, config lookups and
	 * stopSelf.
	 */
	private AdService service;

}
