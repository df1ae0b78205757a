/*
 * Runs a Swing installer wizard in three phases: pages before installing, a confirm-and-progress
 * pair of pages, and pages after installing, while a background thread runs the task list.
 * install() builds the pre and post page lists from an installer and its children, builds the
 * frame, and then either shows the first page or, with no user action, goes straight to running
 * tasks. Every button press goes through one listener, which calls a handler and then
 * updateButtonVisibility and showPage; all three read the shared currentPageIndex, panes and
 * installState. Tasks report progress through updateStatus, which adds each report to the running
 * baseline progressSoFar on the event thread. A failing task offers a rollback of that task and of
 * the tasks before it.
 */
package com.lanveto.jinstallation.graphicalinstall;

import com.lanveto.jinstallation.AbstractInstaller;
import com.lanveto.jinstallation.InstallationContext;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationFramework;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.JInstaller;
import com.lanveto.jinstallation.panes.ConfirmInstallation;
import com.lanveto.jinstallation.panes.InstallationProgress;
import com.lanveto.jinstallation.tools.filesystem.FileSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GraphicalInstall implements AbstractInstaller {

  /**
   * Phase of the wizard; it decides which page list panes refers to and what happens when
   * navigation runs off either end of that list.
   */
  private enum InstallState {
    PRE_INSTALL, INSTALL, POST_INSTALL
  };

  /**
   * Passed to every page and task call; it is only assigned by setInstallationContext.
   */
  private InstallationContext context;

  private boolean isUninstall;
  /**
   * When true, install() skips the pre pages, and the process exits with status 0 once the task
   * loop ends.
   */
  private boolean noUserAction;

  /**
   * Index into panes of the page on screen; -1 means before the first page of the current list,
   * the state that proceedToInstall sets and that handleNext enters after a phase change.
   */
  private int currentPageIndex = 0;
  /**
   * Sum of getMaxProgressValue for tasks already done (install) or not yet undone (uninstall);
   * updateStatus adds a task's own progress on top. Example: finished tasks worth 10 and 20 give
   * 30, and a report of 5 from the third task shows 35.
   */
  private int progressSoFar = 0;

  /**
   * Run in list order by the install thread; handleError walks the list backwards from the failing
   * index, while uninstall walks it forwards calling rollback.
   */
  private ArrayList<JInstallationTask> tasks;
  private FileSystem files;

  private JFrame frame;
  private JPanel viewPane;

  private JButton next;
  private JButton back;
  private JButton finish;
  private JButton cancel;
  private JButton install;
  private JButton uninstall;

  /**
   * The list currently navigated: prePanes, a two-page confirm/progress list, or postPanes,
   * according to installState.
   */
  private ArrayList<AbstractInstallationPane> panes;
  private ArrayList<AbstractInstallationPane> prePanes;
  private ArrayList<AbstractInstallationPane> postPanes;
  /**
   * Recreated each time the install phase is entered, either from the last pre page or by
   * proceedToInstall.
   */
  private InstallationProgress installationProgress;
  private InstallState installState = InstallState.PRE_INSTALL;

  /**
   * Loading dialog driven by the start, tick and end loading notification methods; timeDialogShown
   * holds when it was opened, and 0 means not yet.
   */
  private final JarProgressDialog jarProgressDialog = new JarProgressDialog();
  private AtomicLong timeDialogShown = new AtomicLong(0);

  public GraphicalInstall() {
    super();
    this.panes = new ArrayList<AbstractInstallationPane>();
    this.prePanes = new ArrayList<AbstractInstallationPane>();
    this.postPanes = new ArrayList<AbstractInstallationPane>();
  }

  /**
   * Single listener for all six buttons, matched by object identity. After any handler it
   * refreshes the buttons and the page, so the view follows the new index and phase. An unknown
   * source throws Error.
   */
  private ActionListener actionHandler = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == next) {
        handleNext();
      } else if (e.getSource() == back) {
        handleBack();
      } else if (e.getSource() == finish) {
        handleFinish();
      } else if (e.getSource() == install) {
        handleInstall();
      } else if (e.getSource() == uninstall) {
        handleUninstall();
      } else if (e.getSource() == cancel) {
        handleCancel();
      } else {
        throw new Error("Invalid Action Command: " + e.getActionCommand());
      }

      // The order matters: updateButtonVisibility may show the result dialog and exit when the
      // index has run past every list, before showPage is reached.
      updateButtonVisibility();
      showPage();
    }
  };

  /**
   * Builds the button row with every button hidden; updateButtonVisibility later decides which
   * ones appear. The buttons are right-aligned in the order they are added, so Cancel sits
   * leftmost.
   */
  private JPanel createBottomPane() {
    JPanel p = new JPanel();

    p.setBorder(new Border() {

      // Loaded once per border; paintBorder stretches it into a 2-pixel line across the top of the
      // panel, inside the 7-pixel top inset.
      Image bottomBorder = new ImageIcon(JInstallationFramework.class.getResource("images/bottomBorder.png")).getImage();

      @Override
      public Insets getBorderInsets(Component c) {
        return new Insets(7, 3, 7, 3);
      }

      @Override
      public boolean isBorderOpaque() {
        return false;
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.drawImage(bottomBorder, 0, 0, width, 2, null);
      }
    });

    next = new JButton("Next >");
    back = new JButton("< Back");
    finish = new JButton("Finish");
    install = new JButton("Install");
    cancel = new JButton("Cancel");
    uninstall = new JButton("Uninstall");

    next.addActionListener(actionHandler);
    back.addActionListener(actionHandler);
    finish.addActionListener(actionHandler);
    install.addActionListener(actionHandler);
    cancel.addActionListener(actionHandler);
    uninstall.addActionListener(actionHandler);

    next.setVisible(false);
    back.setVisible(false);
    finish.setVisible(false);
    install.setVisible(false);
    cancel.setVisible(false);
    uninstall.setVisible(false);

    p.setLayout(new FlowLayout(FlowLayout.RIGHT));

    p.add(cancel);
    p.add(back);
    p.add(next);
    p.add(finish);
    p.add(install);
    p.add(uninstall);

    return p;
  }

  /**
   * Banner used when the installer supplies none; its preferred size is the image size, so the
   * north slot of the BorderLayout gets exactly that height.
   */
  private JPanel createDefaultBannerPane() {
    ImageIcon imageIcon = new ImageIcon(JInstallationFramework.class.getResource("images/ximaInstallBanner.png"));

    JPanel banner = new JPanel(new BorderLayout());
    banner.setPreferredSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
    banner.add(new JLabel(imageIcon), BorderLayout.CENTER);
    banner.setBorder(BorderFactory.createEmptyBorder());

    return banner;
  }

  /**
   * Fills prePanes and postPanes in nesting order: the installer's own pre pages come first, then
   * each child's pre pages; each child's post pages come next, and the installer's own post pages
   * come last. Example: installer A with child B gives pre [A, B] and post [B, A]. Null arrays add
   * nothing.
   */
  private void createInstallationPanes(JInstaller installer) {
    AbstractInstallationPane[] prePaneArray = installer.getPreInstallationPanes();
    if (prePaneArray != null) {
      for (AbstractInstallationPane p : installer.getPreInstallationPanes()) {
        prePanes.add(p);
      }
    }

    JInstaller[] children = installer.getChildInstallations();
    if (children != null && children.length > 0) {
      for (JInstaller in : children) {
        // Only the children are registered here; this method does not pass the top-level installer
        // to setStateChangeListener.
        in.setStateChangeListener(this);

        prePaneArray = in.getPreInstallationPanes();
        if (prePaneArray != null) {
          for (AbstractInstallationPane p : prePaneArray) {
            prePanes.add(p);
          }
        }

        AbstractInstallationPane[] postPaneArray = in.getPostInstallationPanes();
        if (postPaneArray != null) {
          for (AbstractInstallationPane p : postPaneArray) {
            postPanes.add(p);
          }
        }
      }
    }

    AbstractInstallationPane[] postPaneArray = installer.getPostInstallationPanes();
    if (postPaneArray != null) {
      for (AbstractInstallationPane p : postPaneArray) {
        postPanes.add(p);
      }
    }

  }

  /**
   * Same ordering as createInstallationPanes but uses the uninstallation page getters, so the
   * outer installer's pre pages come first and its post pages last.
   */
  private void createUninstallationPanes(JInstaller installer) {
    AbstractInstallationPane[] prePaneArray = installer.getPreUninstallationPanes();

    if (prePaneArray != null) {
      for (AbstractInstallationPane p : prePaneArray) {
        prePanes.add(p);
      }
    }

    JInstaller[] children = installer.getChildInstallations();
    if (children != null && children.length > 0) {
      for (JInstaller in : children) {
        in.setStateChangeListener(this);

        prePaneArray = in.getPreUninstallationPanes();
        if (prePaneArray != null) {
          for (AbstractInstallationPane p : prePaneArray) {
            prePanes.add(p);
          }
        }

        AbstractInstallationPane[] postPaneArray = in.getPostUninstallationPanes();
        if (postPaneArray != null) {
          for (AbstractInstallationPane p : postPaneArray) {
            postPanes.add(p);
          }
        }
      }
    }

    AbstractInstallationPane[] postPaneArray = installer.getPostUninstallationPanes();
    if (postPaneArray != null) {
      for (AbstractInstallationPane p : postPaneArray) {
        postPanes.add(p);
      }
    }
  }

  @Override
  public void enableBack(boolean enable) {
    this.back.setEnabled(enable);
  }

  @Override
  public void enableNext(boolean enable) {
    this.next.setEnabled(enable);
  }

  /**
   * Saves the current page without validating it, then steps back past pages that ask to be
   * skipped. The loop tests index > 0 before shouldSkip, so page 0 is never skipped; only stepping
   * back from index 0 gives -1, which the switch handles.
   */
  private void handleBack() {
    panes.get(currentPageIndex).saveValues(context);
    while (--currentPageIndex > 0 && panes.get(currentPageIndex).shouldSkip(context)) {
      System.out.println("Skipping page: " + currentPageIndex + " " + panes.get(currentPageIndex).getClass().getCanonicalName());
    }

    if (currentPageIndex < 0) {
      // At -1: in the install phase, Back leaves the confirm page for the last pre page; in the
      // pre phase, the first page stays; in the post phase, index 0 is selected again.
      switch (installState) {
        case POST_INSTALL:
          currentPageIndex = 0;
          break;

        case PRE_INSTALL:
          currentPageIndex = 0;
          return;

        case INSTALL:
          panes = prePanes;
          installState = InstallState.PRE_INSTALL;
          currentPageIndex = panes.size() - 1;
          break;

        default:
          break;
      }
    }
  }

  /**
   * Exits with status 2 on Yes; on No, or when the dialog is closed, the result is not YES_OPTION
   * and the current page stays.
   */
  private void handleCancel() {
    int res = JOptionPane.showConfirmDialog(frame, "Do you really want to cancel the installation?", "Cancel Installation?", JOptionPane.YES_NO_OPTION);

    if (res == JOptionPane.YES_OPTION) {
      System.out.println("Exiting because we canceled");
      System.exit(2);
    }
  }

  private void handleFinish() {
    System.out.println("Exiting because we finished");
    System.exit(0);
  }

  /**
   * First advances the index with handleNext (from the confirm page this reaches the progress
   * page), then runs the tasks on a new thread so the event thread keeps painting. The listener
   * redraws right after this method returns, while the thread is still running.
   */
  private void handleInstall() {
    handleNext();

    Runnable r = new Runnable() {

      @Override
      public void run() {
        try {
          System.out.println("Task Count: " + tasks.size());

          // The first pass totals the progress of the tasks that will run, so the bar's maximum
          // matches what the second pass adds. Example: tasks worth 10 and 20 plus a skipped task
          // worth 5 give a maximum of 30.
          int max = 0;
          for (JInstallationTask t : tasks) {
            System.out.println("Checking Task: " + t.getClass().getCanonicalName());
            if (!t.shouldSkip(context)) {
              max += t.getMaxProgressValue(context);
            }
          }

          System.out.println("Max: " + max);
          installationProgress.setMaxValue(max);
          progressSoFar = 0;

          int index = 0;
          // index is declared outside the loop so the catch knows which task failed; handleError
          // then rolls back that task and every earlier one.
          try {
            for (index = 0; index < tasks.size(); index++) {
              JInstallationTask t = tasks.get(index);

              System.out.println("Handle Task: " + t.getClass().getCanonicalName());
              if (!t.shouldSkip(context)) {
                t.execute(context, files, GraphicalInstall.this);
                // Each finished task raises the baseline by its full maximum, whatever it reported
                // along the way, and updateStatus(0, null) redraws the bar at that baseline.
                progressSoFar += t.getMaxProgressValue(context);
                updateStatus(0, null);
              } else {
                System.out.println("Skipped task: " + t.getClass().getCanonicalName());
              }
            }
          } catch (Throwable e) {
            handleError(e, index);

          }

          // With no user action the process ends here with status 0, even after a rollback was
          // chosen.
          if (noUserAction) {
            handleFinish();
          }

          // Back on the event thread, advancing from the progress page runs off the install list,
          // so handleNext switches to postPanes. If that list is empty, updateButtonVisibility
          // shows the result dialog and exits.
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              handleNext();
              showPage();
              updateButtonVisibility();
            }
          });
        } catch (Throwable t) {
          // Covers failures in the counting pass or in the final steps; the rollback here starts
          // from task 0.
          handleError(t, 0);
        }
      }
    };

    Thread t = new Thread(r);
    t.setName("Installation Thread");
    t.start();
  }

  /**
   * The option dialog returns the index of the chosen option, so Rollback is 0, the same as
   * YES_OPTION; Exit or closing the dialog (CLOSED_OPTION) exits with status -1. On rollback the
   * context is marked failed and tasks are rolled back from current down to 0, including the one
   * that failed. With current -1, nothing is rolled back.
   */
  private void handleError(Throwable e, int current) {
    e.printStackTrace();

    String[] options = new String[] { "Rollback", "Exit" };
    String message = "There was an error while installing.\r\n" + e.getMessage() + "\r\n\r\nWould you like to roll back?";
    String title = "Error Installing";

    int res = JOptionPane.showOptionDialog(frame, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options,
        options[0]);

    e.printStackTrace(System.out);
    if (res != JOptionPane.YES_OPTION) {
      System.out.println("Exiting because we chose not to roll back");
      System.exit(-1);
    }

    context.setInstallationFailed(true);

    // Each rolled-back task lowers the baseline by its maximum so the bar runs back down; a
    // rollback failure is shown, and the loop goes on with the earlier tasks.
    for (int j = current; j >= 0; j--) {
      JInstallationTask t = tasks.get(j);
      if (!t.shouldSkip(context)) {
        try {
          t.rollback(context, GraphicalInstall.this, true);
          progressSoFar -= t.getMaxProgressValue(context);
          updateStatus(0, null);
        } catch (InstallationTaskFailedException e1) {
          e1.printStackTrace();
          JOptionPane.showMessageDialog(frame, e1.getMessage(), "Error Rolling Back", JOptionPane.WARNING_MESSAGE);
        }
      }
    }
  }

  /**
   * Used on the no-user-action path: it jumps past the pre pages into the install phase with index
   * -1, so the next handleNext lands on the first shown page of the confirm/progress list. It
   * builds the same list as the PRE_INSTALL case of handleNext.
   */
  private void proceedToInstall() {
    currentPageIndex = -1;

    installationProgress = new InstallationProgress(this);
    ArrayList<AbstractInstallationPane> installPanes = new ArrayList<AbstractInstallationPane>(2);
    installPanes.add(new ConfirmInstallation(this, isUninstall));
    installPanes.add(installationProgress);

    panes = installPanes;
    installState = InstallState.INSTALL;
  }

  /**
   * Validates and saves the current page, then steps forward over pages that ask to be skipped. At
   * index -1 there is no current page, so validation is skipped. Running past the end of a
   * non-empty list switches to the next phase and recurses to enter that phase's first shown page.
   */
  private void handleNext() {
    try {
      if (currentPageIndex > -1) {
        if (!panes.get(currentPageIndex).validate(context)) {
          return;
        }

        panes.get(currentPageIndex).saveValues(context);
      }

      while (++currentPageIndex < panes.size() && panes.get(currentPageIndex).shouldSkip(context)) {
        System.out.println("Skipping page: " + currentPageIndex + " " + panes.get(currentPageIndex).getClass().getCanonicalName());
      }

      // The size check leaves an empty list at index 0 without a phase change.
      if (currentPageIndex == panes.size() && panes.size() != 0) {
        currentPageIndex = -1;
        System.out.println("installState: " + installState);
        switch (installState) {
          // After the last post page the index stays -1, which updateButtonVisibility treats as
          // the end: it shows the result dialog and exits.
          case POST_INSTALL:
            return;

          case PRE_INSTALL:
            installationProgress = new InstallationProgress(this);
            ArrayList<AbstractInstallationPane> installPanes = new ArrayList<AbstractInstallationPane>(2);
            installPanes.add(new ConfirmInstallation(this, isUninstall));
            installPanes.add(installationProgress);

            panes = installPanes;
            installState = InstallState.INSTALL;
            break;

          case INSTALL:
            panes = postPanes;
            installState = InstallState.POST_INSTALL;
            break;
        }

        handleNext();
      }
    } catch (Throwable t) {
      // No task has run before the post-install pages; after them every task has.
      handleError(t, installState == InstallState.POST_INSTALL ? tasks.size() - 1 : -1);
    }
  }

  /**
   * Mirrors handleInstall, but calls rollback on each task in list order and counts the bar down
   * from the full total. Example: tasks worth 10 and 20 start at 30, drop to 20 after the first
   * task and to 0 after the second.
   */
  private void handleUninstall() {
    handleNext();

    Runnable r = new Runnable() {

      @Override
      public void run() {
        System.out.println("Task Count: " + tasks.size());

        int max = 0;
        for (JInstallationTask t : tasks) {
          System.out.println("Checking Uninstall Task: " + t.getClass().getCanonicalName());
          if (!t.shouldSkip(context)) {
            max += t.getMaxProgressValue(context);
          }
        }

        System.out.println("Max: " + max);
        installationProgress.setMaxValue(max);
        installationProgress.setProgress(max);
        progressSoFar = max;

        // The try is inside the loop, so after a failure the user can go on with the next task
        // (Yes) or exit with status -1 (No). Closing the dialog returns CLOSED_OPTION, not
        // NO_OPTION, so it also continues.
        int index = 0;
        for (index = 0; index < tasks.size(); index++) {
          try {
            JInstallationTask t = tasks.get(index);

            if (!t.shouldSkip(context)) {
              System.out.println("Handle Uninstall Task: " + t.getClass().getCanonicalName());
              t.rollback(context, GraphicalInstall.this, true);
              progressSoFar = progressSoFar - t.getMaxProgressValue(context);
              updateStatus(0, null);
            } else {
              System.out.println("Skipping Uninstall Task: " + t.getClass().getCanonicalName());
            }
          } catch (Throwable e) {
            e.printStackTrace();
            // Recorded so the final dialog reports the failure.
            context.setInstallationFailed(true);
            int res = JOptionPane.showConfirmDialog(frame, e.getMessage() + "\r\n\r\nWould you like to continue uninstalling?",
                "Continue Uninstalling?", JOptionPane.YES_NO_OPTION);

            if (res == JOptionPane.NO_OPTION) {
              System.out.println("Exiting because we chose not to continue installing");
              System.exit(-1);
            }
          }
        }

        // As after installing: with no user action the process exits with status 0 here.
        if (noUserAction) {
          handleFinish();
        }

        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            handleNext();
            showPage();
            updateButtonVisibility();
          }
        });
      }
    };

    Thread t = new Thread(r);
    t.setName("Uninstallation Thread");
    t.start();
  }

  /**
   * Builds the frame: banner on top, page area in the centre, button row below. Closing the window
   * goes through handleCancel instead of disposing the frame. A null installer gives a fixed title
   * and the default banner, which is the case launchInstallationPane uses.
   */
  private void initializeComponents(JInstaller installer) {
    String title = installer != null ? installer.getTitle(isUninstall) : "Test Installer Pane";
    frame = new JFrame(title);
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        handleCancel();
      }
    });
    frame.setSize(503, 430);
    frame.setResizable(false);

    // Centres the fixed 503x430 frame; on a 1920x1080 screen, x = 960 - 251 = 709 and y = 540 -
    // 215 = 325.
    int x = (Toolkit.getDefaultToolkit().getScreenSize().width / 2) - (frame.getWidth() / 2);
    int y = (Toolkit.getDefaultToolkit().getScreenSize().height / 2) - (frame.getHeight() / 2);

    frame.setLocation(x, y);

    // Several icon sizes let the platform pick the closest match for each place it shows the
    // window icon.
    LinkedList<Image> iconList = new LinkedList<Image>();
    iconList.add(new ImageIcon(JInstallationFramework.class.getResource("images/setup16.png")).getImage());
    iconList.add(new ImageIcon(JInstallationFramework.class.getResource("images/setup24.png")).getImage());
    iconList.add(new ImageIcon(JInstallationFramework.class.getResource("images/setup32.png")).getImage());
    iconList.add(new ImageIcon(JInstallationFramework.class.getResource("images/setup48.png")).getImage());

    frame.setIconImages(iconList);

    // showPage places each page in the centre of this panel, removing the previous page first.
    viewPane = new JPanel(true);

    viewPane.setLayout(new BorderLayout());
    viewPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel pane = new JPanel();
    pane.setBorder(BorderFactory.createEmptyBorder());
    pane.setLayout(new BorderLayout());

    // Fall back to the default banner when the installer provides none
    JComponent banner = installer != null ? installer.getInstallationBanner(isUninstall) : null;
    banner = banner == null ? createDefaultBannerPane() : banner;

    // Replaces any border the banner had with a 2-pixel line drawn along its bottom edge, inside a
    // 2-pixel bottom inset.
    banner.setBorder(new Border() {

      Image topBorder = new ImageIcon(JInstallationFramework.class.getResource("images/topBorder.png")).getImage();

      @Override
      public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, 2, 0);
      }

      @Override
      public boolean isBorderOpaque() {
        return false;
      }

      @Override
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.drawImage(topBorder, 0, height - 2, width, 2, null);
      }
    });

    pane.add(banner, BorderLayout.NORTH);
    pane.add(createBottomPane(), BorderLayout.SOUTH);
    pane.add(viewPane, BorderLayout.CENTER);

    frame.setContentPane(pane);
  }

  /**
   * Stores the settings, builds the page lists for the chosen mode and starts navigation in
   * prePanes. It returns true as soon as setup is done; the wizard then continues on the event
   * thread and on the task thread.
   */
  @Override
  public boolean install(ArrayList<JInstallationTask> tasks, JInstaller installer, FileSystem files, boolean isUninstall, boolean isDebug,
      boolean noUserActions) {
    this.isUninstall = isUninstall;
    this.noUserAction = noUserActions;
    this.tasks = tasks;
    this.files = files;

    if (!isUninstall) {
      createInstallationPanes(installer);
    } else {
      createUninstallationPanes(installer);
    }

    panes = prePanes;

    initializeComponents(installer);

    // With no user action, no pre page is shown and the tasks start at once; otherwise the first
    // pre page is displayed and the buttons are set for it.
    if (noUserAction) {
      proceedToInstall();
      if (isUninstall) {
        handleUninstall();
      } else {
        handleInstall();
      }
    } else {
      showPage();
      updateButtonVisibility();
    }

    return true;
  }

  @Override
  public void showErrorMessage(String message, String title) {
    JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showInformationMessage(String message, String title) {
    JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Only an index inside the current list shows a page; loadValues fills the page from the context
   * before it is added. The frame is made visible here, so it stays hidden until a page is in
   * range.
   */
  private void showPage() {
    if (currentPageIndex < panes.size() && currentPageIndex > -1) {
      frame.setVisible(true);
      viewPane.removeAll();

      panes.get(currentPageIndex).loadValues(context);
      System.out.println("----Showing Page " + panes.get(currentPageIndex).getClass().getCanonicalName() + "---------");
      viewPane.add(panes.get(currentPageIndex), BorderLayout.CENTER);
      viewPane.revalidate();
      viewPane.repaint();
      System.out.println("Should be showing the page now");
    } else {
      System.out.println("page " + currentPageIndex + " is out of range");
    }
  }

  @Override
  public void showWarningMessage(String message, String title) {
    JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
  }

  /**
   * The first branch whose test matches sets the buttons. Index 0 in the pre phase disables Back.
   * The last post page shows Finish and disables Cancel. The install phase shows Install or
   * Uninstall, usable only on the confirm page at index 0. Any other in-range page asks the page
   * itself. An index out of range means the wizard is over.
   */
  private void updateButtonVisibility() {

    System.out.println("Updating button visibility...");
    System.out.println("currentPageIndex: " + currentPageIndex);
    System.out.println("InstallState: " + installState);
    System.out.println("Num Panes: " + panes.size());

    cancel.setVisible(true);
    back.setVisible(true);

    if (currentPageIndex == 0 && installState == InstallState.PRE_INSTALL) {
      back.setEnabled(false);
      next.setEnabled(true);
      next.setVisible(true);
      finish.setVisible(false);
      install.setVisible(false);
      uninstall.setVisible(false);
    } else if (currentPageIndex == panes.size() - 1 && installState == InstallState.POST_INSTALL) {
      back.setEnabled(false);
      next.setVisible(false);
      finish.setVisible(true);
      cancel.setEnabled(false);
      install.setVisible(false);
      uninstall.setVisible(false);
    } else if (installState == InstallState.INSTALL) {

      // On the progress page (index 1), Back and Install are disabled, so the running tasks cannot
      // be started again or left from this page.
      back.setEnabled(currentPageIndex == 0);
      next.setVisible(false);
      finish.setVisible(false);
      cancel.setEnabled(true);

      if (isUninstall) {
        uninstall.setVisible(true);
        uninstall.setEnabled(currentPageIndex == 0);
      } else {
        install.setVisible(true);
        install.setEnabled(currentPageIndex == 0);
      }
    } else if (currentPageIndex < panes.size() && currentPageIndex > -1) {
      back.setEnabled(panes.get(currentPageIndex).isBackEnabled(context));
      next.setEnabled(panes.get(currentPageIndex).isNextEnabled(context));
      next.setVisible(true);
      finish.setVisible(false);
      install.setVisible(false);
      uninstall.setVisible(false);
    } else {
      // Reached when no page is in range, for example index -1 after the last post page or index 0
      // in an empty post list. The dialog text follows context.isInstallationFailed(), and the
      // process exits with status 0 either way.
      if (isUninstall) {
        if (!context.isInstallationFailed()) {
          JOptionPane.showMessageDialog(frame, "Uninstallation complete", "Uninstallation Complete", JOptionPane.INFORMATION_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(frame, "Uninstallation failed", "Uninstallation Failed", JOptionPane.INFORMATION_MESSAGE);
        }
      } else {
        if (!context.isInstallationFailed()) {
          JOptionPane.showMessageDialog(frame, "Installation complete", "Installation Complete", JOptionPane.INFORMATION_MESSAGE);
        } else {
          JOptionPane.showMessageDialog(frame, "Installation failed", "Installation Failed", JOptionPane.INFORMATION_MESSAGE);
        }
      }

      System.out.println("Exiting because we have no final pane");
      System.exit(0);
    }

    System.out.println("Done updating buttons");
  }

  /**
   * Callable from the task thread, because the work is posted to the event thread. A progress
   * below 0 updates only the description, and a null description updates only the bar.
   * progressSoFar is read when the runnable runs, not when it was posted.
   */
  @Override
  public void updateStatus(final int progress, final String description) {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        if (progress > -1) {
          installationProgress.setProgress(progressSoFar + progress);
        }

        if (description != null) {
          installationProgress.setTaskDescription(description);
        }

        System.out.println("[Status Update] [" + progress + "] " + description);
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n \t progressSoFar (baseline): " + progressSoFar);
        sb.append("\r\n \t progress (above baseline): " + progress);
        sb.append("\r\n \t intallation progress (total): " + installationProgress.getProgress());
        System.out.println(sb);
      }
    });
  }

  @Override
  public void setInstallationContext(InstallationContext context) {
    this.context = context;
  }

  /**
   * Shows one page alone in a new frame. No tasks are set and updateButtonVisibility is never
   * called, so every button stays hidden.
   */
  public static void launchInstallationPane(AbstractInstallationPane pane, InstallationContext context) throws Exception {
    GraphicalInstall install = new GraphicalInstall();
    install.setInstallationContext(context);
    install.initializeComponents(null);
    install.panes.add(pane);

    install.currentPageIndex = 0;
    install.showPage();
  }

  /**
   * Records the start time before showing the dialog so that endLoadingNotification can measure
   * how long it has been up; a failure while showing is only printed.
   */
  @Override
  public void startLoadingNotification() {
    try {
      this.timeDialogShown.set(System.currentTimeMillis());
      this.jarProgressDialog.showDialog();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void tickLoadingNotification() {
    jarProgressDialog.onProgress();
  }

  /**
   * Blocks the calling thread. It relies on startLoadingNotification having run, because
   * waitForDialogToBeShown polls until the start time is set and the dialog is showing.
   */
  @Override
  public void endLoadingNotification() {
    this.waitForDialogToBeShown();
    // Dialog should show for at least 1.5 seconds.
    this.waitForMinTimeToShowDialog(1500);
    jarProgressDialog.hideDialog();
  }

  private void waitForDialogToBeShown() {
    while (timeDialogShown.get() == 0 || !jarProgressDialog.isShowing()) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Every 50 ms, fills the dialog's bar with the elapsed share of the minimum time. Example: 600
   * ms after showing, with a 1500 ms minimum, it sets 0.4; once 1500 ms have passed, it returns at
   * once.
   */
  private void waitForMinTimeToShowDialog(long minTimeToShow) {
    long timeShown = System.currentTimeMillis() - timeDialogShown.get();

    while (timeShown < minTimeToShow) {
      jarProgressDialog.setProgressPercentage((double) timeShown / minTimeToShow);

      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      timeShown = System.currentTimeMillis() - timeDialogShown.get();
    }
  }
}
