/*
 * Three public compile-time int constants, a to c, with fixed values.
 */
package d0;

public final class b_2 {
  public static final int a = 2131230912;

  public static final int b = 2131231152;

  public static final int c = 2131231284;
}
