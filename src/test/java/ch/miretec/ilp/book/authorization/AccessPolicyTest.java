/*
 * Checks what the session's LicenseManager allows without a license. The same course is used
 * throughout: a sample issue I1 marked excerpt and a full issue I2. Each test loads the course
 * with different policy properties, configures the authorization policies from it and then asks
 * the catalog about topics and the course. The last test parses a JSON permission map directly to
 * check which exercise groups may see solutions.
 */
package ch.miretec.ilp.book.authorization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.Collections;

import org.junit.Test;

/** Unlicensed access, as the catalog's policy properties allow it. */
public class AccessPolicyTest extends BookDbSetup {

	/**
	 * Only the property elements vary between tests.
	 */
	private static String catalog(String properties) {
		return "<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
				+ "<title>Course</title><identifier><sku>SKU-1</sku></identifier>"
				+ "<properties>" + properties + "</properties><issues>"
				+ "<issue issueId='I1' excerpt='true'><title>Sample</title></issue>"
				+ "<issue issueId='I2'><title>Full</title></issue></issues></course></catalog>";
	}

	private LicenseManager configure(ILPCourseDef course) {
		// Policies come from the course properties; the catalog the session holds afterwards is
		// what the tests query.
		ILPInitializer.getInstance().configureAuthorizationPolicies(Collections.singletonList(course));
		return BookSession.getInstance().getCatalog();
	}

	@Test
	public void excerptAllowsAsManyNewTopicsAsTheLimitAndKeepsOpenedOnes() throws Exception {
		ILPCourseDef course = loadCatalog(catalog(
				"<property key='AuthorizationAccessPolicy.numberOfAllowedAccesses' value='1'/>"), "C1", "R1");
		ILPIssueDef sample = issue(course, "I1");
		ILPTopic first = topic(sample, 1, "One");
		ILPTopic second = topic(sample, 2, "Two");
		ILPTopic full = topic(issue(course, "I2"), 1, "Three");
		LicenseManager catalog = configure(course);

		// With a limit of 1, the first topic is open before any access. Recording its access uses
		// up the limit, so it stays open while the second new sample topic is refused.
		assertTrue(catalog.canAccessTopic(first));
		BookRepository.getInstance().recordTopicAccess(first);
		assertTrue(catalog.canAccessTopic(first));
		assertFalse(catalog.canAccessTopic(second));
		// Topics of the non-excerpt issue are refused, and the course as a whole is not
		// authorized.
		assertFalse(catalog.canAccessTopic(full));
		assertFalse(catalog.isCourseAuthorized(course));
	}

	@Test
	public void coursePropertyChoosesTheTagOrTheUnrestrictedPolicy() throws Exception {
		ILPCourseDef course = loadCatalog(catalog(
				"<property key='AuthorizationAccessPolicy' value='ILPRestrictedAccessAllTopicsPolicy'/>"
				+ "<property key='AuthorizationAccessPolicy.restrictedTag' value='locked'/>"), "C1", "R1");
		ILPTopic open = topic(issue(course, "I1"), 1, "Open");
		// Tags are set on the objects after they were stored; the policy refuses the topic tagged
		// with the restricted tag locked.
		open.setTag("free");
		ILPTopic locked = topic(issue(course, "I1"), 2, "Locked");
		locked.setTag("locked");
		LicenseManager catalog = configure(course);
		assertTrue(catalog.canAccessTopic(open));
		assertFalse(catalog.canAccessTopic(locked));

		// Reloading the catalog with the unrestricted policy opens even the full issue's topics
		// and authorizes the course.
		course = loadCatalog(catalog(
				"<property key='AuthorizationAccessPolicy' value='ILPUnrestrictedAccessPolicy'/>"), "C1", "R1");
		catalog = configure(course);
		assertTrue(catalog.canAccessTopic(topic(issue(course, "I2"), 1, "Any")));
		assertTrue(catalog.isCourseAuthorized(course));
	}

	@Test
	public void solutionPermissionListsExerciseGroupsByCode() throws Exception {
		ILPCourseDef course = loadCatalog(catalog(""), "C1", "R1");
		// The permission value lists exercise group codes 2 and 5 for course C1.
		PermissionProperties license = new PermissionProperties(
				"{\"permission.toggle.exercise.answer.solution.courseId.C1\":{\"value\":\"2, 5\"}}");
		ILPIssueDef issue = issue(course, "I1");
		// Group 5 is in that list, group 25 is not, and the solution permission grants no
		// correction view.
		assertTrue(license.canViewSolution(issue, ILPExercise.ExerciseGroup.get(5)));
		assertFalse(license.canViewSolution(issue, ILPExercise.ExerciseGroup.get(25)));
		assertFalse(license.canViewCorrection(issue, ILPExercise.ExerciseGroup.get(5)));
	}
}
