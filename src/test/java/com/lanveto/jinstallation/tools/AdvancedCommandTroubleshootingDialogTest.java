/*
 * Drives the command troubleshooting dialog through its Swing controls and checks what it shows
 * and returns. Each test calls show() on a pool thread through CompletableFuture.supplyAsync,
 * because show() blocks until a button is pressed. It then clicks buttons by label and waits for
 * text areas through TestSupport. Results appear as the command prefixed with ">", stdout lines
 * tagged "(out) ", stderr lines tagged "(err) ", CRLF line ends and a closing ">command complete"
 * line.
 */
package com.lanveto.jinstallation.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveto.jinstallation.TestSupport;
import com.lanveto.jinstallation.tools.ResponseHandler.UserResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvancedCommandTroubleshootingDialogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        TestSupport.disposeWindows();
    }

    @Test
    public void executesTheTypedCommandAndEachButtonGivesItsAnswer() throws Exception {
        File script = temp.newFile("check.sh");
        Files.write(script.toPath(), "#!/bin/sh\necho hello\necho oops >&2\n".getBytes());
        script.setExecutable(true);

        String[] buttons = { "Continue Install", "Abort Install", "Retry Task" };
        UserResponse[] answers = { UserResponse.CONTINUE_ANYWAY, UserResponse.ABORT, UserResponse.RETRY };
        // Each round needs a new dialog because a button press ends show(); only the first round
        // runs the script before answering.
        for (int i = 0; i < buttons.length; i++) {
            AdvancedCommandTroubleshootingDialog dialog = new AdvancedCommandTroubleshootingDialog(script.getPath());
            CompletableFuture<UserResponse> answer = CompletableFuture.supplyAsync(dialog::show);
            if (i == 0) {
                TestSupport.click("Execute");
                JTextArea results = TestSupport.await("results", () -> TestSupport.find(JTextArea.class, a -> a.getText().contains(">command complete")));
                assertEquals(">" + script + "\r\n(out) hello\r\n(err) oops\r\n>command complete\r\n", results.getText());
            }
            TestSupport.click(buttons[i]);
            // get() blocks until show() returns the response tied to the pressed button, so "Retry
            // Task" gives RETRY.
            assertEquals(answers[i], answer.get());
        }
    }

    @Test
    public void commandWithMuchErrorOutputCompletes() throws Exception {
        File script = temp.newFile("noisy.sh");
        // About 100000 bytes go to stderr before "done" reaches stdout, so the command completes
        // only if the dialog keeps reading stderr while the command runs.
        Files.write(script.toPath(), "#!/bin/sh\nhead -c 100000 /dev/zero | tr '\\0' e >&2\necho done\n".getBytes());
        script.setExecutable(true);
        AdvancedCommandTroubleshootingDialog dialog = new AdvancedCommandTroubleshootingDialog(script.getPath());
        CompletableFuture.supplyAsync(dialog::show);

        TestSupport.click("Execute");
        JTextArea results = TestSupport.await("results", () -> TestSupport.find(JTextArea.class, a -> a.getText().contains(">command complete")));
        // "(out) done" comes first although the script wrote to stderr first, so the shown text
        // puts stdout lines ahead of stderr lines.
        assertTrue(results.getText().startsWith(">" + script + "\r\n(out) done\r\n(err) eeee"));
    }

    @Test
    public void runsTheCommandAsItWasWhenExecuteWasPressed() throws Exception {
        AdvancedCommandTroubleshootingDialog dialog = new AdvancedCommandTroubleshootingDialog("sleep 1");
        CompletableFuture.supplyAsync(dialog::show);
        // The command input is the only editable text area; the results area is found by its
        // content instead.
        JTextArea command = TestSupport.await("command", () -> TestSupport.find(JTextArea.class, JTextArea::isEditable));

        // The first command keeps the worker busy while the second waits its turn.
        TestSupport.click("Execute");
        TestSupport.await("first command", () -> TestSupport.find(JTextArea.class, a -> a.getText().startsWith(">sleep 1")));
        SwingUtilities.invokeAndWait(() -> command.setText("echo submitted"));
        TestSupport.click("Execute");
        SwingUtilities.invokeAndWait(() -> command.setText("echo edited"));

        JTextArea results = TestSupport.await("results", () -> TestSupport.find(JTextArea.class, a -> a.getText().startsWith(">echo")
                && a.getText().contains(">command complete")));
        // The output follows the text present at the second click, not the later "echo edited",
        // and holds nothing from "sleep 1", so each run starts a fresh results text.
        assertEquals(">echo submitted\r\n(out) submitted\r\n>command complete\r\n", results.getText());
    }
}
