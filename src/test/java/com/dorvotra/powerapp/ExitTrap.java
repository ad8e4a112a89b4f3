package com.dorvotra.powerapp;

import java.security.Permission;

/** Runs code that ends the process with System.exit and answers the status instead of ending the JVM. */
public final class ExitTrap {
    private ExitTrap() {
    }

    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
            }
    }

    /** The status the code exited with, or -1 when it did not exit. */
    @SuppressWarnings("removal")
    public static int statusOf(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            code.run();
            return -1;
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
