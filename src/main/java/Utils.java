/*
 * Browser steps shared by the tests.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Utils
{
    // Held so the level set below is not lost to garbage collection.
    private static final Logger seleniumLogger = Logger.getLogger("org.openqa.selenium");

    /** Submits the signup form; the caller waits for the dashboard. */
    public static void createAuthor(WebDriver driver, WebDriverWait wait, String URL, String randomSuffix, String firstname, String lastname, String affiliation, String email, String password)
    {
        driver.get(URL + "signup");
        wait.until(ExpectedConditions.presenceOfElementLocated(By.name("givenNames")));

        // The header later shows the given name with the suffix.
        driver.findElement(By.name("givenNames")).sendKeys(firstname + randomSuffix);
        driver.findElement(By.name("surname")).sendKeys(lastname);
        driver.findElement(By.name("affiliation")).sendKeys(affiliation);
        driver.findElement(By.name("email")).sendKeys(email);
        driver.findElement(By.name("password")).sendKeys(password);
        driver.findElement(By.cssSelector("button[type='submit']")).click();
    }

    /** Turns off the Selenium client's console warnings for the rest of the run. */
    public static void disableWarning()
    {
        seleniumLogger.setLevel(Level.OFF);
    }
}
