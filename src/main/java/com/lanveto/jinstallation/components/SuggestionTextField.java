/*
 * A text field with a drop-down of suggestions, filtered as the user types. Each document change
 * filters the loaded strings by case-insensitive substring into the list model and shows the
 * matches in a popup under or above the field. Arrow and page keys move the list selection, and
 * Enter, Tab or a click writes the selected value back into the field. The Tab flag is shared
 * between keyPressed and focusLost, so that a Tab taken away from the field can commit the
 * highlighted suggestion before focus moves on.
 */
package com.lanveto.jinstallation.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SuggestionTextField extends JComponent implements DocumentListener, KeyListener, FocusListener, ActionListener, HierarchyBoundsListener {

	private static final long serialVersionUID = -6807836568689101356L;
	private JTextField textField;
	private JList<String> list;
	private DefaultListModel<String> model;
	/**
	 * The collection passed to loadData is stored as a reference, not copied, so later changes to
	 * it show up in the next filtering.
	 */
	private Collection<String> data;
	/**
	 * Upper limit, in pixels, on the popup height; longer lists scroll inside the scroll pane.
	 */
	private final int POPUP_HEIGHT = 100;
	private JPopupMenu popup;
	/**
	 * Set by a Tab key press and read in focusLost, which commits the highlighted suggestion only
	 * when focus left by Tab.
	 */
	private boolean tabAway = false;
	
	public SuggestionTextField() {
		this(20);
	}
	
	public SuggestionTextField(int columns) {
		this(null, columns);
	}
	
	public SuggestionTextField(String string, int columns) {
		data = new ArrayList<String>();
		
		textField = new JTextField(string, columns);
		textField.getDocument().addDocumentListener(this);
		textField.addKeyListener(this);
		textField.addFocusListener(this);
		textField.addActionListener(this);
		textField.addHierarchyBoundsListener(this);
		// Clicking the field opens the list for its current text, but only when no popup is
		// already showing, so repeated clicks do not rebuild it.
		textField.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (textField.isEnabled() && (popup == null || !popup.isVisible())) {
					loadSuggestions(textField.getText());
					showWindow();
				}
			}

		});
		
		model = new DefaultListModel<String>();
		list = new JList<String>(model);
		list.addKeyListener(this);
		list.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click commits whatever row the click has just selected.
				selectValueFromList();
			}

		});
		
		setLayout(new BorderLayout());
		add(textField, BorderLayout.CENTER);
	}
	
	public void loadData(Collection<String> data) {
		this.data = data;
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		// Each insert or remove refilters and preselects the first match, so Enter right after
		// typing takes the top suggestion.
		loadSuggestions(textField.getText());
		showWindow();
		list.setSelectedIndex(0);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		loadSuggestions(textField.getText());
		showWindow();
		list.setSelectedIndex(0);
	}
	
	private void loadSuggestions(String text) {
		model.clear();
		// The text is quoted, so characters such as "." match literally; an empty text finds a
		// match in every item, so the whole data set is listed.
		Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
		for (String item : data) {
			if (p.matcher(item).find()) {
				model.addElement(item);
			}
		}
	}
	
	private void showWindow() {
		// With no data at all the popup is never created or shown.
		if (data.size() == 0) return;
		// Hidden first so that setting a new size and location takes effect when it is shown
		// again.
		if (popup != null) popup.setVisible(false);
		if (model.getSize() == 0) {
			if (popup != null) popup.setVisible(false);
			return;
		} else {
			if (popup == null) {
				popup = new JPopupMenu();
				popup.setLayout(new BorderLayout());
				popup.setBorder(BorderFactory.createEmptyBorder());
				// Built once and reused; the same list is shown in every later popup.
				popup.add(new JScrollPane(list), BorderLayout.CENTER);
			}
			// Row 0 exists here because the empty model returned above.
			int itemHeight = list.getCellBounds(0, 0).height;
			// Example: rows 16 px high with 3 matches give 16*3+2 = 50 px; 10 matches give 162,
			// capped to 100, and the rest scroll.
			Dimension size = new Dimension(textField.getSize().width, Math.min(POPUP_HEIGHT, (itemHeight*model.getSize() + 2)));
			popup.setPreferredSize(size);
			popup.setSize(size);
			popup.setLocation(getPopupLocation(size.width, size.height).getLocation());
			popup.revalidate();
			popup.repaint();
			// Focus is kept in the text field so typing continues while the popup is open.
			textField.requestFocus();
			popup.setVisible(true);
		}
	}
	
	public void hidePopupWindow() {
		if (popup != null) popup.setVisible(false);
	}
	
	protected Point getPopupLocation(int popupWidth, int popupHeight) {
		if (!textField.isVisible()) return null;

		// Place the popup below the textField, or above it if it would not fit on the screen:
		Rectangle screenBounds = null;
		Point p = new Point();
		GraphicsConfiguration gc = getGraphicsConfiguration();
		SwingUtilities.convertPointFromScreen(p, textField);
		if (gc != null) {
			Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			screenBounds = gc.getBounds();
			screenBounds.width -= (screenInsets.left + screenInsets.right);
			screenBounds.height -= (screenInsets.top + screenInsets.bottom);
			screenBounds.x += (p.x + screenInsets.left);
			screenBounds.y += (p.y + screenInsets.top);
		} else {
			screenBounds = new Rectangle(p, Toolkit.getDefaultToolkit().getScreenSize());
		}

		// The rectangle starts just below the field (y = field height); it is moved to y = minus
		// the popup height to open above instead.
		int h = textField.getBounds().height;
		Rectangle rect = new Rectangle(0, h, popupWidth, popupHeight);

		if (h+popupHeight > screenBounds.y+screenBounds.height
				&& popupHeight < screenBounds.height) {
			rect.y = -rect.height;
		}
		// The relative rectangle is then shifted to the field's screen position to get the popup's
		// screen location.
		Point pt = textField.getLocationOnScreen();
		pt.x = Math.max(0, pt.x);

		// make sure the horizontal position is not off the screen to the right
		pt.x = Math.min(screenBounds.width - textField.getWidth(), pt.x);

		rect.translate(pt.x, pt.y);
		return rect.getLocation();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
		// Every key this handler acts on is consumed, so the field does not also process it.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_TAB:
			tabAway = true;
			// Focus traversal keys were switched off in focusGained so that Tab reaches this
			// method; they are switched back on before focus is moved by hand.
			textField.setFocusTraversalKeysEnabled(true);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			e.consume();
			break;
		case KeyEvent.VK_ENTER:
			selectValueFromList();
			e.consume();
			break;
		case KeyEvent.VK_ESCAPE:
			hidePopupWindow();
			e.consume();
			break;
		case KeyEvent.VK_PAGE_UP:
			advanceSelection(-10, false);
			e.consume();
			break;
		case KeyEvent.VK_PAGE_DOWN:
			advanceSelection(10, false);
			e.consume();
			break;
		case KeyEvent.VK_UP:
			advanceSelection(-1, true);
			e.consume();
			break;
		case KeyEvent.VK_DOWN:
			advanceSelection(1, true);
			e.consume();
			break;
		default:
			//ignore other keypresses
			break;
		}
		
	}
	
	private void advanceSelection(int lines, boolean wrap) {
		// With no popup open, these keys just open the list for the current text instead of moving
		// a selection.
		if (popup != null && popup.isVisible() && model.getSize() > 0) {
			int i = list.getSelectedIndex() + lines;
			if (wrap) {
				// Example with 5 rows: from index 4, +1 gives 5 % 5 = 0; from index 0, -1 gives
				// -1, which goes to the last row, 4.
				list.setSelectedIndex(i < 0 ? model.getSize() - 1 : i % model.getSize());
			} else {
				// Page keys clamp rather than wrap: with 25 rows, index 20 + 10 = 30 stops at 24,
				// and index 3 - 10 stops at 0.
				if (i < 0) {
					list.setSelectedIndex(0);
				} else if (i >= model.getSize()) {
					list.setSelectedIndex(model.getSize() - 1);
				} else {
					list.setSelectedIndex(i);
				}
			}
			list.ensureIndexIsVisible(list.getSelectedIndex());
		} else {
			loadSuggestions(textField.getText());
			showWindow();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	public String getText() {
		return textField.getText();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textField.setEnabled(enabled);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Lets keyPressed see Tab while the field has focus.
		textField.setFocusTraversalKeysEnabled(false);
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (e.getSource() == textField && popup != null && popup.isVisible()) {
			hidePopupWindow();
			if (tabAway) {
				selectValueFromList();
				tabAway = false;
			}
			// Committing a value calls setText, whose document events run showWindow, and that
			// asks for focus on the text field, so focus is requested back for the component that
			// was receiving it.
			if (e.getOppositeComponent() != null) e.getOppositeComponent().requestFocus();
		} else {
			hidePopupWindow();
			// A Tab pressed while no list was showing must not take a later selection.
			tabAway = false;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == textField) {
			selectValueFromList();
		}
	}
	
	private void selectValueFromList() {
		String selected = list.getSelectedValue();
		if (selected != null) {
			// setText fires document events that reopen the popup for the new text, which is why
			// the popup is hidden afterwards and not before.
			textField.setText(selected);
		}
		hidePopupWindow();
	}
	
	public void setText(String text) {
		textField.setText(text);
	}
	
	/**
	 * Rebuilding an open popup recomputes its size and screen position after an ancestor moves or
	 * resizes.
	 */
	private void handleMove() {
		if (popup != null && popup.isVisible()) {
			showWindow();
		}
	}

	@Override
	public void ancestorMoved(HierarchyEvent e) {
		handleMove();
	}

	@Override
	public void ancestorResized(HierarchyEvent e) {
		handleMove();
	}

	
}
