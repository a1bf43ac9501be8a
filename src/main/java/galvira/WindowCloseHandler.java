package galvira;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseHandler extends WindowAdapter {
	private GBAppLoader owner;
	WindowCloseHandler(final GBAppLoader owner) {
		this.owner=owner;
	}
	@Override
	public final void windowClosing(WindowEvent e) {
		owner.shutdown();
	}
}
