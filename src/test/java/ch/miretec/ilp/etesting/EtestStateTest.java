/*
 * Checks that a stored e-test state is returned only to the login it belongs to. Setup registers
 * an enabled mandant m1 and builds issue I1 of course C1 with reference R1. store writes a login
 * name and a state code straight into ApplicationSettings under the keys the controller builds
 * itself, and getStateForGroup reads them back after a simulated login. A state comes back only
 * when a login is active, the stored name matches it ignoring case, and the code is a known
 * EtestState.
 */
package ch.miretec.ilp.etesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.etesting.BaseEtestAction.EtestState;
import ch.miretec.ilp.integration.server.LoginCredentials;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The state of an e-test is stored per course, issue and exercise group together with the login
 * name it belongs to; only that login sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class EtestStateTest {

    private final ExerciseGroup group = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
    private ILPIssueDef issue;
    private ETestingController controller;

    @Before
    public void setUp() {
        MandantConfig mandant = new MandantConfig();
        mandant.setName("m1");
        mandant.setEnabled(true);
        MandantManager registry = new MandantManager();
        registry.getMandants().put("m1", mandant);
        AppContext.getInstance().setMandantRegistry(registry);

        ILPCourseDef course = new ILPCourseDef();
        course.setCourseId("C1");
        course.setReference("R1");
        issue = new ILPIssueDef();
        issue.setIssueId("I1");
        issue.setCourse(course);
        controller = new ETestingController();
    }

    /**
     * Both keys are built from the same course id, reference, issue id and group code that the
     * issue carries, so getStateForGroup(issue, group) reads this pair. Storing again overwrites
     * both the name and the code.
     */
    private void store(String username, int stateCode) {
        ApplicationSettings.getInstance().setStringAndIntSettings(
                controller.buildUsernameKey("C1", "R1", "I1", group.getCode()), username,
                controller.buildStateKey("C1", "R1", "I1", group.getCode()), stateCode);
    }

    private void logIn(String username) {
        // Credentials alone are not enough: the controller must also be in the LoggedInHandler
        // state.
        controller.setCredentials(new LoginCredentials(username, "secret", "code"));
        controller.setState(new LoggedInHandler(controller));
    }

    @Test
    public void storedStateBelongsToItsLogin() {
        store("Anna", EtestState.RUNNING.getCode());
        logIn("anna");
        assertEquals("the login name is compared ignoring case", EtestState.RUNNING, controller.getStateForGroup(issue, group));
        logIn("ben");
        // The stored pair still names Anna, so Ben gets nothing until his own name is stored.
        assertNull(controller.getStateForGroup(issue, group));
        store("ben", EtestState.FINISHED.getCode());
        assertEquals(EtestState.FINISHED, controller.getStateForGroup(issue, group));
    }

    @Test
    public void noStateWithoutLoginOrStoredState() {
        store("anna", EtestState.RUNNING.getCode());
        assertNull("a new controller is not logged in", controller.getStateForGroup(issue, group));
        logIn("anna");
        controller.reset();
        assertNull("reset logs out", controller.getStateForGroup(issue, group));
        logIn("anna");
        assertNull("another group has no state", controller.getStateForGroup(issue, ExerciseGroup.EXERCISE_GROUP_INTERACTIVE));
        // 9 is not a code of any EtestState, so the lookup yields null even for the right login.
        store("anna", 9);
        assertNull("an unknown state code gives no state", controller.getStateForGroup(issue, group));
    }
}
