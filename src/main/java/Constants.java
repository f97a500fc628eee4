/**
 * Holds fixed values shared by the tests: the application's base address, details for a newly
 * created author, and admin login details.
 */
public class Constants {
    /** URL */
    public static final String URL = System.getProperty("url", "http://qa-app.example/");

    /** new author specific details */
    public static final String email = "test.user+";
    /**
     * CreateAuthor expects the displayed name to be this value followed by its random suffix.
     */
    public static final String firstname = "Test FN";
    public static final String lastname = "test LN";
    public static final String affiliation = "TS affiliation";

    public static final String password = "Testing123";

    /** admin details */
    public static final String adminEmail = "admin";
    public static final String adminPass = "<ADMIN_PASSWORD>";
}
