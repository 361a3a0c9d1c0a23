/*
 * Wraps an int array so that equality, hashing and ordering depend on its contents, with arrays
 * ordered element by element.
 */
package TAD;

import java.util.Arrays;

public class IntegerArray implements Comparable<IntegerArray> {

  public int[] value;

  public IntegerArray(int... x) {
    // Cloning means later writes to the caller's array do not change this object.
    value = x.clone();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IntegerArray) {
      return equals(((IntegerArray) obj).value);
    }
    return false;
  }

  public boolean equals(int[] x) {
    return Arrays.equals(value, x);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public int compareTo(IntegerArray a) {
    int l = Math.min(value.length, a.value.length);
    for (int i = 0; i < l; i++) {
      int c = Integer.compare(value[i], a.value[i]);
      if (c != 0) {
        return c;
      }
    }
    // When one array is a prefix of the other, the shorter sorts first: {1,2} against {1,2,0}
    // gives 2 - 3 = -1.
    return value.length - a.value.length;
  }

}
