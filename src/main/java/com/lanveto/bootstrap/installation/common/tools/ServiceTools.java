/*
 * Finds out whether an app's service is installed, where it lives, starts and stops it, and reads
 * its settings, on both Windows and Linux. Windows checks shell out to sc.exe and query the
 * registry, while Linux checks read a path.txt under ETC_CHRONICALL_PATH whose first line must
 * name an existing path. Start and stop build a ServiceController from the install directory and
 * service name, then sleep so the caller waits out the state change. Procrun JVM settings come
 * from the registry's Parameters\Java key, and the Linux install path falls back from path.txt to
 * settings.xml to a caller default.
 */
package com.lanveto.bootstrap.installation.common.tools;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.jinstallation.InstallationTaskFailedException;
import com.lanveto.jinstallation.JInstallationTask;
import com.lanveto.jinstallation.tools.RegistryAccess;
import com.lanveto.jinstallation.tools.Sheller;
import com.lanveto.jinstallation.tools.service.Instruction;
import com.lanveto.jinstallation.tools.service.ServiceController;
import com.lanveto.jinstallation.tools.service.ServiceControllerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceTools {
    public static final String SETTINGS_FILE_NAME = "settings.xml";
    public static final String PATH_FILE_NAME = "path.txt";
    public static final Path ETC_CHRONICALL_PATH = Paths.get("/etc/chronicall");
    public static final Path ETC_INITD_PATH = Paths.get("/etc/init.d");
    public static final Path SERVICE_DIRECTORY = Paths.get("/usr/lib/systemd/system");

    /**
     * Uses /etc/rc.d only when it exists and is a directory; otherwise /etc is returned without
     * checking it.
     */
    public static Path getRcDir() {
        Path rcDir = Paths.get("/etc/rc.d");
        if (!Files.exists(rcDir) || !Files.isDirectory(rcDir)) {
            rcDir = Paths.get("/etc");
        }
        return rcDir;
    }

    public static boolean isWindowsServiceInstalled(AppType appType) {
        // sc.exe query reports error 1060 when the named service does not exist; that code is
        // passed to Sheller.execute and the method returns the negation of its result.
        return !Sheller.execute(new String[] { System.getenv("SystemRoot") + "\\system32\\sc.exe", "query", appType.getServiceName() }, 1060, "1060");
    }

    public static String getWindowsInstallationDirectory(AppType appType) {
        // Check if Chronicall is already installed
        Map<String, String> reg = RegistryAccess.queryChronicallRegistry();
        String path = reg.get(appType.getWindowsRegistryPathKey());
        // An empty registry value counts as absent, so callers see null for both missing and empty
        // entries.
        if (path != null && !path.isEmpty()) return path;
        return null;
    }

    public static boolean isLinuxServiceInstalled(AppType appType) {
        // Looks up ETC_CHRONICALL_PATH/<linux registry path>/path.txt, one file per app type.
        File registryPathFile = ETC_CHRONICALL_PATH.resolve(appType.getLinuxRegistryPath()).resolve(PATH_FILE_NAME).toFile();
        if (!registryPathFile.exists()) return false;
        try (BufferedReader br = new BufferedReader(new FileReader(registryPathFile))) {
            String line = br.readLine();
            // Only the first line is read; for an empty file readLine gives null, new File(null)
            // throws NullPointerException, and the catch below turns that into false.
            return new File(line).exists();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }
    
    public static String getLinuxInstallationDirectory(AppType appType) {
        File registryPathFile = ETC_CHRONICALL_PATH.resolve(appType.getLinuxRegistryPath()).resolve(PATH_FILE_NAME).toFile();
        if (!registryPathFile.exists()) return null;
        try (BufferedReader br = new BufferedReader(new FileReader(registryPathFile))) {
            String line = br.readLine();
            // Returns the first line only if it names an existing path; an empty file or a stale
            // path yields null.
            if (new File(line).exists()) return line;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    public static void startService(AppType appType, AppInstallerModel appModel, long postSleepInMillis) {
        try {
            ServiceController serviceController = ServiceControllerFactory.getServiceController(appModel.getInstallationDirectory(), appType.getServiceName());
            serviceController.execute(Instruction.START);
            // Any failure, including an interrupted sleep, is printed and swallowed, so callers
            // get no signal that the start failed.
            Thread.sleep(postSleepInMillis);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void stopService(AppType appType, AppInstallerModel appModel, long postSleepInMillis) {
        stopService(appModel.getInstallationDirectory(), appType.getServiceName(), postSleepInMillis);
    }

    public static void stopService(String path, String serviceName, long postSleepInMillis) {
        try {
            ServiceController serviceController = ServiceControllerFactory.getServiceController(path, serviceName);
            serviceController.execute(Instruction.STOP);
            // Same as startService but with STOP; errors are printed and not rethrown.
            Thread.sleep(postSleepInMillis);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void deleteWindowsService(JInstallationTask callingTask, AppType appType) throws InstallationTaskFailedException {
    	deleteWindowsService(callingTask, appType.getServiceName());
    }

    public static void deleteWindowsService(JInstallationTask callingTask, String serviceName) throws InstallationTaskFailedException {
        // Builds the command sc.exe Delete <serviceName>; the boolean from
        // runServiceControllerCommand is dropped here.
        runServiceControllerCommand(callingTask, "Delete", serviceName);
    }

    public static boolean runServiceControllerCommand(JInstallationTask callingTask, String... args) throws InstallationTaskFailedException {
        List<String> commandList = new LinkedList<String>();

        // sc.exe is resolved from the SystemRoot environment variable, and the args follow in the
        // given order.
        commandList.add(System.getenv("SystemRoot") + "\\system32\\sc.exe");
        commandList.addAll(Arrays.asList(args));

        return Sheller.tryProcess(commandList.toArray(new String[commandList.size()]), callingTask);
    }
    
    public static int getProcrunJmxSetting(String serviceName) {
        Map<String, String> procrunJavaParameters = getProcrunJavaParametersFromRegistry(serviceName);
        // Returns -1 both when no procrun parameters exist and when JvmMx is missing or empty.
        if (!procrunJavaParameters.isEmpty()) return getJmxFromProcrunParameters(procrunJavaParameters);
        return -1;
    }
    
    public static Map<String, String> getProcrunJavaParametersFromRegistry(String serviceName) {
        //Check Non-Wow6432Node Registry keys
        Map<String, String> parameters = RegistryAccess.query(
        		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\ProcRun 2.0\\" + serviceName + "\\Parameters\\Java");
        // The native registry view is tried first; null or an empty map falls through to the
        // Wow6432Node view.
        if (parameters != null && !parameters.isEmpty()) return parameters;

        //Check Wow6432Node Registry keys
        parameters = RegistryAccess.query(
        		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\ProcRun 2.0\\" + serviceName + "\\Parameters\\Java");
        if (parameters != null && !parameters.isEmpty()) return parameters;

        // Callers can test isEmpty() instead of null.
        return Collections.emptyMap();
    }
    
    public static int getJmsFromProcrunParameters(Map<String, String> procrunJavaParameters) {
        String jvmMs = procrunJavaParameters.get("JvmMs");
        // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "512" and "0x200" both
        // give 512; a non-numeric value throws NumberFormatException to the caller.
        if (jvmMs != null && !jvmMs.isEmpty()) return Integer.decode(jvmMs);
        return -1;
    }

    public static int getJmxFromProcrunParameters(Map<String, String> procrunJavaParameters) {
        String jvmMx = procrunJavaParameters.get("JvmMx");
        // Same parsing as JvmMs, for the JvmMx value.
        if (jvmMx != null && !jvmMx.isEmpty()) return Integer.decode(jvmMx);
        return -1;
    }

    public static List<String> getJavaOptionsFromProcrunParameters(Map<String, String> procrunJavaParameters) {
        List<String> javaOptions = new LinkedList<String>();
        String options = procrunJavaParameters.get("Options");
        if (StringTools.isNotBlank(options)) {
            // The regex matches a literal backslash followed by 0, so "-Xrs\0-Dx=1" splits into
            // "-Xrs" and "-Dx=1"; a blank or missing Options value gives an empty list.
            for (String option : options.split("\\\\0")) {
                javaOptions.add(option);
            }
        }
        return javaOptions;
    }
    
    public static String getLinuxChronicallPath(String defaultChronicallPath) {
    	// try to load it from the path.txt file
    	String chronicallPath = loadLinuxChronicallPathFromPathFile();
    	// Order matters: path.txt wins over settings.xml, and the default is used only when both
    	// give null or "".
    	if (StringTools.isNotEmpty(chronicallPath)) return chronicallPath;
    	
    	//try to load it from the settings.xml file
    	chronicallPath = loadLinuxChronicallPathFromSettingsFile();
    	if (StringTools.isNotEmpty(chronicallPath)) return chronicallPath;
    	
    	// return the default path
    	return defaultChronicallPath;
    }
    
    private static String loadLinuxChronicallPathFromPathFile() {
    	// Unlike the per-app lookups, this reads path.txt directly under ETC_CHRONICALL_PATH.
    	File registryPathFile = ETC_CHRONICALL_PATH.resolve(PATH_FILE_NAME).toFile();
        if (!registryPathFile.exists()) return null;
        try (BufferedReader br = new BufferedReader(new FileReader(registryPathFile))) {
            String line = br.readLine();
            if (new File(line).exists()) return line;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }
    
    private static String loadLinuxChronicallPathFromSettingsFile() {
    	return getLinuxSettingFromFile("chronicall.path");
    }
    
    private static String getLinuxSettingFromFile(String targetKey) {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A missing or malformed settings.xml throws here, is caught at the outer handler, and
			// yields "".
			Document doc = dBuilder.parse(ETC_CHRONICALL_PATH.resolve(SETTINGS_FILE_NAME).toFile());

			NodeList settings = doc.getElementsByTagName("setting");
			for (int i = 0; i < settings.getLength(); i++) {
				try {
					Node item = settings.item(i);
					NamedNodeMap attributes = item.getAttributes();
					// A setting element without a key or value attribute makes getNamedItem return
					// null, so the NullPointerException is logged and the loop moves to the next
					// entry.
					String key = attributes.getNamedItem("key").getNodeValue();
					String value = attributes.getNamedItem("value").getNodeValue();
					// The first setting whose key matches wins; later duplicates are ignored.
					if (targetKey.equals(key)) return value;
				} catch (Exception e) {
					System.err.println("There is an error in the configuration file setting entry #" + i + ": " + settings.item(i));
					e.printStackTrace();
				}
			}
			// Returns "" rather than null when no key matches, which getLinuxChronicallPath treats
			// the same as null through isNotEmpty.
			return "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
