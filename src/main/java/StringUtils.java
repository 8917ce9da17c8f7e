/**
 * True when a string is null or zero-length; null is checked first, so isEmpty never sees it.
 */
public class StringUtils {

    // ------------------------------------------------------------------------------------------
    // IS NULL OR EMPTY
    // ------------------------------------------------------------------------------------------
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
