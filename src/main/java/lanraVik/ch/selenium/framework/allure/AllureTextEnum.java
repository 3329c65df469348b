package lanraVik.ch.selenium.framework.allure;

/**
 * Keys of the Allure step and attachment texts in the test data.
 */
public enum AllureTextEnum {
    Click,
    ScreenshotClick,
    ValueChange,
    SendKeys,
    ScreenshotValueChange
}
