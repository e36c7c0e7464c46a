/*
 * Holds a named strategy made of a class key, a method name and string parameters, and runs it by
 * reflection. The parameters are filled with setParam before execute, and the invoked method reads
 * them back through the typed getters. The class key picks one of two fixed initializer classes.
 * The method is then invoked with a null receiver and this context as its only argument. During
 * the run the context relays progress and status to the UiListener passed to execute.
 */
package ch.miretec.ilp.book.epub;

import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ExecutionContext {

    private static Logger logger = Logger.getLogger(ExecutionContext.class);
    private String name, className, methodName;
    HashMap<String,String> params;
    private UiListener progress;

	public static ExecutionContext create(String name, String className, String methodName) {
        ExecutionContext context = new ExecutionContext();
        context.name = name;
        context.className = className;
        context.methodName = TextUtils.substringBefore(methodName, ":");
        context.params = new HashMap<String, String>();
        return context;
    }

	public void setParam(String key, String value) {
        params.put(key, value);
    }


	/**
	 * An empty string counts as absent, so the default is returned for both a missing key and a
	 * key set to "".
	 */
	public String getString(String key, String defValue) {
        String val = params.get(key);
        if (val != null && val.length() > 0) {
            return val;
        }
		return defValue;
    }

	/**
	 * A non-empty value that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException to the caller; no default is applied then.
	 */
	public int getInt(String key, int defValue) {
        String val = params.get(key);
        if (val != null && val.length() > 0) {
            return Integer.parseInt(val);
        }
		return defValue;
    }

	/**
	 * Any non-empty value other than "true", in any case, yields false rather than the default;
	 * for example "yes" gives false even when defValue is true.
	 */
	public boolean getBoolean(String key, boolean defValue) {
        String val = params.get(key);
        if (val != null && val.length() > 0) {
            return Boolean.parseBoolean(val);
        }
		return defValue;
    }

	/**
	 * The result is true in every path, including an unknown class key and a failed invocation, so
	 * callers cannot tell success from the return value.
	 */
	public boolean execute(UiListener progress) {
        setProgress(progress);
        updateProgress(0f);
		updateStatus(getName());
		try {
			Class<?> preInitClass = null;
            if (this.className.equals("HEPInitializer")) {
				preInitClass = Class.forName("ch.miretec.ilp.co.hep.HEPInitializer");
            } else if (this.className.equals("ILPInitializer")) {
                preInitClass = Class.forName("ch.miretec.ilp.book.course.ILPInitializer");
			} else {
				logger.warn("Class not defined to execute strategy: " + this.className);
				return true;
            }
			// the strategy is a static method of the initializer taking this context
			Method initAction = preInitClass.getDeclaredMethod(this.methodName, ExecutionContext.class);
			// The null receiver only works for a static method; an instance method, a missing
			// method or an exception thrown inside the strategy all end in the catch below and are
			// logged, not rethrown.
			initAction.invoke(null, this);
		} catch (Exception e) {
			ErrorLog.logException(String.format(Locale.ENGLISH, "Could not invoke executionStrategy: %s. Reason: %s",
					this.getName(), e.getMessage()), e);
		}
        setProgress(null);
        return true;
    }

    public UiListener getProgress() {
        return progress;
    }

    public void setProgress(UiListener progress) {
        this.progress = progress;
    }

	public String getName() {
		return name;
	}

	/**
	 * Both update methods do nothing while no listener is attached, so strategies can call them
	 * whether or not execute was given one.
	 */
	public void updateProgress(float d) {
		if (progress != null) {
			progress.setProgress(d);
		}
	}

	public void updateStatus(String s) {
		if (progress != null) {
			progress.showMessage(s);
		}
	}
	
}
