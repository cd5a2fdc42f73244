/*
 * Sets up MicroEmulator's headless J2SE device once per JVM, so that lcdui images and graphics
 * work in tests with no window. The anonymous context supplies a no-UI display component plus a
 * J2SE input method, font manager and display. Its resource lookups go through Host's own class.
 * start is synchronized and guarded by started, so only the first successful call does any work.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The host's part in the tests: MicroEmulator's headless device, and this empty MIDlet made
 * current, beside which Image.createImage(name) looks names up.
 */
final class Host extends MIDlet {

    /**
     * Set only after every step below has run, so a call that throws leaves it false and the next
     * call tries again.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final FontManager fontManager = new J2SEFontManager();
            // this is the anonymous context itself, which the display is built against.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return this.displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return this.inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return this.deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return this.fontManager;
            }

            // A name with a leading "/", such as "/11", is looked up from the root of Host's class
            // path.
            public InputStream getResourceAsStream(String name) {
                return Host.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device is registered first, then initialised with the context, and only then is the
        // empty MIDlet made current.
        DeviceFactory.setDevice(device);
        device.init(context);
        MIDletBridge.setCurrentMIDlet(new Host());
        started = true;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
