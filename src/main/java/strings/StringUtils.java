package strings;

public class StringUtils {

    /**
     * Both coordinates are given (not blank); whether they are numbers is not checked.
     */
    public static boolean hasCoordinates(String latitude, String longitude) {
        return org.apache.commons.lang3.StringUtils.isNoneBlank(latitude, longitude);
    }
}
