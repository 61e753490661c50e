package com.ixnemex;

import java.io.File;

public final class Constants {

    /**
     * The directory the program runs in: jdk, logs, events and err.log are read there and
     * diagnostic-logs is written there.
     */
    public static final String CURRENT_DIR = System.getProperty("user.dir");

    public static final String PATH_SEPARATOR = File.separator;

    private Constants() {
    }
}
