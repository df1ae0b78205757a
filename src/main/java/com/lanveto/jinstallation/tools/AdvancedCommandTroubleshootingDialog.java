/*
 * Shows a modal dialog where a command can be edited and run, its output is listed, and the user
 * picks abort, continue or retry. show blocks until one of the three buttons hides the dialog,
 * then returns that choice. Closing the window by its frame also hides it and returns the stored
 * result, which starts as RETRY. Commands run on a single daemon worker thread, and each output
 * line is handed back to the Swing event thread, so the dialog stays responsive while a command
 * runs.
 */
package com.lanveto.jinstallation.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;

public class AdvancedCommandTroubleshootingDialog {
    private JDialog dialog;
    private JTextArea commandTextArea;
    private JTextArea resultsTextArea;
    private ResponseHandler.UserResponse result = ResponseHandler.UserResponse.RETRY;
    /**
     * A single worker thread runs commands one at a time in submission order, away from the Swing
     * event thread. It is a daemon, so it does not keep the JVM alive after the dialog is gone.
     */
    private Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });



	public AdvancedCommandTroubleshootingDialog(String initialCommand) {

    	this.dialog = new JDialog();
    	this.dialog.setTitle("Advanced Command Line Troubleshooting");
    	// Modal, so setVisible(true) in show does not return until resolve hides the dialog.
    	this.dialog.setModal(true);

		JPanel contentPane = new JPanel(new BorderLayout());

		JPanel northPanel = createNorthPanel(initialCommand);
		JPanel centerPanel = createCenterPanel();
		JPanel southFlow = createSouthFlow();

		contentPane.add(northPanel, BorderLayout.NORTH);
		contentPane.add(centerPanel, BorderLayout.CENTER);
		contentPane.add(southFlow, BorderLayout.SOUTH);

		this.dialog.setContentPane(contentPane);
		this.dialog.pack();

	}

	private JPanel createSouthFlow() {
		JPanel buttonsFlow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsFlow.setBackground(Color.white);

		JButton abortButton = new JButton("Abort Install");
		abortButton.setBackground(Color.white);
		abortButton.addActionListener(this::abortInstall);

		JButton continueButton = new JButton("Continue Install");
		continueButton.setBackground(Color.white);
		continueButton.addActionListener(this::continueInstall);

		JButton retryButton = new JButton("Retry Task");
		retryButton.setBackground(Color.white);
		retryButton.addActionListener(this::retryTask);

		buttonsFlow.add(abortButton);
		buttonsFlow.add(continueButton);
		buttonsFlow.add(retryButton);

		return buttonsFlow;
	}

	private JPanel createCenterPanel() {
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(new TitledBorder("Results"));
		centerPanel.setBackground(Color.white);

		this.resultsTextArea = new JTextArea(20, 60);
		this.resultsTextArea.setLineWrap(true);
		this.resultsTextArea.setEditable(false);

		JScrollPane resultsScrollPane = new JScrollPane(this.resultsTextArea);
		resultsScrollPane.getVerticalScrollBar().setUnitIncrement(10);

		centerPanel.add(resultsScrollPane, BorderLayout.CENTER);

		return centerPanel;
	}

	private JPanel createNorthPanel(String initialCommand) {
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setBackground(Color.white);
		northPanel.setBorder(new TitledBorder("Command"));

		this.commandTextArea = new JTextArea(3, 60);
    	this.commandTextArea.setLineWrap(true);
    	this.commandTextArea.addKeyListener(this.enterCommandKeyListener);
    	this.commandTextArea.setText(initialCommand);
    	// Puts the caret after the prefilled text so typing appends to it; initialCommand must not
    	// be null here.
    	this.commandTextArea.setCaretPosition(initialCommand.length());

		JScrollPane jScrollPane = new JScrollPane(this.commandTextArea);
		jScrollPane.getVerticalScrollBar().setUnitIncrement(10);

		JButton executeButton = new JButton("Execute");
		executeButton.setBackground(Color.white);
		executeButton.addActionListener((actionEvent) -> executeCommand());



		northPanel.add(jScrollPane, BorderLayout.CENTER);

		northPanel.add(executeButton, BorderLayout.EAST);

		return northPanel;
	}

    private void abortInstall(ActionEvent actionEvent) {
    	resolve(ResponseHandler.UserResponse.ABORT);
	}

	private void continueInstall(ActionEvent actionEvent) {
    	resolve(ResponseHandler.UserResponse.CONTINUE_ANYWAY);
	}

	private void retryTask(ActionEvent actionEvent) {
    	resolve(ResponseHandler.UserResponse.RETRY);
	}

	/**
	 * Stores the choice before hiding, because hiding is what releases the blocked show call,
	 * which then reads this field.
	 */
	private void resolve(ResponseHandler.UserResponse result) {
    	this.result = result;
    	this.dialog.setVisible(false);
	}

	public ResponseHandler.UserResponse show() {
    	this.dialog.setVisible(true);
    	return this.result;
	}

    private void executeCommand() {
    	// Read on the event thread, where the text area may be touched; only the captured string
    	// is passed to the worker.
    	String command = this.commandTextArea.getText();
    	executor.execute(() -> executeCommand(command));
	}

	/**
	 * Each run starts an empty buffer, so the results area shows only the latest command. That
	 * command is echoed after ">", and each output line follows, tagged "(out)" or "(err)".
	 */
	private void executeCommand(String command) {
        StringBuilder sb = new StringBuilder();
        sb.append(">" + command + "\r\n");
        updateResults(sb.toString());

        try {
            // start process; standard error goes to a file, so a command that writes much of it
            // cannot stall on a full pipe while standard output is read
            File errors = File.createTempFile("command", ".err");
            errors.deleteOnExit();
            // The command is split on whitespace with no shell quoting, so echo "a b" passes the
            // two arguments "a and b" with their quote marks.
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectError(errors).start();
            // Closing stdin gives the process end of input at once, so a command that reads
            // standard input does not wait for typing that can never come.
            process.getOutputStream().close();

            // Standard output is read to its end before waitFor, and the error file is read only
            // after exit, so error lines always appear after all output lines.
            readInputAndUpdateResults(sb, "(out)", process.getInputStream());
            process.waitFor();
            readInputAndUpdateResults(sb, "(err)", new FileInputStream(errors));
            errors.delete();

            sb.append(">command complete\r\n");
            updateResults(sb.toString());
        } catch (Exception e) {
            // Any failure, including a command that cannot be started, is shown in the results
            // area and its stack trace printed.
            sb.append("(err) " + e.getMessage() + ". See log for details.\r\n");
            updateResults(sb.toString());
            e.printStackTrace();
        }
    }

	private void readInputAndUpdateResults(StringBuilder sb, String prefix, InputStream is) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line = null;

			while ((line = br.readLine()) != null) {
				sb.append(prefix + " " + line + "\r\n");
				updateResults(sb.toString());
			}
		}
	}

	private void updateResults(String s) {
		System.out.println(new Date() + " - Updating text area");
		// The whole accumulated text replaces the area on the event thread, since Swing components
		// are only changed there.
		SwingUtilities.invokeLater(() -> this.resultsTextArea.setText(s));
	}

	/**
	 * Enter runs the command and is consumed in all three key events, so the multi-line command
	 * area never gets a newline from it.
	 */
	private KeyListener enterCommandKeyListener = new KeyListener() {
        @Override
        public void keyTyped(KeyEvent keyEvent) {
            if ('\n' == keyEvent.getKeyChar()) {
                executeCommand();
                keyEvent.consume();
            }
        }

        @Override
        public void keyReleased(KeyEvent keyEvent) {
            if ('\n' == keyEvent.getKeyChar()) {
                keyEvent.consume();
            }
        }

        @Override
        public void keyPressed(KeyEvent keyEvent) {
            if ('\n' == keyEvent.getKeyChar()) {
                keyEvent.consume();
            }
        }
    };



    /**
     * Standalone launcher that shows the dialog with the system look and feel and prints the
     * chosen response.
     */
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    	AdvancedCommandTroubleshootingDialog dialog =
				new AdvancedCommandTroubleshootingDialog("ping 10.0.0.210");
    	ResponseHandler.UserResponse response = dialog.show();
    	System.out.println("Response: " + response);
	}
}
