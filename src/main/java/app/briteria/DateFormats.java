/*
 * Holds date and date-time pattern strings in a lazily created singleton. Its static initializer
 * calls LocalizedStrings.injectResources, so class loading fails with ExceptionInInitializerError
 * when no bundle is found.
 */
package app.briteria;

public class DateFormats {

    private static DateFormats instance;

    public String
            dateFormat = "yyyy-MM-dd",
            dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private String zonedDateTimeFormat = "yyyy-MM-dd HH:mm:ss '(GMT'Z')'";

    public static DateFormats getInstance() {
        if (instance == null) {
            instance = new DateFormats();
        }
        return instance;
    }

    static {
        LocalizedStrings.injectResources(DateFormats.class);
    }

    private DateFormats() {
    }
}
