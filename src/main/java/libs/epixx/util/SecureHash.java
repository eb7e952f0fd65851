package libs.epixx.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * SHA-256 digests written as 64 lowercase hex digits.
 */
public class SecureHash
{
	private static final int LENGTH = 64;

	/**
	 * Returns the digest of the text, or null for null.
	 */
	public static String createHash(final String text)
	{
		if (text == null) return null;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				buffer.append(Character.forDigit((digest[i] >> 4) & 15, 16)).append(Character.forDigit(digest[i] & 15, 16));
			}
			return buffer.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the digest of a hash and a session id together, or null if either is null.
	 */
	public static String createHash(final String hash, final String sessionId)
	{
		if (hash == null || sessionId == null) return null;
		return createHash(hash + sessionId);
	}

	/**
	 * Checks that the text has the form of a digest made by createHash.
	 */
	public static boolean isSecureHash(final String text)
	{
		return text != null && text.matches("[0-9a-f]{" + LENGTH + "}");
	}
}
