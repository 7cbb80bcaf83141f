package util;

/**
 * The SDK's name for Apache Commons Lang's ArrayUtils (indexOf, ...).
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
