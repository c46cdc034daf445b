package imagestudio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * The selection rectangle of a screen image panel, in the panel's coordinates: a press outside it
 * starts a new one, a press inside moves it, a press on its edge resizes it; the mouse over it
 * shows the matching cursor.
 */
public class SelectionTool {

	/** How near to an edge, in pixels, a press resizes rather than moves. */
	private static final int EDGE = 4;

	private final JComponent panel;

	/** Where the panel's image starts; the selection is drawn relative to it. */
	public Point origin = new Point(0, 0);

	/** What the current drag does; null while no drag is going on. */
	public SelectionMode mode;

	private Rectangle selection;
	private Point anchor;
	private Rectangle startRect;
	private int edges;
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8;

	public SelectionTool(JComponent panel) {
		this.panel = panel;
	}

	public Rectangle getSelection() {
		return selection == null ? null : new Rectangle(selection);
	}

	private int edgesAt(Point p) {
		if (selection == null) {
			return 0;
		}
		Rectangle outer = new Rectangle(selection);
		outer.grow(EDGE, EDGE);
		if (!outer.contains(p)) {
			return 0;
		}
		int result = 0;
		if (Math.abs(p.x - selection.x) <= EDGE) {
			result |= LEFT;
		} else if (Math.abs(p.x - (selection.x + selection.width)) <= EDGE) {
			result |= RIGHT;
		}
		if (Math.abs(p.y - selection.y) <= EDGE) {
			result |= TOP;
		} else if (Math.abs(p.y - (selection.y + selection.height)) <= EDGE) {
			result |= BOTTOM;
		}
		return result;
	}

	/** Starts a drag at the point. */
	public boolean press(Point p) {
		anchor = new Point(p);
		edges = edgesAt(p);
		if (edges != 0) {
			mode = SelectionMode.RESIZE;
			startRect = new Rectangle(selection);
		} else if (selection != null && selection.contains(p)) {
			mode = SelectionMode.MOVE;
			startRect = new Rectangle(selection);
		} else {
			mode = SelectionMode.SELECT;
			selection = new Rectangle(p.x, p.y, 0, 0);
		}
		return true;
	}

	/** Drops the selection and any drag in progress. */
	public void reset() {
		selection = null;
		mode = null;
		anchor = null;
		startRect = null;
		edges = 0;
	}

	/** Limits the size of the selection that the drag makes. */
	public void startSelection(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	public boolean drag(Point p) {
		if (mode == null || anchor == null) {
			return false;
		}
		int dx = p.x - anchor.x;
		int dy = p.y - anchor.y;
		switch (mode) {
		case SELECT:
			selection = new Rectangle(Math.min(anchor.x, p.x), Math.min(anchor.y, p.y),
					Math.min(Math.abs(dx), maxWidth), Math.min(Math.abs(dy), maxHeight));
			break;
		case MOVE:
			selection.setLocation(startRect.x + dx, startRect.y + dy);
			break;
		case RESIZE:
			int x1 = startRect.x, y1 = startRect.y;
			int x2 = startRect.x + startRect.width, y2 = startRect.y + startRect.height;
			if ((edges & LEFT) != 0) {
				x1 += dx;
			}
			if ((edges & RIGHT) != 0) {
				x2 += dx;
			}
			if ((edges & TOP) != 0) {
				y1 += dy;
			}
			if ((edges & BOTTOM) != 0) {
				y2 += dy;
			}
			selection = new Rectangle(Math.min(x1, x2), Math.min(y1, y2),
					Math.min(Math.abs(x2 - x1), maxWidth), Math.min(Math.abs(y2 - y1), maxHeight));
			break;
		default:
			return false;
		}
		return true;
	}

	/** Ends the drag; a selection without area is dropped. */
	public boolean release(Point p) {
		if (mode == null) {
			return false;
		}
		drag(p);
		mode = null;
		anchor = null;
		if (selection != null && (selection.width == 0 || selection.height == 0)) {
			selection = null;
		}
		return true;
	}

	/** Shows the cursor for what a press at the point would do; true when it changed. */
	public boolean move(Point p) {
		int at = edgesAt(p);
		int type;
		if (at == (LEFT | TOP)) {
			type = Cursor.NW_RESIZE_CURSOR;
		} else if (at == (RIGHT | TOP)) {
			type = Cursor.NE_RESIZE_CURSOR;
		} else if (at == (LEFT | BOTTOM)) {
			type = Cursor.SW_RESIZE_CURSOR;
		} else if (at == (RIGHT | BOTTOM)) {
			type = Cursor.SE_RESIZE_CURSOR;
		} else if (at == LEFT) {
			type = Cursor.W_RESIZE_CURSOR;
		} else if (at == RIGHT) {
			type = Cursor.E_RESIZE_CURSOR;
		} else if (at == TOP) {
			type = Cursor.N_RESIZE_CURSOR;
		} else if (at == BOTTOM) {
			type = Cursor.S_RESIZE_CURSOR;
		} else if (selection != null && selection.contains(p)) {
			type = Cursor.MOVE_CURSOR;
		} else {
			type = Cursor.DEFAULT_CURSOR;
		}
		if (panel.getCursor().getType() == type) {
			return false;
		}
		panel.setCursor(Cursor.getPredefinedCursor(type));
		return true;
	}

	public void paint(Graphics g, Point offset) {
		if (selection == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setPaintMode();
			g2.setColor(Color.blue);
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 4f }, 0f));
			g2.drawRect(selection.x + origin.x + offset.x, selection.y + origin.y + offset.y, selection.width, selection.height);
		} finally {
			g2.dispose();
		}
	}
}
