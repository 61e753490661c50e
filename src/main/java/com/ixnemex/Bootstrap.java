package com.ixnemex;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

/**
 * Starts the program: deploys DiagnosticUtil, asks it on "smit" to collect the diagnostics of the
 * process type given as the first argument, prints the reply and closes Vert.x.
 */
public class Bootstrap {

    private static final Vertx VERTX = Vertx.vertx();

    private static final boolean VERBOSE = Boolean.getBoolean("verbose");

    public static Vertx vertx() {
        return VERTX;
    }

    public static boolean getVerbose() {
        return VERBOSE;
    }

    public static void main(String[] args) {
        var event = new JsonObject().put("remote.event.processor.type", args[0]);

        VERTX.deployVerticle(new DiagnosticUtil())
                .compose(deploymentId -> VERTX.eventBus().request("smit", event))
                .onComplete(result -> {
                    if (result.succeeded()) {
                        System.out.println(result.result().body());
                    } else {
                        System.out.println(result.cause().getMessage());
                    }

                    VERTX.close();
                });
    }
}
