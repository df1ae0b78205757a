/*
 * Describes each command-line option of the Linux installer by key, title, default, type, help
 * text and the include flags that make it required. validateInput checks a parameter map against
 * these descriptions, collects error text and writes defaults into the map;
 * setContextFromUserOptions then copies the completed map into a
 * LinuxBootstrapInstallationContext, so validation is expected to run first. getHelpMessage
 * renders every option as wrapped help text in declaration order. An include flag counts as set
 * when its key is present in the map; its value is not read.
 */
package com.lanveto.bootstrap.installation.linux.context.options;

import com.lanveto.bootstrap.installation.common.AppType;
import com.lanveto.bootstrap.installation.common.InstallLocation;
import com.lanveto.bootstrap.installation.common.context.model.AppInstallerModel;
import com.lanveto.bootstrap.installation.common.context.model.RealtimeInstallerModel;
import com.lanveto.bootstrap.installation.common.context.model.RecordingInstallerModel;
import com.lanveto.bootstrap.installation.common.tools.ServiceTools;
import com.lanveto.bootstrap.installation.linux.context.LinuxBootstrapInstallationContext;
import com.lanveto.chronicall.brand.BootstrapBrandingManager;
import com.lanveto.jinstallation.tools.linux.LinuxTools;

import java.io.File;
import java.util.Map;

public enum Option {
    /**
     * Titles and descriptions that use the product name are built once, when the enum is
     * initialised, from the brand current at that moment.
     */
    CHRONICALL_IP(BootstrapBrandingManager.strings().productName() + " IP Address", "-chron_ip", "", OptionType.REQUIRED, "The IP Address where " + BootstrapBrandingManager.strings().productName() + " Server is located."),
    /**
     * REQUIRED means an absent key is an error, so this default of 9080 only shows in the help
     * text and is never written into the map.
     */
    CHRONICALL_PORT(BootstrapBrandingManager.strings().productName() + " Port", "-chron_port", "9080", OptionType.REQUIRED,
            "The port that " + BootstrapBrandingManager.strings().productName() + " Server is running on"),
    /**
     * When -inst_dir is omitted, validateInput writes this default path into the map; a given
     * value loses one trailing slash.
     */
    INSTALL_DIR("App Install Location", "-inst_dir", InstallLocation.defaultLinuxPath(), OptionType.DIRECTORY_PATH,
            "The directory that " + BootstrapBrandingManager.strings().productName() + " apps should be installed in"),
    //Services to install:
    INCLUDE_DATAGRID_NODE("Install Datagrid Node", "-datagrid_node", "", OptionType.FLAG, "Include if you wish to install Datagrid Node"), //Any flag that should not have a default value should have an empty String as its defaultvalue (not null)
    /**
     * An include flag is an empty-default FLAG: validateInput leaves it out of the map when
     * absent, and setContextFromUserOptions marks the app included by key presence alone.
     */
    INCLUDE_RECORDING_LIBRARY("Install Recording Library Server", "-recording_library", "", OptionType.FLAG, "Include if you wish to install Recording Library Server"),
    INCLUDE_REALTIME_NODE("Install Realtime Node", "-realtime_node", "", OptionType.FLAG, "Include if you wish to install Realtime Node"),
    INCLUDE_MULTIMEDIA("Install Multimedia Server", "-multimedia_server", "", OptionType.FLAG, "Include if you wish to install Multimedia Server"),
    //-----------------
    //Recording Library Options:
    RECORDING_SYSTEM_ID("Recording System Id", "-rec_sys_id", "1", OptionType.INTEGER, "The unique id assigned to this Recording Library Server in "
            + BootstrapBrandingManager.strings().productName(), INCLUDE_RECORDING_LIBRARY),
    //----------------
    //Realtime Node Options
    REALTIME_NODE_IP("Realtime Node IP Address", "-realtime_ip", "", OptionType.IP_ADDRESS, "The network reachable IP Address of the Realtime Node (This Server)", INCLUDE_REALTIME_NODE),
    /**
     * No default and tied to INCLUDE_REALTIME_NODE: with -realtime_node present, omitting this is
     * an error; without it, the empty string is written into the map.
     */
    REALTIME_NODE_PORT("Realtime Node Port", "-realtime_port", "", OptionType.PORT, "The port you would like the Realtime Node to run on.", INCLUDE_REALTIME_NODE),
    REALTIME_CLUSTER_REG_PORT("Realtime Cluster Registration Port", "-realtime_reg_port", "", OptionType.PORT,
            "The port you would like to use in order to allow the Realtime Node to connect to the Realtime cluster.", INCLUDE_REALTIME_NODE),
    //---------------
    HELP("Help", "-help", "", OptionType.FLAG, "Displays the help menu");
    //---------------------------

    private String title;
    /**
     * The exact map key, leading dash included, such as "-chron_ip".
     */
    private String key;
    private String defaultValue;
    private OptionType optionType;
    private String description;
    private Option[] flagsWhichMakeRequired;//If any of these flags is set, this option becomes required

    /**
     * With no trailing arguments the varargs array is empty, so isRequiredForIncludedApps returns
     * false for that option.
     */
    Option(String title, String key, String defaultValue, OptionType optionType, String description, Option ... flagsWhichMakeRequired) {
        this.title = title;
        this.key = key;
        this.defaultValue = defaultValue;
        this.optionType = optionType;
        this.description = description;
        this.flagsWhichMakeRequired = flagsWhichMakeRequired;
    }

    /**
     * Values are copied as strings, so ports and the recording system id reach the models
     * unparsed.
     */
    public static void setContextFromUserOptions(LinuxBootstrapInstallationContext c, Map<String, String> userParams) {

        //-----------------------
        //General Options
        c.setChronicallIp(userParams.get(CHRONICALL_IP.getKey()));
        c.setChronicallPort(userParams.get(CHRONICALL_PORT.getKey()));

        String defaultInstallPath = userParams.get(INSTALL_DIR.getKey());
        // A blank value passes validateInput, so this fallback is what covers it; for example,
        // "-inst_dir /" is stripped to "" by validateInput and ends up as the default path here.
        if (defaultInstallPath == null || defaultInstallPath.trim().isEmpty()) {
            defaultInstallPath = INSTALL_DIR.getDefaultValue();
        }

        // The product path is derived from the install directory by ServiceTools rather than
        // stored as given.
        String chronicallPath = ServiceTools.getLinuxChronicallPath(defaultInstallPath);

        c.setChronicallPath(chronicallPath);
        //----------------------------

        AppInstallerModel datagridModel = c.getAppModel(AppType.DATAGRID_NODE);
        // Included is set from key presence, matching how FLAG options are left out of the map
        // when absent.
        datagridModel.setIncluded(userParams.containsKey(INCLUDE_DATAGRID_NODE.getKey()));

        // The casts rely on getAppModel returning the recording and realtime model subclasses for
        // these app types.
        RecordingInstallerModel recordingLibraryModel = (RecordingInstallerModel) c.getAppModel(AppType.RECORDING_LIBRARY_SERVER);
        recordingLibraryModel.setIncluded(userParams.containsKey(INCLUDE_RECORDING_LIBRARY.getKey()));
        recordingLibraryModel.setRecordingSystemId(userParams.get(RECORDING_SYSTEM_ID.getKey()));

        RealtimeInstallerModel realtimeModel = (RealtimeInstallerModel) c.getAppModel(AppType.REALTIME_NODE);
        realtimeModel.setIncluded(userParams.containsKey(INCLUDE_REALTIME_NODE.getKey()));
        realtimeModel.setNodeIpAddress(userParams.get(REALTIME_NODE_IP.getKey()));
        realtimeModel.setNodePort(userParams.get(REALTIME_NODE_PORT.getKey()));
        realtimeModel.setClusterRegistrationPort(userParams.get(REALTIME_CLUSTER_REG_PORT.getKey()));

        AppInstallerModel multimediaModel = c.getAppModel(AppType.MULTIMEDIA_SERVER);
        multimediaModel.setIncluded(userParams.containsKey(INCLUDE_MULTIMEDIA.getKey()));
    }

    //Generate help message based on Options enum
    public static String getHelpMessage() {
        // Options appear in declaration order, HELP last.
        StringBuilder sb = new StringBuilder();
        for (Option option : Option.values()) {
            buildHelpForOption(sb, option);
        }
        return sb.toString();
    }

    private static void buildHelpForOption(StringBuilder sb, Option option) {
        // The key is padded to 20 columns after one leading space, so "-chron_port" (11
        // characters) gets 9 spaces before the title; a non-empty default is appended for every
        // type except FLAG.
        String firstLine = String.format(" %-20s %s", option.getKey(), option.getTitle());
        if (!option.getDefaultValue().isEmpty() && option.getOptionType() != OptionType.FLAG) {
            firstLine += " - Default: " + option.getDefaultValue();
        } else if (option.getOptionType() == OptionType.PASSWORD_HIDDEN) {
            firstLine += " - Default: (Hidden)";
        }

        // 22 spaces (1 + 20 + 1), lining continuation lines up under the title column.
        String indent = String.format(" %-20s ", "");
        // lineWrap gets a width of 80 and that indent for both the first line and the description.
        sb.append(LinuxTools.lineWrap(80, false, firstLine, indent)).append("\n");
        if (option.getDescription() != null && !option.getDescription().isEmpty()) {
            sb.append(LinuxTools.lineWrap(80, false, indent + option.getDescription(), indent)).append("\n");
        }
        // A blank line separates one option's entry from the next.
        sb.append("\n");
    }

    /**
     * Checks to make sure that the input from the user is complete (all needed options are specified) and correct (valid ports, existing source files)
     * If the user left out an optional non-flag option - place its default value in the map
     *
     * @return - error message indicating specifics of what was wrong with their input - if the String is empty - the input was valid
     */
    public static String validateInput(Map<String, String> input) {
        // Messages are appended, mostly ending in "\r\n", so one call reports every problem; an
        // empty result means valid.
        StringBuilder error = new StringBuilder();

        // At least one of the four include flags must be present; -help alone never gets here
        // because createInstallationContext exits first.
        if (userDidNotSelectAnyAppsToInstall(input)) {
            error.append(String.format("You must select at least one app to install by using one of the following flags: %s, %s, %s, or %s\r\n",
                    INCLUDE_DATAGRID_NODE.getKey(),
                    INCLUDE_RECORDING_LIBRARY.getKey(),
                    INCLUDE_REALTIME_NODE.getKey(),
                    INCLUDE_MULTIMEDIA.getKey()));
        }

        for (Option option : Option.values()) {
            if (input.containsKey(option.getKey())) {
                String value = input.get(option.getKey());
                // A key mapped to null is reported and skips the type checks.
                if (value == null) {
                    error.append("ERROR: Option " + option.getKey() + " is null!\r\n");
                    continue;
                }

                switch (option.getOptionType()) {
                    // Accepted ports are 1025 to 65535: "1024" gives the reserved error, "70000"
                    // the maximum error and "abc" the conversion error.
                    case PORT:
                        try {
                            int intValue = Integer.parseInt(value);
                            if (intValue <= 1024) {
                                error.append("ERROR: Value " + value + " for Option " + option.getKey() + " is invalid. Ports 0-1024 are reserved.\r\n");
                            } else if (intValue > 65535) {
                                error.append("ERROR: Value " + value + " for Option " + option.getKey() + " is invalid. The maximum port is 65535.\r\n");
                            }
                        } catch (NumberFormatException nfe) {
                            error.append("ERROR: Value " + value + " for Option " + option.getKey() + " cannot be converted to an int.\r\n");
                        }
                        break;
                    // INTEGER, TEXT and DEST_FILE_PATH have no case, so their values pass without
                    // checks.
                    case USER: //No checks apply
                        break;
                    case PASSWORD_HIDDEN: //No checks apply
                        break;
                    case PASSWORD_VISIBLE://No checks apply
                        break;
                    case IP_ADDRESS: //No checks apply
                        break;
                    case FLAG: //No checks apply
                        break;
                    case DIRECTORY_PATH:
                        // Only one slash is removed: "/opt/x//" becomes "/opt/x/". Writing to the
                        // map is fine here because the loop walks Option.values(), not the map.
                        if (value.endsWith("/")) input.put(option.getKey(), value.substring(0, value.length() - 1));
                        break;
                    case SRC_FILE_PATH:
                        // The path must name an existing file; a missing path or a directory adds
                        // an error.
                        File f = new File(value);
                        if (!f.exists() || f.isDirectory()) {
                            error.append("Could not find the " + option.getKey() + " file at the path " + f.getAbsolutePath());
                        }
                        break;
                    case REQUIRED: //Presence is checked below
                        break;
                }
            } else {
                // Absent options are checked in this order: REQUIRED is an error, then an option
                // needed by a present include flag is an error, otherwise non-flags get their
                // default and flags stay absent, since presence means set.
                if (option.getOptionType() == OptionType.REQUIRED) {
                    error.append("ERROR: Option: " + option.getKey() + " is a required parameter.\r\n");
                } else if (isRequiredForIncludedApps(input, option.flagsWhichMakeRequired)) {
                    error.append("ERROR: Option: " + option.getKey() + " is a required parameter.\r\n");
                } else if (option.getOptionType() != OptionType.FLAG) { //Flags should be left out of the map if not specified
                    input.put(option.getKey(), option.getDefaultValue());
                }
            }
        }

        return error.toString();
    }

    private static boolean userDidNotSelectAnyAppsToInstall(Map<String, String> input) {
        // True only when none of the four include flag keys is in the map.
        return !input.containsKey(INCLUDE_DATAGRID_NODE.getKey()) && !input.containsKey(INCLUDE_RECORDING_LIBRARY.getKey())
                && !input.containsKey(INCLUDE_REALTIME_NODE.getKey()) && !input.containsKey(INCLUDE_MULTIMEDIA.getKey());
    }

    private static boolean isRequiredForIncludedApps(Map<String, String> inputMap, Option[] flagsWhichMakeRequired) {
        // Returns true as soon as any listed flag key is present; a null or empty array means the
        // option is never required this way.
        if (flagsWhichMakeRequired != null && flagsWhichMakeRequired.length > 0) {
            for (Option flag : flagsWhichMakeRequired) {
                if (inputMap.containsKey(flag.getKey())) return true;
            }
        }
        return false;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Returns the title, so an Option printed or concatenated shows its title rather than its
        // key.
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public OptionType getOptionType() {
        return optionType;
    }

    public static void main(String[] args) {
        // Prints the same help text that -help shows, without running the installer.
        System.out.println(Option.getHelpMessage());
    }
}
