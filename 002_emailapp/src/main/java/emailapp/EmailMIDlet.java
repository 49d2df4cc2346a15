package emailapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import emailapp.ui3.BaseController;
import emailapp.ui3.SplashCanvas;

/**
 * The email client's MIDlet. The first start shows the splash and creates the app controller;
 * later starts (after a pause) restart its threads and show the saved screen again.
 */
public final class EmailMIDlet extends MIDlet {
    private boolean destroyed = false;

    protected void startApp() {
        // A null controller means the splash has not made one yet. Once it is set, a later start
        // resumes instead of launching again.
        if (BaseController.controller == null) {
            SplashCanvas.launch(Display.getDisplay(this), this);
        } else {
            BaseController.controller.start();
            BaseController.controller.resume();
        }
    }

    protected void pauseApp() {
        // The system may pause the app before the controller exists, and then there is nothing to
        // pause.
        if (BaseController.controller != null) {
            BaseController.controller.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // shutdown calls notifyDestroyed itself, so it runs only once.
        if (!this.destroyed && BaseController.controller != null) {
            this.destroyed = true;
            BaseController.controller.shutdown();
        }
    }
}
