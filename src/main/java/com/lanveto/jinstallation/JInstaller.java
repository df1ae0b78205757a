/*
 * Base class for installers found in a setup jar: it supplies the context, panes, task arrays,
 * child installers and initialization hooks that the framework and front ends call. The framework
 * builds one through a public boolean constructor, sets its state change listener and uninstall
 * mode, then creates the context before calling initializeInstaller or initializeUninstaller.
 */
package com.lanveto.jinstallation;

import com.lanveto.jinstallation.graphicalinstall.AbstractInstallationPane;
import com.lanveto.jinstallation.graphicalinstall.StateChangeListener;

import java.util.Map;

import javax.swing.JComponent;

public abstract class JInstaller
{

    private StateChangeListener stateChangeListener;
    /**
     * Fixed at construction; the framework passes false for the installers it discovers, and tasks
     * report it through isChildInstaller.
     */
    private final boolean isChildInstaller;
    private boolean isUninstall;

    public JInstaller(boolean isChildInstaller)
    {
        this.isChildInstaller = isChildInstaller;
    }
    
    public boolean isChildInstaller()
    {
        return isChildInstaller;
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener)
    {
        this.stateChangeListener = stateChangeListener;
    }

    public StateChangeListener getStateChangeListener()
    {
        return stateChangeListener;
    }
    
    public boolean isUninstall()
    {
        return isUninstall;
    }
    
    public void setUninstall(boolean isUninstaller)
    {
        isUninstall = isUninstaller;
    }

    public abstract InstallationContext createInstallationContext(Map<String, String> installerProperties);

    public abstract JComponent getInstallationBanner(boolean isUninstall);

    public abstract AbstractInstallationPane[] getPreInstallationPanes();

    public abstract AbstractInstallationPane[] getPostInstallationPanes();

    /**
     * Read before child and final tasks when the install list is built, and added in reverse order
     * when the uninstall list is built.
     */
    public abstract JInstallationTask[] getInstallationTasks();
    
    public abstract AbstractInstallationPane[] getPreUninstallationPanes();

    public abstract AbstractInstallationPane[] getPostUninstallationPanes();

    public abstract JInstallationTask[] getExtraPreUninstallationTasks();

    public abstract String getTitle(boolean isUninstall);

    /**
     * Each child gets an initialization task placed before its own tasks in either list.
     */
    public abstract JInstaller[] getChildInstallations();
    
    public abstract JInstallationTask[] getFinalInstallationTasks();

    public abstract JInstallationTask[] getFinalUninstallationTasks();

    public abstract void initializeInstaller(final InstallationContext context) throws MissingPrerequisiteException;

    public abstract void initializeUninstaller(final InstallationContext context) throws MissingPrerequisiteException;
    
    /**
     * The framework stores this result and passes it to the front end's install call.
     */
    public boolean canRunWithoutUserActions(final InstallationContext context)
    {
        return false;
    }

    
    /**
     * Among discovered installers the framework keeps the strictly highest value, so this default
     * 0.0 loses to any positive value and ties keep the first found.
     */
    public double getPriority()
    {
        return 0.0d;
    }

    @Override
    public String toString()
    {
        return "JInstaller: " + getClass().getCanonicalName();
    }
}
