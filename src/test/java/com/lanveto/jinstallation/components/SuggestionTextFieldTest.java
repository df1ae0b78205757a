/*
 * Drives a SuggestionTextField inside a shown frame: setting text in its inner JTextField should
 * pop up a JList of matching entries, and key presses handed straight to the field's keyPressed
 * move the selection, take it, or move focus on. The frame also holds a second text field so focus
 * has somewhere to go.
 */
package com.lanveto.jinstallation.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanveto.jinstallation.TestSupport;

import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SuggestionTextFieldTest {

    private final SuggestionTextField field = new SuggestionTextField();
    /**
     * The inner text field is the first child of the suggestion field; the tests set its text and
     * focus directly.
     */
    private final JTextField text = (JTextField) field.getComponent(0);

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    @Before
    public void showField() throws Exception {
        // With "al" typed, Alpha, ALPS and Balance match, so matching ignores case and is not
        // limited to the start of an entry.
        field.loadData(Arrays.asList("Alpha", "beta", "ALPS", "gamma", "Balance"));
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.setLayout(new FlowLayout());
            frame.add(field);
            frame.add(new JTextField(5));
            frame.setSize(300, 250);
            frame.setVisible(true);
        });
    }

    @Test
    public void typingFiltersIgnoringCaseArrowsMoveAndEnterTakes() throws Exception {
        SwingUtilities.invokeAndWait(() -> text.setText("al"));
        @SuppressWarnings("unchecked")
        JList<String> list = TestSupport.await("suggestions", () -> TestSupport.find(JList.class, l -> true));
        // Matches keep the order in which they were loaded, and the first is selected at once.
        assertEquals(Arrays.asList("Alpha", "ALPS", "Balance"), Collections.list(((javax.swing.DefaultListModel<String>) list.getModel()).elements()));
        assertEquals(0, list.getSelectedIndex());

        // Up from the first entry wraps to the last, index 2, and down from there wraps back to 0.
        press(KeyEvent.VK_UP);
        assertEquals(2, list.getSelectedIndex());
        press(KeyEvent.VK_DOWN);
        assertEquals(0, list.getSelectedIndex());
        press(KeyEvent.VK_DOWN);
        // One more down selects ALPS at index 1, which Enter copies into the field before the list
        // closes.
        press(KeyEvent.VK_ENTER);

        assertEquals("ALPS", field.getText());
        assertFalse(list.isShowing());
    }

    @Test
    public void tabTakesTheSelectionAndMovesOn() throws Exception {
        SwingUtilities.invokeAndWait(text::requestFocusInWindow);
        TestSupport.await("focus", () -> text.isFocusOwner() ? true : null);

        SwingUtilities.invokeAndWait(() -> text.setText("GA"));
        // "GA" matches only gamma, which Tab takes before focus leaves the text field.
        press(KeyEvent.VK_TAB);

        TestSupport.await("gamma taken", () -> "gamma".equals(field.getText()) ? true : null);
        TestSupport.await("focus moved on", () -> text.isFocusOwner() ? null : true);
    }

    @Test
    public void tabWithNoListShowingDoesNotTakeALaterSelection() throws Exception {
        JTextField other = (JTextField) field.getParent().getComponent(1);
        SwingUtilities.invokeAndWait(text::requestFocusInWindow);
        TestSupport.await("focus", () -> text.isFocusOwner() ? true : null);
        // With no list showing, Tab should only move focus to the other field.
        press(KeyEvent.VK_TAB);
        TestSupport.await("focus moved on", () -> other.isFocusOwner() ? true : null);

        SwingUtilities.invokeAndWait(text::requestFocusInWindow);
        TestSupport.await("focus back", () -> text.isFocusOwner() ? true : null);
        SwingUtilities.invokeAndWait(() -> text.setText("a"));
        TestSupport.await("suggestions", () -> TestSupport.find(JList.class, l -> true));
        SwingUtilities.invokeAndWait(other::requestFocusInWindow);
        TestSupport.await("focus left", () -> other.isFocusOwner() ? true : null);

        // Focus leaving after the list appears keeps the typed text, so the earlier Tab must leave
        // nothing behind that takes a selection later.
        assertEquals("a", field.getText());
    }

    private void press(int key) throws Exception {
        // The event is given to keyPressed on the event thread, not posted to the queue, so it
        // reaches the field whichever component has focus.
        SwingUtilities.invokeAndWait(() -> field.keyPressed(new KeyEvent(text, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
    }
}
