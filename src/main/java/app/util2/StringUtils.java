/*
 * Treats null and the empty string alike as empty.
 */
package app.util2;

/**
 * String helping method
 */
public class StringUtils {

  public static boolean isNullOrEmpty(String target) {
    if(target == null){
      return true;
    }
    return target.isEmpty();
  }
}
