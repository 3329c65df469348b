/*
 * Runs a local Chrome session from WebDriverManager against a static page while a private
 * AllureLifecycle gathers the results in memory. It then checks that one click and three typed
 * values each became a passed step with an element parameter and a PNG screenshot. The global
 * Allure and AttachmentsAspects lifecycles point at the private one during the browser work and
 * are restored in finally, so other tests keep reporting to the lifecycle they had.
 */
package lanraVik.ch.selenium.framework.listeners.webdriver;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

import io.qameta.allure.Allure;
import io.qameta.allure.AllureLifecycle;
import io.qameta.allure.AllureResultsWriter;
import io.qameta.allure.aspects.AttachmentsAspects;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StepResult;
import io.qameta.allure.model.TestResult;
import io.qameta.allure.model.TestResultContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

import lanraVik.ch.selenium.framework.driver.WebDriverFactory;
import lanraVik.ch.selenium.framework.driver.WebDriverManager;

class WebDriverEventListenerTest {

    final List<TestResult> results = new ArrayList<>();
    final Map<String, byte[]> attachments = new HashMap<>();

    /**
     * The writer keeps test results in a list and attachment bytes in a map keyed by source name,
     * all in memory.
     */
    final AllureLifecycle lifecycle = new AllureLifecycle(new AllureResultsWriter() {
        public void write(TestResult testResult) {
            results.add(testResult);
        }

        public void write(TestResultContainer testResultContainer) {
        }

        public void write(String source, InputStream attachment) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Copies one byte at a time until read returns -1 at the end of the stream.
                for (int read; (read = attachment.read()) != -1; ) {
                    bytes.write(read);
                }
                attachments.put(source, bytes.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    @Test
    void clicksAndTypedValuesAreReportedAsPassedStepsWithScreenshots() {
        AllureLifecycle running = Allure.getLifecycle();
        Allure.setLifecycle(lifecycle);
        AttachmentsAspects.setLifecycle(lifecycle);
        String uuid = UUID.randomUUID().toString();
        // The test case is scheduled and started first, so the listener's steps have a running
        // test to nest under.
        lifecycle.scheduleTestCase(new TestResult().setUuid(uuid).setName("listener"));
        lifecycle.startTestCase(uuid);
        System.setProperty(WebDriverFactory.ENV, WebDriverFactory.ENV_LOCAL);
        WebDriver driver = WebDriverManager.createWebdriver(WebDriverFactory.CHROME, null, null, null);
        try {
            driver.get(getClass().getResource("/page.html").toString());
            driver.findElement(By.id("button")).click();
            // No element with id seleniumHighlight may remain on the page after an action.
            assertTrue(driver.findElements(By.id("seleniumHighlight")).isEmpty());
            driver.findElement(By.id("name")).sendKeys("new");
            assertTrue(driver.findElements(By.id("seleniumHighlight")).isEmpty());
            // The password field's step is expected to mask both the old and the new value with
            // ten asterisks.
            driver.findElement(By.id("password")).sendKeys("typed");
            driver.findElement(By.id("notes")).sendKeys("note");
            assertTrue(driver.findElements(By.id("seleniumHighlight")).isEmpty());
        } finally {
            driver.quit();
            System.clearProperty(WebDriverFactory.ENV);
            Allure.setLifecycle(running);
            AttachmentsAspects.setLifecycle(running);
        }
        // Stopping and writing hand the result to the in-memory writer, so results holds this test
        // at index 0.
        lifecycle.stopTestCase(uuid);
        lifecycle.writeTestCase(uuid);

        List<StepResult> steps = results.get(0).getSteps();
        // A click is named by the locator's text, and a value change shows the old value followed
        // by the typed keys in brackets.
        assertEquals(Arrays.asList("Click on By.id: button", "Change value from old to [new]",
                "Change value from ********** to **********", "Send keys note"),
                steps.stream().map(StepResult::getName).collect(toList()));
        assertEquals(Arrays.asList("Screenshot before click", "Screenshot after value change",
                "Screenshot after value change", "Screenshot after value change"),
                steps.stream().map(step -> step.getAttachments().get(0).getName()).collect(toList()));
        for (StepResult step : steps) {
            assertEquals(Status.PASSED, step.getStatus());
            assertEquals("element", step.getParameters().get(0).getName());
            assertEquals("image/png", step.getAttachments().get(0).getType());
            byte[] png = attachments.get(step.getAttachments().get(0).getSource());
            // Compares the first four bytes with the PNG signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        }
    }
}
