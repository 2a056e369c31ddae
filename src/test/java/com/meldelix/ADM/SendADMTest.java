package com.meldelix.ADM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class SendADMTest {
    @Test
    public void sendsOneMessageWithAFreshToken() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File store = File.createTempFile("adm", ".p12");
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dadm.endpoint=https://127.0.0.1:" + port, "-cp", System.getProperty("java.class.path"),
                "com.amazon.device.messaging.server.ADMServerStandIn").redirectErrorStream(true).start();
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, run.waitFor());
        assertTrue(output, output.contains("{\"registrationID\":\"YOUR_ADM_REGISTRATION_ID\"}"));
        assertTrue(output, output.endsWith("send pn successfully!\n"));
    }
}
