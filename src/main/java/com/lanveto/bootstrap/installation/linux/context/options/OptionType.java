package com.lanveto.bootstrap.installation.linux.context.options;

/**
 * Decides how validateInput checks a value; REQUIRED makes absence an error.
 */
public enum OptionType {
    PORT,
    USER,
    PASSWORD_HIDDEN,
    PASSWORD_VISIBLE,
    IP_ADDRESS,
    REQUIRED, //Any string
    FLAG, //Boolean included or not included
    DIRECTORY_PATH,
    SRC_FILE_PATH,
    DEST_FILE_PATH,
    TEXT, //Generic
    INTEGER

}
