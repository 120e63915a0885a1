/*
 * Encrypts text with AES in ECB mode with PKCS5 padding, so equal inputs give equal outputs, and
 * returns the ciphertext in Base64. The 16-byte key is the first half of the SHA-256 digest of the
 * configured ENCRYPT_KEY, or of a built-in default when that setting is absent. Every failure,
 * including a null text, is rethrown as a RuntimeException.
 */
package jes.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jes.pub.runtime.JesConfig;

public class EncryptUtil {

	public static String encrypt(String text) {
		try {
			String key = JesConfig.getConfigValue("ENCRYPT_KEY", "jes-default-key");
			byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException("加密失败", e);
		}
	}
}
