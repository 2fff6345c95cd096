/*
 * Runs the applet as a standalone window: closing the window stops the frame's first component as
 * an applet, disposes the frame and ends the process.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;

/**
 * Frame for the applet to run with
 */
class NIserverFrame extends Frame {
    public NIserverFrame(String title) {
        super (title);
    }

    /** handle close widget */
    public boolean handleEvent(Event evt) {
        switch (evt.id) {
        case Event.WINDOW_DESTROY:
            ((Applet)(this.getComponent(0))).stop();
            dispose();
            Runtime.getRuntime().runFinalization();
            // This exits the process, so the close case never reaches the superclass handler.
            System.exit(0);
        }
        return super.handleEvent(evt);
    }
}
