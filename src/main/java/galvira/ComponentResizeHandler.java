package galvira;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ComponentResizeHandler extends ComponentAdapter {
	private GBAppLoader owner;
	ComponentResizeHandler(GBAppLoader owner) {
		this.owner=owner;
	}	
	@Override
	public final void componentResized(ComponentEvent e) {
		//the back buffer is no longer rebuilt once loading has ended
		if(owner.ready)return;
		owner.loader.rebuildBackBuffer();
	}
}
