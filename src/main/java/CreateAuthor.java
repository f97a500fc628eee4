/*
 * Runs a browser test through a Selenium server on the local machine that signs up a new author in
 * the web UI and checks the displayed name. It then uses REST calls to log in as that author and
 * fetch the account's id and confirmation token. Finally it opens the confirmation link in the
 * browser and checks the success message. Each test gets a fresh driver in setUp and quits it in
 * tearDown, and the driver and wait are static fields used by every method.
 */
import io.restassured.RestAssured;
import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.net.URL;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class CreateAuthor
{
    private static WebDriver driver = null;
    private static WebDriverWait wait = null;
    public String URL = Constants.URL;

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() throws Exception
    {
        // Requests a Chrome session from the hub at this address.
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), DesiredCapabilities.chrome());
        // Every wait below gives up after 10 seconds.
        wait = new WebDriverWait(driver,10);

        // Saves the current window so the browser can switch back to it after the dummy alert is
        // accepted.
        String window = driver.getWindowHandle();
        ((JavascriptExecutor) driver).executeScript("alert('Test')");
        driver.switchTo().alert().accept();
        driver.switchTo().window(window);
        Utils.disableWarning();
    }

    @After
    public void tearDown()
    {
        driver.quit();
    }

    @Test
    public void createNewAuthor() throws Exception
    {
        //create new author
        String randomSuffix = RandomStringUtils.randomAlphabetic(8);
        Utils.createAuthor(driver,wait,URL,randomSuffix, Constants.firstname,Constants.lastname,Constants.affiliation, Constants.email + randomSuffix + "@mail.example" ,Constants.password);

        try {
            // The new-manuscript button is taken as the sign that signup finished and the
            // dashboard loaded.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector("button[data-test='new-manuscript']")));
        } catch(NoSuchElementException e){
            System.out.println(e.toString());
        }

        //assert user created and logged in - first name appears on screen
        WebElement element = driver.findElement(By.xpath("//*[@id=\"root\"]/div/div/div[1]/div[1]/div[2]/div/span[2]"));
        String username = element.getText();
        // The header span should show firstname plus suffix, which confirms the new user is logged
        // in.
        Assert.assertEquals(Constants.firstname + randomSuffix, username);

        /** API calls to consume token & confirm Signup */
        RestAssured.baseURI = URL;
        RequestSpecification request = RestAssured.given()
                .header("Content-Type", "application/json");

        JSONObject requestParams = new JSONObject();
        requestParams.put("username", Constants.email+randomSuffix+"@mail.example");
        requestParams.put("password", Constants.password);
        request.body(requestParams.toJSONString());

        //POST
        Response response = request.post("api/users/authenticate");

        JsonPath jsonPathEvaluator = response.body().jsonPath();
        // This token goes into the Bearer header of the next request.
        String token = jsonPathEvaluator.get("token");

        RequestSpecification requestUid = RestAssured.given()
                .header("Authorization", "Bearer " + token);

        //GET
        Response responseUid = requestUid.get("api/users/authenticate");

        JsonPath jsonPathEvaluatorUid = responseUid.body().jsonPath();
        // A GET on the same path with the token returns the current user's id and confirmation
        // token, which together build the confirmation link.
        String confirmationToken = jsonPathEvaluatorUid.get("confirmationToken");
        String uid = jsonPathEvaluatorUid.get("id");

        //navigate to URL
        driver.get(URL + "confirm-signup?userId=" +uid+ "&confirmationToken=" + confirmationToken );
        try {
            // Waits for the dashboard button before the confirmation message is read.
            wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(".//button[contains(text(),'Go to Dashboard')]")));
        } catch(NoSuchElementException e){
            System.out.println(e.toString());
        }

        Assert.assertEquals("Your account has been successfully confirmed. Welcome to Sample Press!", driver.findElement(By.xpath("//*[@id=\"root\"]/div/div/div[2]/div/div")).getText());
    }
}
