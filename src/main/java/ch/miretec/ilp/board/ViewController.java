/*
 * Base type for the course view controllers, with a small per-course registry. getController uses
 * defaultController when no name is given, looks the controller up in the AppState cache for the
 * course, and otherwise builds one and caches it for that course. Subclasses implement request
 * processing, display, view binding, navigation handling, refresh and their name.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.etesting.ETestingController;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.settings.AppState;

/**
 * Base of the view controllers.
 * <p>
 * For each course and controller name, one controller is created on demand and cached.
 */
public abstract class ViewController {
    static ViewController findController(ILPCourseDef course, String name) {
        return AppState.getInstance().getCachedCourse(course, name);
    }

    private static void registerController(ViewController controller, ILPCourseDef course) {
        AppState.getInstance().cacheCourse(controller, course);
    }

    static ViewController getController(ILPCourseDef course, String controllerName) {
        // A null course returns null, and nothing is created or cached.
        if (course == null) {
            return null;
        }
        if (TextUtils.isEmpty(controllerName)) {
            controllerName = "defaultController";
        }
        ViewController controller = findController(course, controllerName);
        if (controller == null) {
            controller = newController(controllerName);
            registerController(controller, course);
        }
        return controller;
    }

    /**
     * Only eTestingController, in any letter case, yields an ETestingController; every other name,
     * including defaultController, yields a DefaultDashboardController.
     */
    private static ViewController newController(String controllerName) {
        if (controllerName.equalsIgnoreCase("eTestingController")) {
            return new ETestingController();
        }
        return new DefaultDashboardController();
    }

    public abstract String processRequest(String requestUrlText, BaseBookPresenter currentPage);

    public abstract void display();

    public abstract void bindView(ResourceStore view);

    public abstract boolean handleNavigation(UrlRequest navigationRequest, ResourceStore navigationView, SearchUrls.NavigationType type, BaseBookPresenter presenter);

    public abstract void refresh();

    public abstract String getControllerName();
}
