/*
 * Entry point and factory for a MajorTom server. Constructing it creates and bootstraps a
 * ManagerTom, then initializes the inherited server on the given port with it and starts serving.
 * main takes the port as its first argument, exits with status 1 when none is given, and keeps the
 * JVM running by joining its own thread.
 */
package com.torlelin.major.tom;

import org.apache.log4j.Logger;

public class MajorTomMain extends MajorTomServer {

    private final ManagerTom managerTom;

    private static Logger log;

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.out.println("No listening port was given. Exiting");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);

        setup();
        runServer(port);
        // The serving thread is a daemon: the standalone server holds the JVM until it is ended.
        Thread.currentThread().join();
    }

    private static void setup() {
        log = Logger.getLogger(MajorTomMain.class);
    }

    private MajorTomMain(int port) {
        setup();

        managerTom = new ManagerTom();
        managerTom.bootstrap();

        // init server
        try {
            initServer(port, managerTom);
            startServer("MajorTomMain");
        } catch (Exception e) {
            log.error("Exception during setting up the server", e);
            e.printStackTrace();
            // Rethrowing makes runServer fail instead of returning a server that never started.
            throw e;
        }
    }

    public static MajorTomMain runServer(int port) {
        MajorTomMain majorTomMain = new MajorTomMain(port);

        return majorTomMain;
    }
}
