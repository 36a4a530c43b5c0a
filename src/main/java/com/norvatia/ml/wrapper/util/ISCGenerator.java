package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's inter-service signature, which is not available here: the current
 * time and its HMAC-SHA256 under the key of the setting ml.isc.key.
 */
public class ISCGenerator {

	public static String generate() throws MLException {
		String key = Configuration.getString("ml.isc.key", null);
		if (key == null) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "ml.isc.key is not set", null);
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String time = String.valueOf(System.currentTimeMillis());
			return time + "-" + HexFormat.of().formatHex(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not sign", e);
		}
	}
}
