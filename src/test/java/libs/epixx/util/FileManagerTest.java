/*
 * Checks FileManager's static helpers inside a new temporary folder that each test sets as
 * Debugger's base path, so relative names resolve there and the folder is removed afterwards.
 * Failures show up as false, null or 0 instead of exceptions, and the tests check both outcomes.
 * Downloads come from a JDK HttpServer on a loopback port. Its handlers send fixed text, honour a
 * Range header, or ignore Range and send every byte.
 */
package libs.epixx.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** FileManager's files, folders, downloads and zip archives. */
public class FileManagerTest {
  private File base;
  /**
   * readFile ends every line with the platform's separator, whatever endings were written.
   */
  private final String nl = System.lineSeparator();

  @Before
  public void makeBase() throws Exception {
    base = Files.createTempDirectory("files").toFile();
    // FileManager resolves relative names against Debugger's base path, so this setting sends
    // every call into the temporary folder.
    Debugger.setBasePath(base.getPath());
  }

  @After
  public void dropBase() {
    // Cleared so that the base path does not reach later tests.
    Debugger.setBasePath(null);
    FileManager.deleteDirectory(base.getPath());
  }

  @Test
  public void filesAreReadWrittenCopiedRenamedAndDeletedUnderTheBasePath() {
    assertTrue(FileManager.writeFile("a.txt", "one\r\ntwo"));
    assertTrue(FileManager.appendFile("a.txt", "\nthree"));
    assertTrue(new File(base, "a.txt").isFile());
    // "one\r\ntwo" followed by "\nthree" reads back as three lines, each ended by nl, so the CRLF
    // is normalised too.
    assertEquals("one" + nl + "two" + nl + "three" + nl, FileManager.readFile("a.txt"));
    assertTrue(FileManager.writeBinaryFile("b.bin", new byte[] {0, -1, 2}));
    assertTrue(FileManager.appendBinaryFile("b.bin", new byte[] {3}));
    assertArrayEquals(new byte[] {0, -1, 2, 3}, FileManager.readBinaryFile("b.bin"));
    assertEquals(4, FileManager.getFileSize("b.bin"));
    assertTrue(FileManager.copyFile("b.bin", "c.bin"));
    assertTrue(FileManager.renameFile("c.bin", "d.bin"));
    assertFalse(FileManager.fileExists("c.bin"));
    assertArrayEquals(new byte[] {0, -1, 2, 3}, FileManager.readBinaryFile("d.bin"));
    assertEquals(new File(base, "d.bin").getAbsolutePath(), FileManager.getAbsolutePath("d.bin"));
    assertTrue(FileManager.deleteFile("d.bin"));
    // A second delete fails. After that, the missing file gives a null path, null contents, a
    // failed copy that creates nothing, and size 0.
    assertFalse(FileManager.deleteFile("d.bin"));
    assertNull(FileManager.getAbsolutePath("d.bin"));
    assertNull(FileManager.readFile("d.bin"));
    assertNull(FileManager.readBinaryFile("d.bin"));
    assertFalse(FileManager.copyFile("d.bin", "e.bin"));
    assertFalse(FileManager.fileExists("e.bin"));
    assertEquals(0, FileManager.getFileSize("d.bin"));
  }

  @Test
  public void foldersAreCreatedListedMeasuredAndDeleted() {
    assertTrue(FileManager.createDirectory("top/sub/deep"));
    FileManager.writeFile("top/b.txt", "12345");
    FileManager.writeFile("top/A.txt", "12");
    FileManager.writeFile("top/sub/c.txt", "1");
    FileManager.writeFile("top/sub/deep/d.txt", "1");
    // Listings hold plain files only, in this order. listAllFiles walks into subfolders and gives
    // paths relative to the folder it starts from.
    assertEquals(List.of("A.txt", "b.txt"), FileManager.listFiles("top"));
    assertEquals(List.of("sub"), FileManager.listDirectories("top"));
    assertEquals(List.of("A.txt", "b.txt", "sub/c.txt", "sub/deep/d.txt"), FileManager.listAllFiles("top"));
    // The sizes 2 + 5 + 1 of the existing names give 8; the missing name none adds nothing.
    assertEquals(8, FileManager.getCombinedSize("top", new java.util.Vector(Arrays.asList("A.txt", "b.txt", "sub/c.txt", "none"))));
    // A file or a missing path is no folder to list, so the result is null.
    assertNull(FileManager.listFiles("top/b.txt"));
    assertNull(FileManager.listAllFiles("missing"));
    // With false, the folder is emptied but kept. The one-argument form removes the folder itself,
    // and it fails once the folder is gone.
    assertTrue(FileManager.deleteDirectory("top/sub", false));
    assertTrue(FileManager.fileExists("top/sub"));
    assertEquals(List.of(), FileManager.listFiles("top/sub"));
    assertTrue(FileManager.deleteDirectory("top"));
    assertFalse(FileManager.fileExists("top"));
    assertFalse(FileManager.deleteDirectory("top"));
  }

  @Test
  public void urlsAreReadAndDownloadsResume() throws Exception {
    byte[] data = new byte[200000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    HttpServer http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/text", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("a\nb\nc".getBytes());
      exchange.close();
    });
    java.util.concurrent.atomic.AtomicReference<String> asked = new java.util.concurrent.atomic.AtomicReference<>();
    http.createContext("/data", exchange -> {
      String range = exchange.getRequestHeaders().getFirst("Range");
      asked.set(range);
      // Strips everything but digits from a header such as bytes=70000- to get the start offset.
      // It then answers 206 with the remaining bytes, or 200 with all 200000 bytes when no Range
      // was sent.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
      exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
      exchange.getResponseBody().write(data, from, data.length - from);
      exchange.close();
    });
    // Sends every byte with status 200 and ignores any Range header.
    http.createContext("/whole", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
    http.start();
    try {
      String url = "http://localhost:" + http.getAddress().getPort();
      // The five bytes a\nb\nc come back as abc, without the line breaks, and a path the server
      // does not serve gives null.
      assertEquals("abc", FileManager.readFileFromURL(url + "/text"));
      assertNull(FileManager.readFileFromURL(url + "/missing"));
      String out = new File(base, "data.bin").getPath();
      // Downloading /text fails and leaves no file behind.
      assertFalse(FileManager.downloadFile(url + "/text", out, false));
      assertFalse(new File(out).exists());
      assertTrue(FileManager.downloadFile(url + "/data", out, false));
      assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
      // A 70000-byte partial file is resumed: the request asks for bytes=70000-, bytesDownloaded
      // ends at 200000, and the file matches the data.
      Files.write(new File(out).toPath(), Arrays.copyOf(data, 70000));
      assertTrue(FileManager.downloadFile(url + "/data", out, true));
      assertEquals("bytes=70000-", asked.get());
      assertEquals(data.length, FileManager.bytesDownloaded);
      assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
      // When the server ignores Range and sends the whole body with 200, the resumed file still
      // ends as exactly the 200000 bytes.
      Files.write(new File(out).toPath(), Arrays.copyOf(data, 70000));
      assertTrue(FileManager.downloadFile(url + "/whole", out, true));
      assertEquals(data.length, FileManager.bytesDownloaded);
      assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
    } finally {
      http.stop(0);
    }
  }

  @Test
  public void zipIsExtractedAndEntriesLeavingTheFolderAreRefused() throws Exception {
    File zip = new File(base, "a.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String name : new String[] {"dir/", "dir/x.txt", "y.txt"}) {
        out.putNextEntry(new ZipEntry(name));
        if (!name.endsWith("/")) out.write(name.getBytes());
      }
    }
    // Cleared before extracting with absolute paths; dropBase clears it again anyway.
    Debugger.setBasePath(null);
    String target = new File(base, "out").getPath();
    assertTrue(FileManager.extractZip(zip.getPath(), target));
    assertEquals("dir/x.txt", Files.readString(new File(target, "dir/x.txt").toPath()));
    assertEquals("y.txt", Files.readString(new File(target, "y.txt").toPath()));
    // 9 + 5 bytes: the entry names written as the contents of dir/x.txt and y.txt.
    assertEquals(14, FileManager.bytesExtracted);
    try (OutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      ((ZipOutputStream) out).putNextEntry(new ZipEntry("../evil.txt"));
      out.write(1);
    }
    // An entry named ../evil.txt makes extraction fail, and nothing is written at base/evil.txt,
    // where the name points. A missing archive also gives false.
    assertFalse(FileManager.extractZip(zip.getPath(), target));
    assertFalse(new File(base, "evil.txt").exists());
    assertFalse(FileManager.extractZip(new File(base, "none.zip").getPath(), target));
  }
}
