/*
 * Builds one space-separated CSS class string describing the running app: the app type from a
 * required property, the OS, the environment code, the page layout, the UI size, and an optional
 * silent-mode class. A single instance is created on the first getInstance call and then reused.
 */
package ch.miretec.ilp.navigation;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class EnvironmentCssClasses {
	private static Logger log = Logger.getLogger(EnvironmentCssClasses.class);
	private static EnvironmentCssClasses instance = null ;
	

	public static EnvironmentCssClasses getInstance() {
		if (instance ==null) {
			instance = new EnvironmentCssClasses();
		}
		return instance;
	}

/*
 * @param silentMode: adds the ilp-silentMode class
 */
	public String buildCssClasses(boolean fixedLayout /*flow,fixed*/, boolean silentMode)
	{
		String osClazz	= "";
		String cssClasses="";
		try{
			// The other-platform check wins first, then Windows. Every remaining OS, Linux
			// included, is reported as mac.
			osClazz 		= ProgramInfo.isOtherPlatform() ? "android" : SystemUtils.IS_OS_WINDOWS ? "windows" : "mac";
			// Example on Windows with fixedLayout false, silentMode false and a non-simple UI:
			// "ilp-app-<body class> ilp-os-windows ilp-env-<code> ilp-layout-flow
			// ilp-applayout-tablet " with a trailing space where the silent-mode slot is empty.
			cssClasses 		= String.format("ilp-app-%s ilp-os-%s ilp-env-%s ilp-layout-%s ilp-applayout-%s %s",
					                         AppProperties.getInstance().getRequiredString("ILPView.ILPEBookDetailViewController.cssClassBody"),
                                             osClazz,  
                                             AuthSettings.getInstance().getEnvironmentType().getCode(),
                                             fixedLayout ? "fixed" : "flow",
                                             ApplicationSettings.getInstance().isSimpleUi() ? "smartphone" : "tablet",
                                             silentMode ? "ilp-silentMode" : "" 
                                     );   	
		}catch(Exception e){
			// All arguments are evaluated before cssClasses is assigned, so any exception leaves
			// it empty. The caller then gets an empty string, never a partial list.
			log.warn("Could not get environment info classes.", e);
		}
		return cssClasses;
	}

}
