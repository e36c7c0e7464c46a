/*
 * Binds the phone activity base to this application. It supplies the shared configuration
 * singleton, names ServiceFactory as the main component class and returns the initializer class as
 * content.
 */
package ch.miretec.ilp.android.application.dihkdiginale;

import ch.miretec.ilp.android.config.EncryptionConfig;
import ch.miretec.ilp.android.phone.PhoneActivity;
import ch.miretec.ilp.diginale.ServiceFactory;
import ch.miretec.ilp.settings.ComponentFactory;

public class DIHKdiginaleV2MainActivity extends PhoneActivity {

	public DIHKdiginaleV2MainActivity() {
	}

	@Override
    public EncryptionConfig createConfig() {
        return DIHKdiginaleConfig.getInstance();
    }

    @Override
    public Class<? extends ComponentFactory> getMainClass() {
        return ServiceFactory.class;
    }

    @Override
    public Object createContent() {
        return DIHKdiginaleInitializer.class;
    }

}
