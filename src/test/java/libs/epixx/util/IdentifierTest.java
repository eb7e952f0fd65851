/*
 * Checks Identifier's 19-digit ids and zero padding, and SecureHash's one hash form and its
 * salting by session id.
 */
package libs.epixx.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The ids and hashes that accounts, sessions and logins rest on. */
public class IdentifierTest {
  @Test
  public void idsAreNineteenDigitsOfNowAndNeverRepeat() {
    String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < 3000; i++) {
      String id = Identifier.createUniqueID();
      assertTrue(id, id.matches("[0-9]{19}"));
      // 3000 ids made in a tight loop must all differ.
      assertTrue(ids.add(id));
    }
    // Only the year and month of today are compared with the start of an id.
    assertTrue(ids.iterator().next().startsWith(today.substring(0, 6)));
    assertEquals("0007", Identifier.formatValue(7, 4));
    // formatValue pads with leading zeros up to the width but never shortens, so 2026 at width 2
    // stays 2026.
    assertEquals("2026", Identifier.formatValue(2026, 2));
  }

  @Test
  public void hashesHaveOneFormAndDependOnTheSession() {
    String hash = SecureHash.createHash("CHANGE_ME");
    assertTrue(SecureHash.isSecureHash(hash));
    assertEquals(hash, SecureHash.createHash("CHANGE_ME"));
    assertNotEquals(hash, SecureHash.createHash("change_me"));
    assertTrue(SecureHash.isSecureHash(SecureHash.createHash(hash, "1")));
    assertNotEquals(SecureHash.createHash(hash, "1"), SecureHash.createHash(hash, "2"));
    // A null session id gives null instead of a hash.
    assertNull(SecureHash.createHash(hash, null));
    // isSecureHash refuses null, empty and plain text, an upper-cased hash, and a hash one
    // character too long or too short.
    for (String bad : new String[] {null, "", "CHANGE_ME", hash.toUpperCase(), hash + "0", hash.substring(1)}) {
      assertFalse(bad, SecureHash.isSecureHash(bad));
    }
  }
}
