/*
 * Runs LoginSession.openAuthenticatedUrl with a ResourceStore built as a dynamic proxy. The proxy
 * records every loadUrl argument and answers false to boolean methods and null to all others. The
 * test then counts the messages in shown and the URLs loaded.
 */
package ch.miretec.ilp.base.browser;

import static org.junit.Assert.assertEquals;

import ch.miretec.ilp.book.course.BookDbSetup;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Opening an LMS page through a login session. */
public class LoginSessionTest extends BookDbSetup {

	@Test
	public void aFailedReloginShowsItsMessagesAndStillOpensThePage() throws Exception {
		List<String> loaded = new ArrayList<>();
		ResourceStore page = (ResourceStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResourceStore.class },
				(proxy, method, args) -> {
					if (method.getName().equals("loadUrl")) {
						loaded.add((String) args[0]);
					}
					return method.getReturnType() == boolean.class ? false : null;
				});
		LoginSession session = new LoginSession(page, 60);
		session.setLoginUrl(new URL("http://lms.example/login"));

		session.openAuthenticatedUrl(new URL("http://lms.example/course"), page, true);

		// no user or password: no credentials, then the failed relogin
		assertEquals(2, shown.size());
		// Only the course URL is loaded, once; the login URL never reaches loadUrl.
		assertEquals(Arrays.asList("http://lms.example/course"), loaded);
	}
}
