/*
 * Exercises Problem, which loads a problem file from the classpath, either plain or
 * DESede-encrypted, and then exposes its time limit, trial inputs and a judge for trial outputs.
 * The write helper places generated files under target/test-classes so that Problem can find them
 * by name, and it returns that name so calls can pass it straight into a constructor. The start
 * helper captures everything that Problem.main prints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ProblemTest {
  /**
   * These are 24 ASCII characters, the key length DESede takes, so they can be used directly as a
   * key.
   */
  private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();

  /** Puts a problem file on the test classpath, encrypted as the README says when a key is given. */
  private static String write(String name, String text, byte[] key) throws Exception {
    byte[] bytes = text.getBytes();
    if (key != null) {
      // Only the algorithm is named, so the provider's default mode and padding apply; Problem
      // must decrypt with the same defaults.
      Cipher cipher = Cipher.getInstance("DESede");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
      bytes = cipher.doFinal(bytes);
    }
    // Files in this directory are on the test classpath, so Problem can open them as resources.
    Files.write(Paths.get("target/test-classes", name), bytes);
    return name;
  }

  private static String example() throws Exception {
    return new String(ClassLoader.getSystemResourceAsStream("sum.txt").readAllBytes());
  }

  private static String start(String name) {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    // Stderr is pointed at the same buffer, so a stack trace printed by main is captured along
    // with the normal output.
    System.setErr(System.out);
    try {
      Problem.main(new String[] { name });
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buffer.toString();
  }

  @Test
  public void startPrintsEachTrialOrTheStackTrace() {
    assertEquals("Trial 0: false\nTrial 1: true\n", start("sum.txt"));
    // For a missing file, main prints the stack trace instead of throwing.
    assertTrue(start("missing.txt").startsWith("java.io.IOException"));
  }

  @Test
  public void loadsAPlainProblem() throws Exception {
    Problem problem = new Problem("sum.txt");
    assertEquals(2, problem.getTimeLimit());
    assertEquals(2, problem.getNumTrials());
    assertArrayEquals(new String[] { "1 2" }, problem.getTrialInput(0));
    assertArrayEquals(new String[] { "z" }, problem.getTrialInput(1));
  }

  @Test
  public void judgesAnAnswer() throws Exception {
    Problem problem = new Problem("sum.txt");
    assertTrue(problem.checkTrialOutput(0, new String[] { "3" }));
    assertFalse(problem.checkTrialOutput(0, new String[] { "z" }));
    // The header gives a time limit of 1. There is one trial with input "q", whose only accepted
    // output is "3", and the file ends with an empty #OUT section.
    Problem closed = new Problem(write("closed.txt", "1\n#IN\nq\n#OUT\n3\n#OUT\n", null));
    assertTrue(closed.checkTrialOutput(0, new String[] { "3" }));
    // An empty answer fails even though the final #OUT section is empty.
    assertFalse(closed.checkTrialOutput(0, new String[0]));
  }

  @Test
  public void loadsAnEncryptedProblemLikeItsPlainTwin() throws Exception {
    Problem problem = new Problem(write("sum.enc", example(), KEY), KEY);
    assertEquals(2, problem.getTimeLimit());
    assertEquals(2, problem.getNumTrials());
    assertArrayEquals(new String[] { "1 2" }, problem.getTrialInput(0));
    assertTrue(problem.checkTrialOutput(1, new String[] { "z" }));
  }

  @Test
  public void opensAnEncryptedProblemByPassphrase() throws Exception {
    // The key is the SHA-256 digest of the passphrase cut to its first 24 bytes.
    // makeDecryptingInputStream must derive the same key from "secret".
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("secret".getBytes()), 24);
    write("pass.enc", example(), key);
    assertEquals(example(),
        new String(Problem.makeDecryptingInputStream("pass.enc", "secret").readAllBytes()));
  }

  @Test
  public void headerWithThreeOrFourTokensSetsTheMarkers() throws Exception {
    // The two extra header tokens replace the default #IN and #OUT markers, and the leading 7
    // becomes the time limit.
    Problem three = new Problem(write("three.txt", "7 IN OUT\nIN\na\nb\nOUT\nc\nIN\nd\nOUT\ne\n", null));
    assertEquals(7, three.getTimeLimit());
    assertEquals(2, three.getNumTrials());
    assertArrayEquals(new String[] { "a", "b" }, three.getTrialInput(0));
    assertTrue(three.checkTrialOutput(1, new String[] { "e" }));
    // A fourth token is accepted, but these asserts only check the first two markers.
    Problem four = new Problem(write("four.txt", "1 <in> <out> <sp>\n<in>\nx\n<out>\ny\n", null));
    assertArrayEquals(new String[] { "x" }, four.getTrialInput(0));
    assertTrue(four.checkTrialOutput(0, new String[] { "y" }));
  }

  @Test
  public void acceptsOnlyAWholeAcceptedOutput() throws Exception {
    // Each #OUT section is a separate accepted answer. An answer must equal one whole section, so
    // {"1","4"} and {"3"} both fail.
    Problem problem = new Problem(write("many.txt", "1\n#IN\nq\n#OUT\n1\n2\n#OUT\n3\n4\n", null));
    assertTrue(problem.checkTrialOutput(0, new String[] { "1", "2" }));
    assertTrue(problem.checkTrialOutput(0, new String[] { "3", "4" }));
    assertFalse(problem.checkTrialOutput(0, new String[] { "3" }));
    assertFalse(problem.checkTrialOutput(0, new String[] { "1", "4" }));
  }

  @Test
  public void trialInputIsACopy() throws Exception {
    Problem problem = new Problem("sum.txt");
    problem.getTrialInput(0)[0] = "changed";
    assertArrayEquals(new String[] { "1 2" }, problem.getTrialInput(0));
  }

  @Test
  public void missingResourceOrWrongKeyFails() throws Exception {
    // A null key takes the plain path and KEY takes the encrypted path; both must fail with
    // IOException for an absent resource.
    for (byte[] key : new byte[][] { null, KEY }) {
      try {
        new Problem("missing.txt", key);
        fail();
      } catch (IOException expected) {
      }
    }
    try {
      // Decrypting with a different 24-byte key is expected to surface as InvalidKeyException.
      new Problem(write("wrong.enc", example(), KEY), "nmlkjihgfedcba9876543210".getBytes());
      fail();
    } catch (InvalidKeyException expected) {
    }
  }
}
