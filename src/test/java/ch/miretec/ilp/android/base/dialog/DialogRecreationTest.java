package ch.miretec.ilp.android.base.dialog;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A dialog shown when the system recreates the activity (a rotation, a process restore) is made
 * anew from its class and closes, as its state is gone, instead of crashing the app.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogRecreationTest {

    private ActivityController<BookFixture.BusActivity> controller;
    private ILPCourseDef course;
    private ILPIssueDef issue;

    @Before
    public void setUp() throws Exception {
        // Created only: the quiz starts (renders its page) when started, which needs the app's templates.
        controller = Robolectric.buildActivity(BookFixture.BusActivity.class).create();
        BookFixture.open(controller.get());
        BookFixture.host(controller.get());
        course = BookFixture.course("C1", "R1");
        issue = BookFixture.issue(course, "1", 1, "First");
    }

    private void assertClosedAfterRecreation(DialogFragment dialog) {
        dialog.show(controller.get().getFragmentManager(), "shown");
        controller.get().getFragmentManager().executePendingTransactions();
        // as after a process restore: a new activity made from the saved state
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Activity restored = Robolectric.buildActivity(BookFixture.BusActivity.class).create(state).get();
        restored.getFragmentManager().executePendingTransactions();
        assertNull(restored.getFragmentManager().findFragmentByTag("shown"));
    }

    @Test
    public void theFontPanelClosesWhenTheActivityIsRecreated() {
        assertClosedAfterRecreation(new IssueDialog(issue, null, false));
    }

    @Test
    public void theQuizClosesWhenTheActivityIsRecreated() {
        assertClosedAfterRecreation(new QuizDialog(Collections.<Integer>emptyList(), course));
    }

    @Test
    public void theAnswerDialogClosesWhenTheActivityIsRecreated() {
        assertClosedAfterRecreation(new QuestionDialog(new ArrayList<ch.miretec.ilp.book.mo.ILPAnswer>()));
    }
}
