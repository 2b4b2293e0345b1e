/*
 * Holds public int constants and public int arrays with fixed values. e, f and g are 0, 1 and 2,
 * while i and j are 0 and 1.
 */
package d0;

public final class c_2 {
  public static final int e = 0;

  public static final int f = 1;

  public static final int g = 2;

  public static final int i = 0;

  public static final int j = 1;

  /**
   * final fixes only the array reference, so any caller can still overwrite elements, and every
   * other reader sees the change.
   */
  public static final int[] a = new int[] {
    16843173,
    16843551,
    16844359,
    2130903083,
    2130903608
  };

  public static final int[] b = new int[] {
    2130903514,
    2130903515,
    2130903516,
    2130903517,
    2130903518,
    2130903519,
    2130903520
  };

  public static final int[] c = new int[] {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130903512,
    2130903521,
    2130903522,
    2130903523,
    2130904149
  };

  public static final int[] d = new int[] {
    16842755,
    16842960,
    16842961
  };

  /**
   * h holds the first and last values of d.
   */
  public static final int[] h = new int[] {
    16842755,
    16842961
  };

  public static final int[] k = new int[] {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };

  public static final int[] l = new int[] {
    16843173,
    16844052
  };
}
