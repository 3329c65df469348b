/*
 * Opens and closes Allure steps on the global lifecycle, under the current test or step: startStep
 * begins a step with a fresh UUID and a single parameter, and stopStepPassed marks the current
 * step passed and ends it, so each start needs one stop.
 */
package lanraVik.ch.selenium.framework.allure;

import io.qameta.allure.Allure;
import io.qameta.allure.model.Parameter;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StepResult;

import java.util.Collections;
import java.util.UUID;

/**
 * Steps on Allure's lifecycle, under the running test or step.
 */
public class AllureUtils {

    public static void startStep(String name, Parameter parameter) {
        Allure.getLifecycle().startStep(UUID.randomUUID().toString(),
                new StepResult().setName(name).setParameters(Collections.singletonList(parameter)));
    }

    public static void stopStepPassed() {
        Allure.getLifecycle().updateStep(step -> step.setStatus(Status.PASSED));
        Allure.getLifecycle().stopStep();
    }
}
