/*
 * Loads a problem definition from a classpath resource, optionally decrypting it with triple-DES,
 * and gives out each trial's input and checks answers against it. The constructor reads a header
 * line that holds a time limit and optional delimiter patterns. It pushes those patterns into
 * Trial's shared static fields, then hands the same Scanner to one Trial constructor after another
 * until the stream ends. Each Trial reads its input lines up to the out pattern, then one or more
 * expected outputs. Because the patterns are static, setPatterns must run before any Trial is
 * built.
 */
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Problem {
  /**
   * These defaults apply when the header has fewer than three fields; a header with exactly three
   * fields replaces in and out but keeps the special default.
   */
  private static final String DEFAULT_IN_PATTERN = "#IN";
  private static final String DEFAULT_OUT_PATTERN = "#OUT";
  private static final String DEFAULT_SPECIAL_PATTERN = "#SPECIAL";
  private int timeLimit;
  private String inPattern = DEFAULT_IN_PATTERN;
  private String outPattern = DEFAULT_OUT_PATTERN;
  private String specialPattern = DEFAULT_SPECIAL_PATTERN;
  private Trial[] trials;

  public Problem(String name, byte[] key) throws InvalidKeyException, IOException {
    InputStream stream = null;
    
    // A null key reads the resource as plain text; either path yields null for a missing resource,
    // which becomes IOException.
    if (key == null)
      stream = ClassLoader.getSystemResourceAsStream(name);
    else stream = makeDecryptingInputStream(name, key);
    if (stream == null) throw new IOException();

    Scanner scanner = new Scanner(stream);
    String[] parts = scanner.nextLine().split(" +");

    try {
      timeLimit = Integer.parseInt(parts[0]);
    } catch (NumberFormatException e) {
      scanner.close();
      throw new InvalidKeyException();
    }
    if (parts.length >= 3) {
      inPattern = parts[1];
      outPattern = parts[2];
    }
    if (parts.length >= 4) {
      specialPattern = parts[3];
    }
    Trial.setPatterns(inPattern, outPattern, specialPattern);
    scanner.nextLine();  // skip the line after the header
    
    // Each Trial consumes its closing in pattern, so the next Trial starts on the line right after
    // it.
    ArrayList<Trial> list = new ArrayList<Trial>(3);
    while (scanner.hasNextLine()) list.add(new Trial(scanner));
    trials = list.toArray(new Trial[list.size()]);
    scanner.close();
  }
  public Problem(String name) throws InvalidKeyException, IOException {
    this(name, null);
  }

  public static CipherInputStream makeDecryptingInputStream(String name, byte[] key) {
    try {
      SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
      Cipher cipher = Cipher.getInstance("DESede");
      // A key of unusable length fails here and is caught below, giving null.
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      InputStream in = ClassLoader.getSystemResourceAsStream(name);
      if (in == null) return null;
      return new CipherInputStream(in, cipher);
    } catch (NoSuchAlgorithmException e) {
      return null;
    } catch (InvalidKeyException e) {
      return null;
    } catch (NoSuchPaddingException e) {
      return null;
    }
  }
  public static CipherInputStream makeDecryptingInputStream(String name, String key) {
    try {
      // The first 24 of the 32 SHA-256 bytes become the triple-DES key; getBytes uses the platform
      // default charset, so non-ASCII passphrases depend on it.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] base = digest.digest(key.getBytes());
      byte[] desKey = new byte[24];
      System.arraycopy(base, 0, desKey, 0, desKey.length);
      return makeDecryptingInputStream(name, desKey);
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  public int getTimeLimit() { return timeLimit; }
  public int getNumTrials() { return trials.length; }

  /**
   * trialNum must lie in 0 to getNumTrials()-1; the copy stops callers from altering stored input.
   */
  public String[] getTrialInput(int trialNum) {
    return trials[trialNum].copyInput();
  }

  public boolean checkTrialOutput(int trialNum, String[] output) {
    return trials[trialNum].checkAnswer(output);
  }

  public static void main(String[] args) {
    String[] test = new String[] { "z" };
    Problem problem;

    try {
      // Checks the fixed answer "z" against every trial of the unencrypted resource.
      problem = new Problem(args[0]);
      int n = problem.getNumTrials();
      for (int i = 0; i < n; i++)
        System.out.println("Trial " + i + ": " + problem.checkTrialOutput(i, test));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static class Trial {
    private static String inPattern, outPattern, specialPattern;
    private String[] input;
    private String[][] outputs;
    private boolean sortInput;
    public static void setPatterns(String in, String out, String special) {
      inPattern = in;
      outPattern = out;
      specialPattern = special;
    }
    public Trial(Scanner scanner) {
      ArrayList<String> list;  // temporary list
      ArrayList<String[]> outList;  // output list (necessary for holding
      // multiple outputs)

      list = new ArrayList<String>();
      String str = null;
      // If no out pattern appears, every remaining line becomes input.
      while (scanner.hasNextLine()) {
        str = scanner.nextLine();
        if (str.equals(outPattern))
          break;
        list.add(str);
      }
      input = list.toArray(new String[list.size()]);

      outList = new ArrayList<String[]>(1);
      list.clear();
      // Each out pattern closes one expected output, and the in pattern closes the last one and
      // ends the trial; "a", "#OUT", "1", "#OUT", "2", "#IN" give input {a} and outputs {1} and
      // {2}.
      while (scanner.hasNextLine()) {
        str = scanner.nextLine();
        if (str.equals(inPattern) || str.equals(outPattern)) {
          outList.add(list.toArray(new String[list.size()]));
          list.clear();
          if (str.equals(inPattern)) break;
        } else list.add(str);
      }
      if (!scanner.hasNextLine() && (!list.isEmpty() || outList.isEmpty()))
        // Input ended in an output that no pattern closed, or before any output; keep it.
        outList.add(list.toArray(new String[list.size()]));
      outputs = outList.toArray(new String[outList.size()][]);
    }
    public String toString() {
      return "[Trial: input-length " + input.length + ", "
          + outputs.length + " possible output(s)]";
    }

    public String[] copyInput() {
      String[] copy = new String[input.length];
      System.arraycopy(input, 0, copy, 0, input.length);
      return copy;
    }
    /**
     * An answer passes if it equals any expected output line for line with the same length; the
     * comparison is exact, so trailing spaces count.
     */
    public boolean checkAnswer(String[] output) {
      for (int j = 0; j < outputs.length; j++) {
        if (output.length == outputs[j].length) {
          int i = 0;
          for (i = 0; i < output.length; i++)
            if (!output[i].equals(outputs[j][i]))
              break;
          // i reaches output.length only when no line differed.
          if (i == output.length)
            return true;
        }
      }
      return false;
    }
  }
}
