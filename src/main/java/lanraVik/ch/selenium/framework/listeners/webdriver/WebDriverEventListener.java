/*
 * Turns WebDriver events into Allure steps with screenshots. beforeFindBy stores the locator that
 * the click step text and highlight label later read, so a find is expected before each click.
 * Clicks and value changes each open a step, draw a labeled overlay, attach a screenshot and
 * remove the overlay; the matching after callback closes the step as passed.
 */
package lanraVik.ch.selenium.framework.listeners.webdriver;

import io.qameta.allure.Attachment;
import io.qameta.allure.model.Parameter;

import java.text.MessageFormat;
import java.util.Arrays;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.support.events.AbstractWebDriverEventListener;

import lanraVik.ch.selenium.framework.allure.AllureTextEnum;
import lanraVik.ch.selenium.framework.allure.AllureUtils;
import lanraVik.ch.selenium.framework.dataLoader.TestDataProvider;
import lanraVik.ch.selenium.framework.driver.WebDriverManager;

/**
 * WebDriverEventListener for Allure report.
 */
public class WebDriverEventListener extends AbstractWebDriverEventListener {

    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String TYPE_PASSWORD = "password";
    /**
     * Locator of the most recent find; overwritten on every beforeFindBy and never cleared.
     */
    By by;
    /**
     * Step text set in beforeChangeValueOf, reused as the highlight label in afterChangeValueOf,
     * then reset to empty.
     */
    String message = "";

    @Override
    public void beforeClickOn(WebElement element, WebDriver driver) {
        AllureUtils.startStep(MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.Click), by.toString()),
                new Parameter().setName("element").setValue(element.toString()));

        // The overlay is added before the screenshot and removed right after, so it appears in the
        // attached image but not on the page the test continues with.
        addHighlightElement(element, "Click");
        takeScreenshot(TestDataProvider.getTestData(AllureTextEnum.ScreenshotClick));
        removeHighlightElement();
    }

    @Override
    public void afterClickOn(WebElement element, WebDriver driver) {
        AllureUtils.stopStepPassed();
    }

    @Override
    public void beforeFindBy(By by, WebElement element, WebDriver driver) {
        this.by = by;
    }

    @Override
    public void beforeChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
        if (element.getTagName().equalsIgnoreCase("input")) {
            String oldValue = element.getAttribute(VALUE);
            // Keys render as an array string, e.g. typing abc gives [abc].
            String newValue = Arrays.toString(keysToSend);
            // For password inputs both old and new values are masked before they reach the report.
            if(element.getAttribute(TYPE).equals(TYPE_PASSWORD)){
                oldValue = "**********";
                newValue = "**********";
            }
            message = MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.ValueChange),  oldValue, newValue);

            AllureUtils.startStep(message, new Parameter().setName("element").setValue(element.toString()));
        } else {
            // The CharSequence array is passed as the MessageFormat argument array itself, so {0}
            // is the first key sequence, {1} the second, and so on.
            message = MessageFormat.format(TestDataProvider.getTestData(AllureTextEnum.SendKeys), keysToSend);

            AllureUtils.startStep(message, new Parameter().setName("element").setValue(element.toString()));
        }
    }

    @Override
    public void afterChangeValueOf(WebElement element, WebDriver driver, CharSequence[] keysToSend) {
        // The screenshot is taken here, after the keys were sent, so it shows the new value.
        addHighlightElement(element, message);
        takeScreenshot(TestDataProvider.getTestData(AllureTextEnum.ScreenshotValueChange));
        removeHighlightElement();
        AllureUtils.stopStepPassed();
        message="";
    }

    /**
     * Injects an absolutely positioned div with id seleniumHighlight, enlarged around the element:
     * one at (100, 50) sized 80x20 gives left 90, top 38, width 100 and box height 30. Its label
     * is the message plus a colon, then the locator.
     */
    private void addHighlightElement(WebElement element, String message){
        JavascriptExecutor js = (JavascriptExecutor) WebDriverManager.getWebdriver();
        js.executeScript(
                "var node = document.createElement(\"div\");\n" +
                "var childnode = document.createElement(\"div\");\n" +
                "var textnode = document.createElement(\"span\");\n" +
                "node.setAttribute('id','seleniumHighlight');\n" +
                "node.style.cssText = 'position: absolute;z-index: 100000;width: '+arguments[2]+'px;top:'+arguments[1]+'px;left: '+arguments[0]+'px';\n" +
                "textnode.style.cssText = 'white-space: nowrap;background: rgba(81, 203, 238, 1) !important';\n" +
                "childnode.style.cssText = 'box-shadow: 0 0 20px rgba(81, 203, 238, 0.5) !important;height: '+arguments[3]+'px;border: 3px solid rgba(81, 203, 238, 0.5) !important;background: rgba(81, 203, 238, 0.5) !important;'\n" +
                "textnode.textContent = arguments[5]+arguments[4];\n" +
                "node.appendChild(textnode);\n"+
                "node.appendChild(childnode);\n" +
                "document.body.appendChild(node);",
                element.getLocation().x-10, element.getLocation().y-12, element.getSize().width+20, element.getSize().height+10, by.toString(), message.isEmpty() ? "" : message + ": ");
    }

    private void removeHighlightElement(){
        JavascriptExecutor js = (JavascriptExecutor) WebDriverManager.getWebdriver();
        // Removes the first element with the highlight id and does nothing if none exists, so a
        // missing overlay raises no script error.
        js.executeScript("document.getElementById('seleniumHighlight') != undefined ? document.getElementById('seleniumHighlight').parentNode.removeChild(document.getElementById('seleniumHighlight')) : ''");
    }

    /**
     * Allure attaches the returned bytes as a PNG named from the message parameter.
     */
    @Attachment(value = "{message}", type = "image/png")
    private byte[] takeScreenshot(String message) {
        // Drivers whose class carries @Augmentable are augmented first so the result can be cast
        // to TakesScreenshot.
        TakesScreenshot takesScreenshot = (TakesScreenshot) (
                WebDriverManager.getWebdriver().getClass().isAnnotationPresent(Augmentable.class)
                        ? new Augmenter().augment(WebDriverManager.getWebdriver())
                        : WebDriverManager.getWebdriver());
        return takesScreenshot.getScreenshotAs(OutputType.BYTES);
    }
}
