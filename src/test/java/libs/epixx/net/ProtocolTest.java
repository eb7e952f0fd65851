/*
 * Round-trips text through Protocol's encode and decode. decode keeps partial packets between
 * calls and returns each complete message in order. The decode helper feeds chunks to one Protocol
 * and gathers every non-null result, so a null return only means that no message is complete yet.
 */
package libs.epixx.net;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Protocol's packets. */
public class ProtocolTest {
  /**
   * Builds a message of exactly the given length, with a value that cycles through a, b, &, < and
   * é. For example, length 20 gives the 15-character prefix, two filler characters and the
   * 3-character closing.
   */
  private static String message(int length) {
    StringBuilder text = new StringBuilder("<msg id=\"t\" v=\"");
    for (int i = 0; text.length() < length - 3; i++) text.append("ab&<\u00e9".charAt(i % 5));
    return text.append("\"/>").toString();
  }

  private static List<String> decode(Protocol protocol, byte[]... chunks) {
    List<String> all = new ArrayList<>();
    for (byte[] chunk : chunks) {
      Vector decoded = protocol.decode(chunk);
      if (decoded != null) all.addAll(decoded);
    }
    return all;
  }

  @Test
  public void messagesOfAnyLengthComeBackWholeWhereverTheBytesAreSplit() {
    for (int length : new int[] {20, 125, 126, 127, 252, 253, 400, 3000}) {
      String message = message(length);
      byte[] bytes = new Protocol().encode(message).getBytes();
      // Short messages are tried at every split point; above 400 characters only every 97th point
      // is tried, to keep the run short.
      for (int split = 0; split <= bytes.length; split += (length > 400 ? 97 : 1)) {
        byte[] head = java.util.Arrays.copyOfRange(bytes, 0, split);
        byte[] tail = java.util.Arrays.copyOfRange(bytes, split, bytes.length);
        assertEquals(List.of(message), decode(new Protocol(), head, tail));
      }
      byte[][] single = new byte[bytes.length][];
      // Then the same bytes arrive one byte per chunk.
      for (int i = 0; i < bytes.length; i++) single[i] = new byte[] {bytes[i]};
      assertEquals(List.of(message), decode(new Protocol(), single));
    }
  }

  @Test
  public void severalMessagesInOneRead() {
    Protocol protocol = new Protocol();
    String joined = protocol.encode(message(30)) + protocol.encode(message(300)) + protocol.encode("<msg id=\"x\"/>");
    // Three packets joined in one read come back as three messages, in order.
    assertEquals(List.of(message(30), message(300), "<msg id=\"x\"/>"), decode(protocol, joined.getBytes()));
  }

  @Test
  public void badPacketsGiveTheInvalidMessage() {
    // A first byte of 0 or -3 gives error 3, and a packet whose text is not a msg element gives
    // error 2. A message longer than the 1024 limit passed to the constructor gives error 1.
    assertEquals(List.of("<msg id=\"invalid\" error=\"3\"/>"), decode(new Protocol(), new byte[] {0, 'x'}));
    assertEquals(List.of("<msg id=\"invalid\" error=\"3\"/>"), decode(new Protocol(), new byte[] {-3, 'x'}));
    assertEquals(List.of("<msg id=\"invalid\" error=\"2\"/>"), decode(new Protocol(), new Protocol().encode("<hello/>").getBytes()));
    assertEquals(List.of("<msg id=\"invalid\" error=\"1\"/>"), decode(new Protocol(1024), new Protocol().encode(message(2000)).getBytes()));
  }
}
