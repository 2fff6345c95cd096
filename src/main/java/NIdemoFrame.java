/*
 * Top-level window for standalone runs; closing it stops and destroys the applet held as its first
 * component, disposes the window and exits.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;

class NIdemoFrame extends Frame {
	public NIdemoFrame(String title){
		super(title);
	}
	public boolean handleEvent(Event evt){
		switch (evt.id){
			case Event.WINDOW_DESTROY:
				Applet app = (Applet) getComponent(0);
				app.stop();
				app.destroy();
				dispose();
				Runtime.getRuntime().runFinalization();
				System.exit(0);
				break;
		}
		return super.handleEvent(evt);
	}
}
