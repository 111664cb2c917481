/*
 * Provides browser and HTTP steps that each return a TestStepResult with status SUCCESS or
 * FAILURE. The caller must call setDriver before any browser step, because every step except
 * getResponse uses the shared driver field; settings is only stored and exposed. Selenium failures
 * are caught as WebDriverException and carried in the result message instead of being thrown,
 * except in navigateTo. getResponse builds its own client from DraralioHttpClientBuilder, so it
 * follows that builder's system-property switches.
 */
package com.draralio.customfunc.step;

import com.draralio.customfunc.result.ResultConstant;
import com.draralio.customfunc.result.TestStepResult;
import com.draralio.customfunc.util.DraralioHttpClientBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class DefaultSteps {

    protected WebDriver driver;
    private Map<String, String> settings;

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public WebDriver getDriver() {
        return driver;
    }

    public void setDriver(WebDriver driver) {
        this.driver = driver;
    }

    /**
     * There is no try block, so a failed navigation throws to the caller instead of returning
     * FAILURE.
     */
    public TestStepResult navigateTo(String url) {
        TestStepResult result = new TestStepResult();
        driver.navigate().to(url);
        result.setStatus(ResultConstant.SUCCESS);
        return result;
    }

    /**
     * The click runs through a script on the element found by XPath, not a native click. On a
     * WebDriverException the step returns FAILURE with the exception message.
     */
    public TestStepResult click(String targetElement) {
        TestStepResult result = new TestStepResult();
        // The cast sits outside the try, so a driver that does not implement JavascriptExecutor
        // throws ClassCastException instead of returning FAILURE.
        JavascriptExecutor js = (JavascriptExecutor) driver;
        try {
            WebElement element = driver.findElement(By.xpath(targetElement));
            js.executeScript("arguments[0].click();", element);
            result.setStatus(ResultConstant.SUCCESS);
        } catch (WebDriverException e) {
            result.setStatus(ResultConstant.FAILURE);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    public TestStepResult enterKeyword() {
        TestStepResult result = new TestStepResult();
        // Actions sends ENTER to whatever element has focus, so an earlier step must have focused
        // the intended field.
        Actions action = new Actions(driver);
        try {
            action.sendKeys(Keys.ENTER).perform();
            result.setStatus(ResultConstant.SUCCESS);
        } catch (WebDriverException e) {
            result.setStatus(ResultConstant.FAILURE);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    public TestStepResult enterValueUsingJAvaScript(String targetElement, String value) {
        TestStepResult result = new TestStepResult();
        try {
            // Typing goes through WebElement.sendKeys on the XPath match, and the field is not
            // cleared first.
            driver.findElement(By.xpath(targetElement)).sendKeys(value);
            result.setStatus(ResultConstant.SUCCESS);
        } catch (WebDriverException e) {
            result.setStatus(ResultConstant.FAILURE);
            // On failure the result carries a metadata map with one fixed entry, alongside the
            // exception message.
            Map<Object,Object> metadata=new HashMap<>();
            result.setMessage(e.getMessage());
            metadata.put("test", "test metadata");
            result.setMetadata(metadata);
        }
        return result;
    }

    public TestStepResult getResponse(String URL) throws ClientProtocolException, IOException {
        TestStepResult result = new TestStepResult();
        // Try-with-resources closes the response first and then the client. The request is a POST
        // with no body.
        try (CloseableHttpClient httpClient =DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
            HttpPost request = new HttpPost(URL);
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                // Any received response counts as SUCCESS whatever its HTTP status code, so a 500
                // reply still passes.
                result.setStatus(ResultConstant.SUCCESS);
            }
        } catch (Exception e) {
            result.setStatus(ResultConstant.FAILURE);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
