/*
 * Resizes a frame so that its content area, not its outer size, matches the requested width and
 * height. It can then center the frame on the usable area of its screen.
 */
package galvira;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import sun.java2d.SunGraphicsEnvironment;

final class WindowSizer implements Runnable {
	private final Frame frame;
	private final int contentWidth;
	private final int contentHeight;
	private final boolean center;

	WindowSizer(Frame frame, int width, int height, boolean center) {
		this.frame = frame;
		this.contentWidth = width;
		this.contentHeight = height;
		this.center = center;
	}

	@Override
	public final void run() {
		Insets insets = this.frame.getInsets();
		// Insets add the border and title bar: content of 765 by 503 with insets of 30 on top and
		// 8 elsewhere gives 781 by 541.
		this.frame.setSize(this.contentWidth + insets.left + insets.right,
				this.contentHeight + insets.top + insets.bottom);
		if(this.center) {
			Window window = this.frame;
			Rectangle bounds = SunGraphicsEnvironment
					.getUsableBounds(window.getGraphicsConfiguration().getDevice());
			// A window larger than the usable area in either direction is placed at that area's
			// top-left corner instead of being centered past the screen edge.
			if(window.getWidth() > bounds.getWidth()
					|| window.getHeight() > bounds.getHeight()) {
				window.setLocation(bounds.x, bounds.y);
			}
			else {
				window.setLocation(bounds.x + (bounds.width - window.getWidth()) / 2,
						bounds.y + (bounds.height - window.getHeight()) / 2);
			}
		}
	}
}
