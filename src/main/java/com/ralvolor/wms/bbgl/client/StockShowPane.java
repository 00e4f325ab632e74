/*
 * Draws one warehouse's storage layout in a vertical split pane and lets the user inspect and edit
 * storage cells. The top pane holds one side-view `Line` per row, parsed from the `Stock`
 * descriptor that `run` fetches from the server. Selecting a row fetches its cells and shows them
 * in the bottom `FaceViewPane` as `Column`s of `Cell`s; each cell is filled by occupancy and
 * marked with its lock state. Clicks, Ctrl-clicks and drags build the cell selection in
 * `Line.selectedCells`. A double click opens the shared `IUPane` dialog, which saves to the server
 * and then refreshes the affected cells. `stockId`, the popup fields and the dialog are shared by
 * all inner classes.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.graphics.DoublePoint;
import com.solrinix.graphics.ShapeMaker;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class StockShowPane extends TablePane implements Runnable {
	/**
	 * Titles for the top (row) and bottom (cell) panes; `run` and `jbInit` each attach one once.
	 */
	static final Border SIDE_BORDER = new TitledBorder("左视图"),
			FACE_BORDER = new TitledBorder("正视图");
	private IUPane iuPane;
	/**
	 * Warehouse currently shown; set by `showStock` and read by every server request made from the
	 * inner classes.
	 */
	private Object stockId;
	/**
	 * Top pane, created lazily by `run` and reused for later warehouses of the same kind.
	 */
	private Store storeRenderer;
	//行视图，固定为一视图
	private final ShapePane lineRenderer = new FaceViewPane();

	/**
	 * Inset on every side used only by `SeparateStore` layout.
	 */
	private static final int MARGIN = 10;
	
	/**
	 * One popup and label shared by every `Line`, rebuilt on each request instead of being created
	 * per call.
	 */
	private JPopupMenu pop;
	private JLabel lblDetail;
	private final JSplitPane sp = new JSplitPane(
			JSplitPane.VERTICAL_SPLIT);
	/**
	 * Edit dialog, created on first use and reused with new content for each later edit.
	 */
	private JDialog d;

	/**
	 * Warehouse chooser; its selected item is the id that `loadData` passes to `showStock`.
	 */
	private final JComboBox cbCk = ObjectFactory
			.createrkckComBox();

	/** Creates a new instance of StockShowPane */
	public StockShowPane() {
		super(new Object[] {  }, null, null, null);
		jbInit();
	}

	/**
	 * Ignores `param` and reloads whatever warehouse the combo box currently selects.
	 */
	public void loadData(Object param) {
		showStock(cbCk.getSelectedItem());
	}

	/**
	 * Null or empty ids are ignored, so the previous layout stays on screen. Otherwise the old
	 * rows are removed before the synchronous `run` reloads them.
	 */
	void showStock(final Object stockId) {
		if (stockId == null || stockId.equals(""))
			return;
		if (storeRenderer != null)
			storeRenderer.removeAllShapeMakers();

		this.stockId = stockId;
		run();
	}

	/**
	 * Puts the split pane in the center and fixes the bottom pane as the cell view; the top
	 * component is added later by `run`.
	 */
	private void jbInit() {
		this.setLayout(new BorderLayout());
		this.add(sp);
		// The chooser is shown only when there is more than one item. Selecting an item reloads
		// immediately; the SELECTED check ignores the paired DESELECTED event.
		if (cbCk.getItemCount() > 1) {
			JPanel np = new JPanel();
			np.add(new JLabel("对应仓库："));
			np.add(cbCk);
			this.add(np, BorderLayout.NORTH);

			cbCk.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						showStock(e.getItem());
				}
			});
		}
		// The bottom pane is fixed for the panel's lifetime; only its shape makers change.
		sp.setBottomComponent(lineRenderer);
		sp.setDividerLocation(0.5);
		sp.setPreferredSize(new Dimension(900, 600));

		lineRenderer.setForeground(Color.white);
		lineRenderer.setBackground(Color.gray.brighter());
		lineRenderer.setBorder(FACE_BORDER);
	}

	// 用户点选一排，则屏幕下方出现正视图轮廓
	class Store extends ShapePane {
		/**
		 * Preferred size is a quarter of the screen in each dimension, for example 480x270 on a
		 * 1920x1080 screen.
		 */
		Store() {
			Dimension ss = getToolkit().getScreenSize();
			setPreferredSize(
				new Dimension(
					(int) (0.25f * ss.width),
					 (int) (0.25f * ss.height)
					)
				);
		}
		
		/** 尺寸有变化时才重算以免耗费资源 */
		public void setBounds(int x, int y, int w, int h) {
			// Row ranges are recomputed only when the bounds rectangle actually changed and rows
			// exist. This avoids relaying on repeated identical `setBounds` calls during
			// validation.
			final Object old = getBounds();
			super.setBounds(x, y, w, h);
			if (getShapeMakerCnt() <= 0 || old.equals(getBounds()))
				return;
			
			resetShapeBounds();
		}

		/**
		 * Rebuilds all rows and then marks which of them join a neighbour. The first row and the
		 * last row of an even count stay unjoined.
		 */
		public void loadLines(Stock s) {
			removeAllShapeMakers();//首先删除全部以免累积
			final int lineCnt = loadLinesImpl(s);
			//偶数排的两边调整值
			final int end = lineCnt - 1 - (lineCnt % 2);
			// Worked example: with 5 rows, `end` is 3, so rows 1 and 2 join. With 4 rows, `end` is
			// also 3. With 1 row, `end` is -1 and nothing joins.
			for (int i = 0; i < lineCnt; i++) {
				final Line l = (Line) getShapeMaker(i);
				l.setJoin(i > 0 && i < end);
			}

			repaint();
		}

		/**
		 * Returns the number of rows added, or 0 for a missing stock or descriptor. The descriptor
		 * is split on ';' and spaces into tokens of the form rowNo=columns*layers.
		 */
		protected int loadLinesImpl(Stock s) {
			if (s == null || s.getCkmc() == null)
				return 0;
			
			// Each token needs an '='. The text before it becomes the row number, and only the
			// number after '*' is used, as the layer count.
			final StringTokenizer linesString = new StringTokenizer(s
					.getCkmc(), "; ");
			int countLines = 0;
			while (linesString.hasMoreTokens()) {
				countLines++;

				String lineInfo = linesString.nextToken();
				int indexDelimeter = lineInfo.indexOf('=');
				final String lineNo = lineInfo.substring(0, indexDelimeter);
				//要先创建，以后需要修改缺省值
				final Line line = createLine(lineNo);

				String columnsMultiplyLayers = lineInfo
						.substring(indexDelimeter + 1);
				// If there is no '*', `indexOf` gives -1 and the +1 makes it 0, so the whole
				// right-hand side is parsed as the layer count; for example "3=8*5" gives 5 layers
				// and "3=5" also gives 5.
				indexDelimeter = 1 + columnsMultiplyLayers.indexOf('*');
				line.layerCnt = Integer.parseInt(columnsMultiplyLayers
						.substring(indexDelimeter));

				// countLines是连续增加的，因此最后结果会交错布局
				line.setLeftSide(countLines % 2 == 1);
				// Alternating sides follow the 1-based count: the first token is a left-side row,
				// the second a right-side row, and so on.
				addShapeMaker(line);
			}
			if (countLines > 0)
				resetShapeBounds();
			
			return countLines;
		}
		
		protected Line createLine(String lineNo) {
			return new Line(lineNo);
		}

		/**
		 * Lays the rows out left to right inside the border insets, all with the same width,
		 * inserting an empty gap before every odd-indexed row. As a result, rows 1 and 2, rows 3
		 * and 4, and so on stand back to back.
		 */
		protected void resetShapeBounds() {
			final Border border = getBorder();
			int x = 0, y = 0;
			int w = getWidth(), h = getHeight();
			if (border != null) {
				Insets borderInsets = border.getBorderInsets(this);
				x += borderInsets.left;
				y += borderInsets.top;

				w -= borderInsets.left + borderInsets.right;
				h -= borderInsets.top + borderInsets.bottom;
			}
			int cnt = getShapeMakerCnt();
			if (h < 0 || cnt <= 0)
				return;
			
			//每两排之间留一个间隙，间隙与排宽相同
			int gap = w/((cnt >> 1) + cnt * 1);
			// Worked example: with 4 rows and an inner width of 600, `gap` is 600/(2+4) = 100. Row
			// 0 covers 0–100, row 1 covers 200–300, row 2 covers 300–400 and row 3 covers 500–600.
			// A floor of 2 keeps very narrow panes drawable.
			gap = gap < 2 ? 2 : gap;
			
			// Each row is exactly as wide as one gap.
			w = (gap * 1);
			for (int i = 0; i < cnt; i++) {
				if(i % 2 != 0)//i[0, 1, 2, ..] serial=[1, 2, 3, ..]
					x += gap;

				// Rows get their full inner height; `drawSide` later reserves the label strip out
				// of it.
				getShapeMaker(i).setRange(new Rectangle(x, y, w, h));
				x += w;
			}
			
		}

		/**
		 * When the selection really changes, the chosen row's cells are fetched fresh from the
		 * server, and its face view replaces whatever the bottom pane showed. Deselection (index
		 * -1) leaves the bottom pane empty.
		 */
		protected boolean setSelectedShape(int indexShape, final int point) {
			final boolean changed = super.setSelectedShape(indexShape, point);
			if (!changed)
				return false;

			final boolean b = indexShape != -1;
			final Line l = b ? (Line) getShapeMaker(indexShape) : null;
			// `setCells` drops the cached face line, so the `getFace` call below builds one from
			// these new cells.
			if (l != null)
				l.setCells(getLineCells(stockId, l.serialNo));

			//点击选择的正视图一定在line对象里
			setLineMaker(lineRenderer, b ? l.getFace() : null);

			return true;
		}

		/**
		 * The face line is re-owned by the target pane so its cells repaint there, then it becomes
		 * that pane's only shape maker.
		 */
		private void setLineMaker(final ShapePane sp, final Line l) {
			sp.removeAllShapeMakers();

			if (l != null) {
				l.setOwner(sp);
				sp.addShapeMaker(l);
			}
			sp.repaint();

		}

	}
	
	/** 货架子类，但line之间对排不连接，而是隔开一定量 */
	class SeparateStore extends Store {
		SeparateStore() {
			super();
			
		}
		
		/**
		 * Rows made here are `SeparateLine`s, whose columns are spaced apart in the face view.
		 */
		protected Line createLine(final String lineNo) {
			return new SeparateLine(lineNo);
		}
		
		/**
		 * Rows of equal width are placed with one row-width of gap between them, using the pane's
		 * own position plus `MARGIN`. Example: 3 rows in an inner width of 500 gives a divider of
		 * 5 and widths of 100 at offsets 0, 200 and 400.
		 */
		protected void resetShapeBounds() {
			final int cnt = getShapeMakerCnt();
			int x = getX() + MARGIN, y = getY() + MARGIN;
			int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
			
			if (h < 0 || cnt <= 0)
				return;
			
			final float divider = 2 * cnt - 1;
			float lineGap = w/divider;//多采纳一位精确值
			if(lineGap < 2f)
				lineGap = 2f;
			
			for (int i = 0; i < cnt; i++) {
				getShapeMaker(i).setRange(
					new Rectangle(
						x, y, (int) lineGap, h));
				x += 2 * lineGap;//shifting
			}
		}
	}

	/**
	 * Represents one storage row. In PLAT_VIEW it draws as a strip of layer lines in the top pane.
	 * In FACE_VIEW (built by `getFace`) it draws its cells grouped by column in the bottom pane.
	 */
	class Line extends ShapeMaker {
		/**
		 * `MIN` is the smallest layer height in pixels in the side view. `TIMES` is the base
		 * factor behind the 8-pixel hatch spacing and the 4-unit column width of `SeparateLine`.
		 */
		public static final byte PLAT_VIEW = 0, FACE_VIEW = 1;
		public static final int MIN = 2;
		public static final int TIMES = 1;
		
		/**
		 * Selected cells in the order they were picked. `click` and `FaceViewPane.mouseDragged`
		 * add to it, and `doubleClick` turns it into a server filter.
		 */
		List<Cell> selectedCells = new LinkedList<Cell>();
		private byte direction = PLAT_VIEW;
		private final String serialNo;
		protected List<Cell> cells;
		protected List<Column> columns;
		private boolean leftSide, join = false;//是否排先连接
		transient Line facialLine;//在getFace()中创建并缓存
		/**
		 * Layer count parsed from the stock descriptor; it is copied into the face line.
		 */
		int layerCnt = 1;
		
		Line(final String serialNo) {
			super();
			this.serialNo = serialNo;
			setMovable(false);
		}
		
		public String getSerialNo() {
			return this.serialNo;
		}

		public void setDirection(final byte nw) {
			direction = nw;
		}

		public byte getDirection() {
			return direction;
		}

		/**
		 * A null point gives no menu. Otherwise the face view shows the cell's detail and the side
		 * view shows the row's counts.
		 */
		public JPopupMenu getContextMenu(final Point p) {
			return p != null ? (
					direction == FACE_VIEW ? getContextMenuOnCell(p)
					: getContextMenuOnLine(p)
				) : null;
		}

		/**
		 * Right-clicking an unselected cell first selects it on its own, which also loads its
		 * detail from the server. Cells without detail give no menu.
		 */
		private JPopupMenu getContextMenuOnCell(final Point p) {
			Cell cr = this.getCell(p);
			if (cr == null)
				return null;

			if (!cr.isSelected())
				click(p);
			if (cr.getDetail() == null)
				return null;

			// The popup and label are shared, so earlier content is removed before the label is
			// added again.
			if (pop == null) {
				pop = new JPopupMenu();
				lblDetail = new JLabel();
				lblDetail.setBackground(SystemColor.info);
			} else
				pop.removeAll();

			lblDetail.setText(cr.getDetail());
			Dimension ps = lblDetail.getPreferredSize();
			// The label's preferred size is copied and capped at 700x400. For example, a 900x200
			// label becomes 700x200, which differs from the original, so the label is wrapped in a
			// scroll pane with that viewport size.
			final Dimension nw = ps.getSize();
			nw.setSize(
				Math.min(700, ps.width),
				Math.min(400, ps.height)
				);

			if (!ps.equals(nw)) {
				final JScrollPane c = new JScrollPane(lblDetail);
				pop.add(c);
				c.getViewport().setPreferredSize(nw);
			}
			
			else pop.add(lblDetail);
			
			pop.pack();
			return pop;
		}

		/**
		 * Reuses the shared popup to show the HTML count table for the row's currently loaded
		 * cells.
		 */
		private JPopupMenu getContextMenuOnLine(Point p) {
			if(pop == null) {
				pop = new JPopupMenu();
				lblDetail = new JLabel();
			}
			else
				pop.removeAll();
			
			lblDetail.setText(getCellsInfo());
			pop.add(lblDetail);
			pop.pack();
			return pop;
		}
		
		/**
		 * Counts all cells, empty ones (zyl 0), manually locked ones (MANDATORY) and ones with any
		 * other lock state than UNLOCKED. Example: lock states MANDATORY, UNLOCKED, "-2", UNLOCKED
		 * with two zero occupancies give 4, 2, 1, 1. It returns null when no cells have been
		 * loaded.
		 */
		private String getCellsInfo() {
			List cells = this.cells;
			if (cells == null ) return null;
			int cntCells = cells.size();
			int cntEmptyCells = 0;
			int cntMandatoryLockedCells = 0;
			int cntAutoLockedCells = 0;
			StockCell sc;
			for(int i = 0; i < cntCells; i++) {
				Object one = cells.get(i);
				// The list may hold `Cell` wrappers or raw `StockCell`s, so both are unwrapped to
				// the stock record.
				sc = one instanceof Cell ?
						((Cell) one).getStockCell() :
						(StockCell) one;
				
				if (sc.getZyl() == 0)
					cntEmptyCells++;
				if (StockCell.MANDATORY.equals(sc.getSbh()))
					cntMandatoryLockedCells++;
				else if(!StockCell.UNLOCKED.equals(sc.getSbh()))
					cntAutoLockedCells++;
			}
			//"<HTML><TABLE border=1><TR><TD>...</TD><TD>2</TD></TR>..."
			StringBuffer ret = new StringBuffer("<HTML>");
			ret.append("<TABLE border=1>");
			final String SPACE = "</TD><TD>",
				START = "<TR><TD>", END = "</TD></TR>";
			ret.append(START)
				.append("总库位数").append(SPACE).append(cntCells).append(END);
			ret.append(START)
				.append("空库位数").append(SPACE).append(cntEmptyCells).append(END);
			ret.append(START)
				.append("人工锁定库位数").append(SPACE).append(cntMandatoryLockedCells).append(END);
			ret.append(START)
				.append("自动锁定库位数").append(SPACE).append(cntAutoLockedCells).append(END);
			
			return ret.toString();
		}

		public Shape makeShape(DoublePoint[] dp) {
			return null;
		}

		/**
		 * Chooses the drawing by the view direction; any other direction value draws nothing.
		 */
		public void paint(final Graphics2D g2) {
			switch (direction) {
				case PLAT_VIEW : {
					drawSide(g2);
				}
				break;
				case FACE_VIEW : {
					drawFace(g2);
				}
				break;
			}
		}
		
		/**
		 * Draws the layers as horizontal lines from the bottom up above a label strip one font
		 * line high. Every second layer is numbered when layers are tall enough. A 2-pixel bar
		 * marks the row's outer side.
		 */
		protected void drawSide(final Graphics2D g2) {
			final Rectangle r = getRange();
			// 可视高尽量均分，力求下方对齐。
			final int layerCnt = this.layerCnt>> (TIMES - 1);
			// Worked example: a range 220 high with a font line height of 20 leaves `avHeight`
			// 200. With 5 layers, `layerH` is 40; a result below `MIN` is raised to 2.
			final int avHeight = r.height - g2.getFontMetrics().getHeight();
			
			if(layerCnt == 0 || avHeight <= 0)
				return;
			
			// 工作高
			final float layerH = ((float)avHeight/layerCnt) < Line.MIN ? Line.MIN
					: ((float)avHeight/layerCnt);
			// `y1` starts at the bottom of the drawable area and moves up one layer per loop pass.
			int x1 = r.x, x2 = x1 + r.width;
			float y1 = r.y + avHeight;
			float offset = 0;

			// A selected row is highlighted in yellow behind its lines, excluding the label strip.
			if(isSelected()) {
				Color c = g2.getColor();
				g2.setColor(Color.yellow);
				g2.fillRect(r.x, r.y, r.width + 1, avHeight + 1);
				g2.setColor(c);
			}
			
			// The row name ("…排") is centered horizontally in the strip below the lowest line.
			String str = toString();
			FontMetrics fm = g2.getFontMetrics();
			g2.drawString(str, (x1 + x2 - fm.stringWidth(str))>>1,
						y1 + fm.getAscent());

			Font old = g2.getFont();
			fm = null;
			// Layer numbers appear only when a layer is at least 16 pixels high. The font is half
			// the layer height, and `offset` centers the text vertically within the layer.
			if(layerH >= 16) {
				g2.setFont(old.deriveFont(layerH/2));
				fm = g2.getFontMetrics();
				offset = (layerH + fm.getAscent() - fm.getDescent())/2;
			}
			
			// Each pass draws the bottom edge of layer `c` and then moves `y1` to that layer's
			// top, where even-numbered layers get their label.
			for (int c = 1; c <= layerCnt; c++) {
				g2.drawLine(
						x1, (int)y1, x2, (int) y1);
				
				y1 -= layerH;
				// `(c & 1) == 0` picks layers 2, 4, 6, ….
				if(fm != null && (c & 1) == 0) {
					str = String.valueOf(c);
					g2.drawString(str, (x1 + x2 - fm.stringWidth(str))>>1,
										y1 + offset);
				}
			}
			g2.setFont(old);
			
			// 对排只有首尾相连，本排左侧无需连接，但右侧需要
			g2.fillRect(isLeftSide() ? x1 : x2 - 1,
						r.y,
						2,
						avHeight + 5);//h
			//对排则缺失一条横线，需要补齐
			g2.drawLine(x1, (int) y1, x2, (int) y1);

		}
		
		/**
		 * Ignores the row's own range and fills the whole bottom pane inside its border. It splits
		 * the width evenly among the columns and paints only the columns that intersect the clip.
		 */
		protected void drawFace(final Graphics2D g2) {
			final int columnCnt = getColumnCount();
			if(columnCnt <= 0)
				return;
			
			int x = 0, y = 0;
			int w = lineRenderer.getWidth(),
				h = lineRenderer.getHeight();
			final Border border = lineRenderer.getBorder();
			
			if (border != null) {
				Insets borderInsets = border
						.getBorderInsets(lineRenderer);
				x += borderInsets.left;
				y += borderInsets.top;

				w -= borderInsets.left + borderInsets.right;
				h -= borderInsets.top + borderInsets.bottom;
			}

			// Storing the area in `range` makes the later hit tests in `getCell` use the same
			// layout as the painting.
			final Rectangle r = range = new Rectangle(x, y, w, h);
			
			// 从左到右
			final int colW = r.width / columnCnt;
			// Column widths below 2 pixels are not drawn at all.
			if (colW < 2)// 太窄则不显示
				return;

			// Leftover pixels go one each to the first columns. For example, width 103 with 4
			// columns gives widths 26, 26, 26 and 25.
			int remainder = r.width % columnCnt;
			Rectangle bounds = new Rectangle(r.x, r.y, 0,
						r.height + g2.getFontMetrics().getHeight());

			Rectangle clip = g2.getClipBounds();

			// `bounds` is taller than the area by one font line; `Column.paint` uses that extra
			// space for its label.
			for (int i = 0; i < columnCnt; i++) {
				int widthPerColumn = colW;
				if (remainder > 0) {// 均匀分摊
					widthPerColumn++;
					remainder--;
				}
				bounds.width = widthPerColumn;
				final Column col = getColumn(i);
				// Columns outside the clip keep their previous range, so hit testing uses their
				// last painted position.
				if(clip.intersects(bounds)) {
					col.setRange(bounds);
					col.setOwner(getOwner());
					//draw methods are called in-bounds 
					col.paint(g2);
				}

				bounds.x += widthPerColumn;
			}
		}

		/**
		 * New cells invalidate the cached face line; the next `getFace` builds a new one.
		 */
		protected void setCells(final List cells) {
			this.cells = cells;
			facialLine = null;
		}
		
		/**
		 * In the face view, opens the editor for the selected cells. In the side view, opens it
		 * for the whole row, but only for role "1". After the editor closes, the affected cells or
		 * the whole row are refreshed.
		 */
		public void doubleClick(Point p) {
			super.doubleClick(p);
			StockCell target = null;
			Cell c = null;
			String filter;
			if (direction == FACE_VIEW) {
				// single cell, or more but same state cells
				int size = selectedCells.size();
				// Nothing happens without a selection or when the point is not on a cell.
				if (size == 0)
					return;// 无选择
				
				c = getCell(p);
				if (c == null)
					return;// 未点中库位
				target = c.getStockCell();
				// With several selected cells, the filter is built from the clicked cell plus each
				// other selected cell whose lock state matches it. Unlocked cells join an unlocked
				// target. Locked cells join a locked target only if `checkUnlockable` allows it.
				if (size != 1) {
					final StringBuffer filter2 = new StringBuffer(
						"kwbh IN("
					);
					final boolean unlocked = target.getSbh().equals(
							StockCell.UNLOCKED);
					// Example: with cells A, B and C all included, the loop builds "kwbh
					// IN('A','B','C'," and the trailing comma is then replaced, giving "kwbh
					// IN('A','B','C')".
					for (Cell x : selectedCells) {
						StockCell sc = x.getStockCell();
						if (x != c && (sc.getSbh().equals(StockCell.UNLOCKED) ?
								!unlocked : unlocked || !checkUnlockable(sc)))
							continue;
						
						filter2.append('\'').append(sc.getKwbh()).append('\'');
						//'a', 'b', 'c'
						filter2.append(',');
					}						
					// 末尾的','由')'替换
					filter2.setCharAt(filter2.length() - 1, ')');
					filter = filter2.toString();
					//按缺省值初始化target属性使其做为一个参数传输
					//null非法。
					StockCell temp = new StockCell();
					// For several cells, the editor receives a blank record that carries only the
					// shared lock state. Setting `c` to null marks the multi-cell case for the
					// refresh below.
					temp.setSbh(target.getSbh());
					target = temp;
					c = null;
				}
				else filter = "kwbh=" + '\'' + c.getStockCell().getKwbh() + '\'';
			} else {
				// Whole-row editing needs the row's face cells to be loaded.
				List cells = getFace().cells;
				if (cells == null || cells.size() == 0)
					return;

				String 用户角色 = UserInfoData.single.getString("jbjs");
				if(!"1".equals(用户角色))
					return;
				
				target = new StockCell();

				// The filter selects every cell in this row by its row number.
				filter = "pai='" + serialNo + '\'';
			}

			showEditDialog(getOwner(), p, target, c, filter);
			// After the editor closes, a multi-cell edit re-reads each selected cell from the
			// server; a single edit only repaints that cell.
			if (direction == FACE_VIEW) {
				if (c == null) {
					for (Cell x : selectedCells) {
						x.refreshInfo();
						x.repaint(0);
					}
				} else
					c.repaint(0);
			} else {
				// The whole row is reloaded and its new face view replaces the bottom pane's
				// content.
				setCells(getLineCells(getStockId(), serialNo));

				lineRenderer.removeAllShapeMakers();
				lineRenderer.addShapeMaker(getFace());
				lineRenderer.repaint();
			}
		}

		/**
		 * In the side view, or before cells are loaded, a click just selects the row. Otherwise it
		 * is a single-select on the cell.
		 */
		public synchronized void click(final Point p) {
			if (cells == null || direction == PLAT_VIEW) {
				setSelected(true);
				return;
			}

			click(p, false);//单选
		}

		void click(final Point p, final boolean multi) {
			Cell c = this.getCell(p);
			final List<Cell> selectedCells2 = selectedCells;
			//撤去其它
			if (!multi && (c == null || !c.isSelected()) && selectedCells2.size() > 0) {
				// Without `multi`, clicking empty space or an unselected cell clears the old
				// selection. Clicking an already selected cell keeps the group, which lets a
				// double click act on all of them.
				for (Cell x : selectedCells2) {
					x.setSelected(false);
				}
				selectedCells2.clear();
			}
			// A cell is only ever added here, never toggled off; an already selected cell is left
			// as is.
			if (c != null && !c.isSelected()) {
				c.setSelected(true);
				selectedCells2.add(c);
			}
		}

		public void setJoin(final boolean b) {
			join = b;
		}
		public boolean isJoin() {
			return join;
		}

		public void setLeftSide(final boolean left) {
			leftSide = left;
		}
		public boolean isLeftSide() {
			return leftSide;
		}

		/**
		 * Built once per cell list. The face line copies the cells, cached columns, side, join
		 * flag and layer count, and is returned again until `setCells` resets it.
		 */
		protected Line getFace() {
			Line l = facialLine;
			if (l != null)
				return l;

			facialLine = l = new Line(serialNo);
			l.setCells(cells);
			l.columns = this.columns;// 缓存

			// 正视图
			l.direction = Line.FACE_VIEW;
			l.setLeftSide(this.isLeftSide());
			l.setJoin(this.isJoin());
			l.layerCnt = this.layerCnt;
			
			return l;
		}

		/** 并行柱数量管理 */
		public final int getColumnCount() {
			return getCellsByColumn().size();
		}
		
		/**
		 * serial: 0, 1, 2
		 */
		public Column getColumn(final int index) {
			return getCellsByColumn().get(index);
		}

		/**
		 * Groups the cells into columns on first call and caches the result. Cells of one column
		 * must be contiguous in the list. Each column's height is taken from the layer of its last
		 * cell, and all columns are then raised to the tallest height.
		 */
		private List<Column> getCellsByColumn() {
			List<Column> columns = this.columns;
			if (columns != null)
				return columns;

			this.columns = columns = new ArrayList<Column>();
			final int size = (cells != null ? cells.size() : 0);
			if (size == 0)
				return columns;

			String lastColumnNo = null;
			int start = 0;
			StockCell lastCell = null;
			StockCell cell = null;
			String columnNo = null;
			int maxLayerCnt = 1;
			// The loop runs once past the end (`i == size`) so the last group is flushed.
			// `columnNo` then still holds the last column's value.
			for (int i = 0; i <= size; i++) {
				if (i < size) {
					cell = cells.get(i).getStockCell();
					columnNo = cell.getColumn();
				}

				// Example: the column sequence A, A, B, B, B produces the sublists [0,2) for A and
				// [2,5) for B.
				if (!columnNo.equals(lastColumnNo) || i == size) {
					if (i > 0) {
						List cellsOnColumn = cells.subList(start, i);
						final int layerCnt = Integer
								.parseInt(lastCell.getLayer());
						if (layerCnt > maxLayerCnt)
							maxLayerCnt = layerCnt;

						columns.add(new Column(lastColumnNo, cellsOnColumn,
								maxLayerCnt));

						if (i == size)
							break;//最后一列处理完毕
						start = i;// 下一列从这里开始
					}

					// 仅有一个库位
					else if (size == 1) {
						// A single cell never reaches the `i > 0` branch, so it forms a one-cell
						// column directly.
						final int layerCnt = Integer.parseInt(cell
								.getLayer());
						if (layerCnt > maxLayerCnt)
							maxLayerCnt = layerCnt;
						columns
								.add(new Column(columnNo, cells, maxLayerCnt));
						break;
					}

					lastColumnNo = columnNo;
				}
				lastCell = cell;
			}
			
			//修正，列的高度要求一致
			for (int i = columns.size() - 1; i >= 0; i--) {
				// `maxLayerCnt` was only a running maximum when earlier columns were created, so
				// all of them are raised to the final value here.
				final Column x = columns.get(i);
				if(x.layers != maxLayerCnt)
					x.layers = maxLayerCnt;
			}

			return columns;
		}

		/**
		 * Hit tests use the column ranges set during the last paint, so the face view must have
		 * been painted first.
		 */
		protected Cell getCell(Point p) {
			final List columns = this.columns;
			for (int i = 0; i < columns.size(); i++) {
				Column aColumn = (Column) columns.get(i);
				if (aColumn.contains(p))
					return aColumn.getCellOn(p);
			}

			return null;
		}

		/** Returns the number of the cell under the point. */
		public String getToolTipText(final Point p) {
			// Only the face view gives a tooltip: the number of the cell under the point.
			switch (direction) {
			case FACE_VIEW: {
				Cell cr = getCell(p);
				if (cr != null)
					return cr.getStockCell().getKwbh();
			}
			}

			return null;
		}
		
		public String toString() {
			return serialNo.concat("排");
		}
	}
	
	/** SeparateLine中的grid之间不是直接相连 */
	class SeparateLine extends Line {
		/**
		 * Each column is four gap units wide, with one gap unit between neighbouring columns.
		 */
		public static final int COL_TIMES_GAP = Line.TIMES << 2;
		
		SeparateLine(String serialNo) {
			super(serialNo);
		}
		
		/**
		 * Lays the columns out inside the row's own range with fixed gaps between them, instead of
		 * butting them together.
		 */
		protected void drawFace(final Graphics2D g2) {
			final int columnCnt = getColumnCount();
			if(columnCnt <= 0)
				return;
			
			final Rectangle r = getRange();
			
			// 从左到右
			final int divider = columnCnt - 1 +  (columnCnt * COL_TIMES_GAP);
			// Worked example: width 200 with 3 columns gives a divider of 2 + 12 = 14, a gap of
			// 14, a column width of 56 and a remainder of 4.
			final int colGap = r.width / divider;
			final int colW = (COL_TIMES_GAP * colGap);
			if (colW < 2)// 太窄则不显示
				return;

			int remainder = r.width % divider;
			final Rectangle bounds = new Rectangle(r.x, r.y, 0,
					r.height + g2.getFontMetrics().getAscent());

			final Rectangle clip = g2.getClipBounds();
			for (int i = 0; i < columnCnt; i++) {
				int w = colW;
				if (remainder > 0) {// 均匀分摊
					// The remainder is handed out in steps of four pixels. In the example, the
					// first column gets all 4 extra pixels (60 wide) and the others stay at 56, so
					// 60 + 14 + 56 + 14 + 56 = 200.
					remainder -= COL_TIMES_GAP;
					w += (remainder >= 0 ? COL_TIMES_GAP : COL_TIMES_GAP + remainder);
				}

				bounds.width = w;
				final Column col = getColumn(i);
				if(clip.intersects(bounds)) {
					col.setRange(bounds);
					col.setOwner(getOwner());
					//draw methods are called in-bounds 
					col.paint(g2);
				}

				// While remainder is left over, each step also pulls the next column one pixel to
				// the left.
				bounds.x += (w + colGap);
				if(remainder > 0) {
					remainder--;
					bounds.x--;
				}
			}

		}
		
		/**
		 * Same caching as `Line.getFace`, but it builds a `SeparateLine`, so the spaced column
		 * layout carries over to the face view.
		 */
		protected Line getFace() {
			Line l = facialLine;
			if (l != null)
				return l;

			facialLine = l = new SeparateLine(getSerialNo());
			l.setCells(cells);
			l.columns = this.columns;// 缓存

			// 正视图
			l.direction = Line.FACE_VIEW;
			l.setLeftSide(this.isLeftSide());
			l.setJoin(this.isJoin());
			l.layerCnt = this.layerCnt;
			
			return l;
		}
	}

	/**
	 * Represents one column of a row's face view. It holds that column's cells and draws them as a
	 * stack of `layers` equal slots with its number as a label.
	 */
	class Column extends ShapeMaker {
		private final String serialNo;
		private List cells;
		/**
		 * Slot count; `getCellsByColumn` raises it to the tallest column so all columns line up.
		 */
		protected int layers = 1;

		Column(final String serialNo, final List cells, final int layerCnt) {
			super();
			this.serialNo = serialNo;
			setCells(cells);
			layers = layerCnt;
		}

		List getCells() {
			return cells;
		}

		/**
		 * Returns the first cell whose last painted bounds contain the point, or null.
		 */
		Cell getCellOn(Point p) {
			final int n = cells.size();
			for (int i = 0; i < n; i++) {
				Cell cr = (Cell) cells.get(i);
				if (cr.contains(p))
					return cr;
			}

			return null;
		}

		void setCells(final List cells) {
			this.cells = cells;
		}

		public Shape makeShape(DoublePoint[] dp) {
			return null;
		}

		/**
		 * Reserves a label area of one font line, then draws the frame and each cell in the slot
		 * for its layer, with layer 1 at the bottom. Only cells inside the clip get new bounds and
		 * are painted.
		 */
		public void paint(final Graphics2D g2) {
			Rectangle r = range;
			float x = r.x;
			float y = r.y;
			float w = r.width;
			float height = r.height;
			
			FontMetrics fm = g2.getFontMetrics();
			int columnNoStringHeight = fm.getHeight();
			String str = toString();
			int columnNoStringWidth = fm.stringWidth(str);
			AffineTransform old = g2.getTransform();
			// A label wider than the column is rotated 90 degrees. Width and height are swapped so
			// the reserved area becomes as tall as the text is long.
			if (columnNoStringWidth > w - fm.getLeading()) {
				//需要使用旋转变换
				int temp = columnNoStringHeight;
				columnNoStringHeight = columnNoStringWidth;
				columnNoStringWidth = temp;
				
				height -= columnNoStringHeight;
				g2.translate(
					x + (w - columnNoStringWidth), 
					y + height - fm.getDescent() - fm.getLeading()
					);
				g2.rotate(
					Math.toRadians(90),
					columnNoStringHeight / 2, 0);
			} else {
				// 柱顶部柱号区
				height -= columnNoStringHeight;
				g2.translate(
					x + ((w - columnNoStringWidth) / 2.0f),
					y + height
					);
			}
			
			g2.setColor(Color.black);
			g2.drawString(str, 0, 0);
			g2.setTransform(old);

			// The frame's height also excludes the font ascent, for the text above the baseline.
			height -= fm.getAscent();
			// 柱外框，注意上方预留柱号区
			g2.draw(new Rectangle2D.Float(x, y, w - 1, height - 2));

			final int n = cells.size();
			//在外框内绘制库位
			x += 1;
			y += 1;
			w -= 3;
			height -= 3;

			// Example: an inner height of 300 with 5 layers gives slots 60 high. A layer-2 cell
			// then starts at `y0 - 120`.
			float cellHeight = height / layers;
			final float y0 = y + height;

			final Rectangle clip = g2.getClipBounds();
			int index = 0;
			Cell c;
			while (index < n) {
				c = ((Cell) cells.get(index));
				// A cell's position comes only from its layer number, so two cells with the same
				// layer would overlap.
				y = y0 - (Integer.parseInt(c.getStockCell().getLayer()) * cellHeight);
				if(clip.intersects(x, y , w, cellHeight)) {
					c.setBounds(x, y, w, cellHeight);
					c.setOwner(getOwner());
					c.paint(g2);
				}
				index++;
			}
		}
		
		public String toString() {
			return serialNo;
		}
	}

	/**
	 * Wraps one server `StockCell` with its last painted bounds, its selection flag, its detail
	 * HTML and the component it paints on.
	 */
	class Cell {
		private final StockCell stockCell;
		private final Rectangle bounds = new Rectangle(0, 0, 0, 0);
		private boolean selected;
		private transient Object info;
		private transient JComponent owner;
		
		final static String LOCKED_STRING = "锁定",
			LOCKED_STRING2 = "自锁";

		Cell(StockCell cell) {
			stockCell = cell;
		}

		/**
		 * Repaints only the owner area under the cell, grown by one pixel on every side.
		 */
		public void repaint(final long tm) {
			if (owner != null)
			// 比真实的尺寸大一点点以实现圆滑效果
			owner.repaint(tm, bounds.x - 1, bounds.y - 1, bounds.width + 2,
					bounds.height + 2);
		}

		/**
		 * Draws the cell in layers: a border colored by its state, a bottom-up fill showing
		 * occupancy, a hatch when selected, a lock mark, and a "×" when occupancy and pallet count
		 * disagree.
		 */
		public void paint(Graphics2D g2) {
			final Color oldColor = g2.getColor();
			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			final int d = 1;
			
			g2.setColor(getBorderColor(stockCell.getZlzt()));
			for (int i = 0; i < d; i++)
				g2.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));

			// `zyl` is treated as a fraction of the height. For example, 0.5 in a fill area 40
			// high fills the lower 20 pixels.
			final float proportion = stockCell.getZyl();
			Color currentColor;
			if (proportion > 0) {
				currentColor = getFillColor(stockCell.getKwlx());
				g2.setColor(currentColor);
				final int x0 = x + d + 1;
				final int y0 = y + d + 2;
				final int width = w - d - 2;
				final int height = h - d - 3;
				g2.fillRect(x0, (int) (y0 + height * (1f - proportion)), width,
						(int) (height * proportion));
			} else
				currentColor = owner.getBackground();

			// The hatch lines are 8 pixels apart. It is drawn in yellow, or white when the current
			// color is already yellow, so it stays visible.
			if (isSelected()) {
				g2.setColor(Color.yellow == g2.getColor() ? Color.white
						: Color.yellow);
				int gap = Line.TIMES << 3;
				int x0 = x + d, y2 = y + h - d - 1;
				for (; x0 < x + w; x0 += gap)
					g2.drawLine(x0, y + d, x0, y2);
				int x2 = x + w - d - 1;
				for (int y0 = y + d; y0 < y + h; y0 += gap)
					g2.drawLine(x + d, y0, x2, y0);
				
			}

			// Manual locks show "锁定", lock state "-2" shows "※", and any other locked state shows
			// "自锁".
			if (!StockCell.UNLOCKED.equals(stockCell.getSbh())) {
				boolean 出库锁 = "-2".equals(stockCell.getSbh());
				final String str = StockCell.MANDATORY.equals(stockCell.getSbh()) ? 
					LOCKED_STRING
						: 出库锁 ?
							"※" : LOCKED_STRING2;

				paintString(g2, currentColor, x, y, w, h, str);
			}
			
			// 占用与托盘数不一致
			if ((stockCell.getZyl() > 0) != (stockCell.getCntPallets() > 0)) {
				// Shown when exactly one of occupancy and pallet count is positive.
				final String str = "×";
				paintString(g2, currentColor, x, y, w, h, str);
			}
			
			g2.setColor(oldColor);
		}
		
		/**
		 * Draws centered text in the inverse of the cell's color. The font size shrinks with text
		 * length: a 30x20 cell with a two-character mark gets min(30·2/5, 16) = 12.
		 */
		private void paintString(Graphics2D g2,
				Color currentColor,
				int x, int y,
				int w, int h,
				final String str) {
			
			//使用反色
			g2.setColor(
					new Color(255 - currentColor.getRed(),
							255 - currentColor.getGreen(),
							255 - currentColor.getBlue(),
							currentColor.getAlpha()
						));
			Font old = g2.getFont();
			g2.setFont(old.deriveFont(
					Math.min(
						w * (4 - str.length()) / 5f,
						h * 4 / 5f)) 
					);
			FontMetrics fm = g2.getFontMetrics();
			int width = fm.stringWidth(str);
			
			g2.drawString(str, 
					x + ((w - width)>>1),
					y + ((h + fm.getAscent() - fm.getDescent())>>1)
				);
			g2.setFont(old);
		}

		boolean contains(Point p) {
			return bounds.contains(p);
		}

		void setBounds(final double x, final double y, final double w, final double h) {
			bounds.setFrame(x, y, w, h);
		}

		
		public void setOwner(JComponent newOwner) {
			owner = newOwner;
		}
		
		/**
		 * Detail is offered only for a selected cell, and only after selection has loaded it.
		 */
		synchronized String getDetail() {
			return isSelected() ? (
					info != null ? info.toString() : null
				) : null;
			
		}
		
		public StockCell getStockCell(){
			return this.stockCell;
		}

		public String toString() {
			return stockCell.getKwbh();
		}

		/**
		 * Repeated calls with the same value do nothing. Selecting a cell triggers a server
		 * refresh through `refreshInfo` before it is repainted.
		 */
		synchronized void setSelected(final boolean b) {
			if (selected == b)
				return;

			selected = b;
			if (b)
				refreshInfo();
			
			repaint(0);
		}

		/**
		 * Refreshes the wrapped `StockCell` from the server, then builds HTML with the cell
		 * number, the lock code when locked, the pallet number, and the pallet count when it
		 * differs from occupancy. The server's inventory table follows after a rule.
		 */
		void refreshInfo() {
			final StockCell cell = stockCell;
			final String kcxx = updateCell(getStockId(), cell);
			final StringBuffer html = new StringBuffer();
			html.append("库位号 ").append(cell.getKwbh());
			if (!StockCell.UNLOCKED.equals(cell.getSbh()))
				html.append(" 锁编号 ").append(cell.getSbh());

			final String tpbh = cell.getTpbh();
			if (tpbh != null && tpbh.length() > 0) {
				if (html.length() > 0)
					html.append('，');

				html.append("托盘号 ").append(tpbh);
			}
			if (cell.getZyl() != cell.getCntPallets()) {
				if (html.length() > 0)
					html.append('，');

				html.append("托盘数 ").append(cell.getCntPallets());
			}

			if (html.length() > 0)
				html.append("<HR/>");
			if (kcxx != null)
				html.append(kcxx);
			// The text always starts with the cell number, so `info` is never left null here.
			info = html.length() > 0 ? html.insert(0, "<HTML>") : null;
		}
		
		boolean isSelected() {
			return selected;
		}
	}

	Object getStockId() {
		return stockId;
	}

	// 加载库位信息
	public void run() {
		// Runs on the calling thread. A wait cursor is shown on the split pane during the server
		// fetch and the layout, and the old cursor is restored afterwards, even when no stock came
		// back.
		Cursor old = getCursor();
		sp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		Stock s = getStockCells(stockId);
		if (s != null) {
			boolean conjunctive = true;
			// The renderer is rebuilt only when none exists or the wanted kind differs from the
			// current one. `conjunctive` selects `Store` over `SeparateStore`.
			if (storeRenderer == null || conjunctive != (storeRenderer
					.getClass() == Store.class)) {
				storeRenderer = conjunctive ? new Store() : new SeparateStore();
				storeRenderer.setBorder(SIDE_BORDER);
				storeRenderer.setBackground(Color.gray.brighter());
				storeRenderer.setForeground(Color.darkGray);

				sp.setTopComponent(storeRenderer);
			}
			// The previous row's face view is cleared so no stale cells stay visible.
			lineRenderer.removeAllShapeMakers();
			lineRenderer.repaint();

			storeRenderer.loadLines(s);
		}

		sp.setCursor(old);
	}
	
	/** 获取库位信息集 */
	public Stock getStockCells(final Object stockID) {
		// Returns null for a missing id or a failed request; otherwise it returns the server's
		// `Stock`.
		if (stockID == null || stockID.equals(""))
			return null;
		
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_BASE, Constant.OPR_GET_STOCK_CONTENT,
				stockID
				);

		if (!SecureAccesser.isSuccess(ofs, this)) 
			return null;

		return (Stock) ofs.getReturnedValue();
	}

	/**
	 * Asks the server for one row's cells and replaces each `StockCell` in the returned list with
	 * a `Cell` wrapper. It returns null when the request fails.
	 */
	public List getLineCells(final Object stockID,
			final String lineNo) {
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_BASE, Constant.OPR_GET_CELLS,
				new Object[] { stockID, lineNo }
				);
			
		if (!SecureAccesser.isSuccess(ofs, this)) 
			return null;
		
		final List stockCells = (List) ofs.getReturnedValue();
		final int n = stockCells.size();
		for (int i = n - 1; i >= 0; i--)
			stockCells.set(i, new Cell((StockCell)stockCells.get(i)));
		
		return stockCells;
	}

	/**
	 * Nothing is shown when `getCellEditor` refuses, for lack of permission. The shared dialog
	 * gets new content, is packed, and is placed relative to the clicked point.
	 */
	private void showEditDialog(Component trigger, Point p, final StockCell target, final Cell c, final String filter) {
		JPanel ce = getCellEditor(getStockId(), target, filter);
		if (ce != null) {
			if (d == null)
				d = ZCFixPanel.createDialog(trigger, "属性", true);

			d.setContentPane(ce);
			d.pack();
			d.setLocation(ShapePane.getLocationRelativeTo(d, trigger, p));
			d.setVisible(true);
		}
	}
	
	/**
	 * Lock state "-2" on an empty cell can always be released. Otherwise only a manual lock can be
	 * released, and only when it has no recorded locker, was locked by the current user, or the
	 * user's role is empty or "1".
	 */
	boolean checkUnlockable(final StockCell sc) {
		if ("-2".equals(sc.getSbh()) && sc.getZyl() == 0)
			return true;
		
		final UserInfoData user = UserInfoData.single;
		final String 锁定人 = get锁定人和锁定备注(sc)[0];
		String 用户角色;
		// The role is read inside the condition, so it is only fetched when the earlier checks
		// have not already decided.
		if (!(sc.getSbh().equals(StockCell.MANDATORY)
				&& 
				(ClientUtil.isNull(锁定人)
						//锁定人为空 或者当前用户等于锁定人
						|| 锁定人.equals(user.getYhm())
						|| ClientUtil.isNull(
								用户角色 = user.getString("jbjs"))
						|| "1".equals(用户角色))
			))
			return false;

		return true;
	}
	
	/** 锁定信息以','分隔为锁定人和锁定备注 */
	String[] get锁定人和锁定备注(final StockCell sc) {
		// Example: "u1,note" splits into "u1" and "note". Text without a comma gives the whole
		// text and null, and a null value gives two nulls.
		final String 锁定信息 = sc.getKwxl();
		final int indexSep = 锁定信息 != null ? 锁定信息.indexOf(',') : -1;
		final String 锁定人 = indexSep >= 0 ?
				锁定信息.substring(0, indexSep) : 锁定信息;
		
		return new String[] { 锁定人,
				indexSep >= 0 ? 锁定信息.substring(indexSep + 1) : null };
	}
	
	public EditPaneRoot getCellEditor(final Object stockID,
			final StockCell cell,
			final String filter) {
		// Editing requires permission level 2 on this module; without it there is no editor.
		if (!PurviewManager.single.existsPurview(moduleID, 2))
			return null;
		
		// A single editor pane is reused; `init` reloads it for each edit.
		if (iuPane == null)
			iuPane = new IUPane();

		iuPane.init(stockID, cell, filter);

		return iuPane;
	}
	
	/**
	 * Fetches one cell's current inventory, copies its state into the given `StockCell` in place
	 * and returns an HTML table of it. It returns null when the request fails, leaving the cell
	 * unchanged.
	 */
	public String updateCell(final Object stockID,
			final StockCell cell) {
		// The list of columns shown in the table comes from the `UIManager` key
		// "CellInventoryFields".
		final String fieldList = (String) UIManager
				.get("CellInventoryFields");
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_BASE,
				Constant.OPR_GET_CELL_CONTENT, new Object[] { stockID, cell.getKwbh(),
						fieldList, ClientUtil.getMaterialTypeFilterOfMe() });

		if (!SecureAccesser.isSuccess(ofs, this)) 
			return null;

		// Copying into the existing object means every `Cell` wrapping it paints the refreshed
		// state without being replaced.
		final StockCell nw = (StockCell) ofs
				.getReturnedValue();

		// 同步
		cell.setWzlb(nw.getWzlb());
		cell.setTpbh(nw.getTpbh());
		cell.setZlzt(nw.getZlzt());
		cell.setKwlx(nw.getKwlx());
		cell.setZyl(nw.getZyl());
		cell.setSbh(nw.getSbh());
		cell.setKwxl(nw.getKwxl());
		cell.setCntPallets(nw.getCntPallets());

		return ClientUtil.getHTMLTableOfCellInvetory(nw, fieldList);
	}

	
	/**
	 * Maps a state code to a color: "" to black, "0" to red, "1" to yellow, "3" to orange, "4" to
	 * blue, and anything else, including null, to dark green.
	 */
	Color getFillColor(final Object zlzt) {
		if("".equals(zlzt))
			return Color.black;
		else if("0".equals(zlzt))
			return Color.red;
		else if("1".equals(zlzt))
			return Color.yellow;
		else if("3".equals(zlzt))
			return Color.ORANGE;
		else if("4".equals(zlzt))
			return Color.BLUE;
		return Color.green.darker();
	}

	/**
	 * Border colors use the same mapping as fills.
	 */
	Color getBorderColor(final Object zlzt) {
		return
		getFillColor(zlzt);
	}

	/**
	 * Editor for a lock flag, pallet kind, pallet count and remark. One instance serves single
	 * cells, groups of cells and whole rows; which cells a save reaches depends on the filter
	 * passed to `init`.
	 */
	class IUPane extends EditPaneRoot {
		private final JCheckBox chkLocked = new JCheckBox(
				"锁定库位(L)");
		/**
		 * Stored values "T" and "M" are shown as the labels "空盘" and "实盘".
		 */
		private final JComboBox cbWzlb = new ZCComboBox(
			new String[] {
			"T",
			"M",
			}, 
			new String[] {
			"空盘",
			"实盘",
			});
		/**
		 * The pallet count accepts whole numbers from 0 to 99.
		 */
		private final JTextField txtTpgs = new ZCIntTextField(0L,
				99L, 3);
		private final JTextField txtBz = new JTextField(
				30);
		final private JLabel lbl锁定人 = new JLabel();
		
		Object stockId;
		private String filter;

		/**
		 * Loads the form from `sc`. A locked cell that `checkUnlockable` rejects makes every field
		 * read-only. Without a cell number (group or row edit), the pallet fields stay disabled
		 * and empty.
		 */
		public void init(final Object stockId,
				final StockCell sc, final String filter) {
			super.init(sc);
			
			this.stockId = stockId;
			// A null lock state counts as unlocked.
			final boolean checked = sc.getSbh() != null && !sc.getSbh().equals(
					StockCell.UNLOCKED);
			chkLocked.setSelected(checked);

			boolean enabled = true;
			if (checked) {
				enabled = checkUnlockable(sc);
			}
			chkLocked.setEnabled(enabled);
			if (sc.getKwbh() != null) {
				txtTpgs.setText(Integer.toString(sc.getCntPallets()));
				txtTpgs.setEnabled(enabled);
				final String wzlb = sc.getWzlb();
				cbWzlb.setSelectedItem(wzlb);
				cbWzlb.setEnabled(enabled);
			} else {
				txtTpgs.setText(null);
				txtTpgs.setEnabled(false);
				cbWzlb.setEnabled(false);
			}
				
			//锁定人和锁定备注在sc.kwxl中间以','分隔
			String[] sdrHeBz = get锁定人和锁定备注(sc);
			// The remark field shows the text after the comma in `kwxl`; the locker's name is
			// shown only for a locked cell that has one.
			txtBz.setText(sdrHeBz[1]);
			txtBz.setEnabled(enabled);
			if (!(ClientUtil.isNull(sdrHeBz[0])) && chkLocked.isSelected())
				lbl锁定人.setText(new StringBuilder("锁定操作人：").append(sdrHeBz[0]).toString());
			else lbl锁定人.setText("");

			this.filter = filter;
		}

		/**
		 * Lays out the locker label, the lock checkbox with the pallet kind and count, and the
		 * remark field on three lines.
		 */
		public JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel zp = new ZCFixPanel();
			zp.addComToModel(lbl锁定人, 4, true);
			lbl锁定人.setForeground(Color.blue);
			zp.newLine();
			
			zp.addComToModel(chkLocked, 2);
			zp.addComToModel(Box.createHorizontalBox(), true);
			
			zp.addComToModel(cbWzlb);
			
			chkLocked.setMnemonic('L');
			JLabel lbl;
			lbl = new JLabel("个数(T)");
			lbl.setDisplayedMnemonic('T');
			lbl.setLabelFor(txtTpgs);
			zp.addComToModel(lbl);
			zp.addComToModel(txtTpgs);
			zp.newLine();

			lbl = new JLabel("备注(Z)");
			lbl.setDisplayedMnemonic('Z');
			lbl.setLabelFor(txtBz);
			zp.addComToModel(lbl);
			zp.addComToModel(txtBz, 5, true);
			
			return zp.getSubPane();
		}

		/**
		 * When the lock checkbox is disabled, no field is copied into the new record, which `save`
		 * then treats as having no change.
		 */
		protected Object getNewData() {
			final StockCell sc = new StockCell();
			if (chkLocked.isEnabled()) {
				sc.setSbh(chkLocked.isSelected() ? StockCell.MANDATORY
						: StockCell.UNLOCKED);
				// An empty count field is sent as -1, and the pallet kind is then not set.
				if (txtTpgs.getDocument().getLength() > 0) {
					sc.setCntPallets(ClientUtil
							.intValue(txtTpgs.getText()));
					sc.setWzlb((String) cbWzlb.getSelectedItem());
				} else
					sc.setCntPallets(-1);
				sc.setKwxl(txtBz.getText());
			}
			
			return sc;
		}

		/**
		 * Skips the server call when there is no lock state or nothing differs from the loaded
		 * record. Otherwise it saves through the filter and, on success, mirrors the new values
		 * into the loaded record.
		 */
		public boolean save(final AbstractButton cmdSave) {
			final StockCell old = (StockCell) param;
			final StockCell nw = (StockCell) getNewData();
			// The remark is stored as "user,remark", the format that `get锁定人和锁定备注` splits apart
			// again.
			final String kwxl = new StringBuilder
				(String.valueOf(UserInfoData.single.getYhm()))
				.append(",").append(nw.getKwxl()).toString();
			final String wzlb = nw.getWzlb();
			if (nw.getSbh() == null ||
				(
				objectEqual(old.getSbh(), nw.getSbh()) &&
					old.getCntPallets() == nw.getCntPallets() &&
					objectEqual(old
						.getKwxl(), kwxl) && objectEqual(old
					.getWzlb(), wzlb))
					)
				return true;
			
			// Group and row edits have no cell number, so only single-cell saves carry one.
			if(old.getKwbh() != null)
				nw.setKwbh(old.getKwbh());
			
			final ObjectFromServlet ofs = SecureAccesser.commitRequest(
					Catalog.YEWU_BASE,
					Constant.OPR_SAVE_CELL, new Object[] { stockId, filter, nw });
			if (SecureAccesser.isSuccess(ofs, this)) {
				old.setSbh(nw.getSbh());
				old.setCntPallets(nw.getCntPallets());
				old.setWzlb(nw.getWzlb());
				old.setKwxl(kwxl);
				// For empty pallets ("T"), the cell type is cleared and occupancy becomes 1 when
				// any pallets remain and 0 otherwise.
				if ("T".equals(nw.getWzlb())) {
					old.setKwlx("");
					old.setZyl((nw.getCntPallets() > 0 ? 1 : 0));
				}
			}
				
			return ofs.isSuccess();
		}
		
		/**
		 * Null-safe equality: two nulls are equal, and otherwise `a.equals(b)` decides.
		 */
		private boolean objectEqual(final Object a,
				final Object b) {
			if(((a == null && b == null) || (a != null && a.equals(b))))
				return true;
			
			return false;
		}
	}

	/**
	 * Bottom pane mouse handling. Its single shape maker is a face-view `Line`, and mouse events
	 * are forwarded to that line's selection logic.
	 */
	class FaceViewPane extends ShapePane {
		//仅处理左键且已有排时的事件
		private boolean isIgnoredEvent(final MouseEvent me) {
			// Right or middle buttons, or an empty pane, are ignored.
			return !SwingUtilities.isLeftMouseButton(me) || getShapeMakerCnt() == 0;
		}
		
		/**
		 * Dragging adds every unselected cell under the pointer to the selection, without clearing
		 * earlier picks.
		 */
		public void mouseDragged(final MouseEvent me) {
			if(isIgnoredEvent(me))
				return;
			
			final Line l = getShapeMaker();
			final Cell c = l.getCell(me.getPoint());
			if (c != null && !c.isSelected()) {
				c.setSelected(true);
				l.selectedCells.add(c);
					
			}
		}
		
		// Shorthand of accessing a linemaker
		public Line getShapeMaker() {
			return (Line) super.getShapeMaker(0);
		}
		
		/**
		 * Ctrl turns a click into an additive selection. The second click of a double click first
		 * selects, then opens the editor through `doubleClick`.
		 */
		public void mouseClicked(final MouseEvent me) {
			if(isIgnoredEvent(me))
				return;
			
			final Line l = getShapeMaker();
			final Point p = me.getPoint();
			l.click(p, me.isControlDown());
			if (me.getClickCount() == 2)
				l.doubleClick(p);
			
		}
	}

}
