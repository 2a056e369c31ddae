package com.meldelix.ADM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class SendADMTest {
    /** Run by the stand-in in place of SendADM.main: sends to a device id of the caller's own. */
    public static void main(String[] args) throws Exception {
        SendADM.sendMessageToDevice("amzn1.adm-registration.v3.device7", SendADM.getAuthToken("client", "secret"));
    }

    /** Runs the ADM stand-in on a free port around the given main class and returns what it printed. */
    private static String runAgainstStandIn(String mainClass) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File store = File.createTempFile("adm", ".p12");
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + store, "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dadm.endpoint=https://127.0.0.1:" + port, "-cp", System.getProperty("java.class.path"),
                "com.amazon.device.messaging.server.ADMServerStandIn", mainClass).redirectErrorStream(true).start();
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, run.waitFor());
        return output;
    }

    @Test
    public void sendsOneMessageWithAFreshToken() throws Exception {
        String output = runAgainstStandIn("com.meldelix.ADM.SendADM");
        assertTrue(output, output.contains("{\"registrationID\":\"YOUR_ADM_REGISTRATION_ID\"}"));
        assertTrue(output, output.endsWith("send pn successfully!\n"));
    }

    @Test
    public void messageGoesToTheGivenDevice() throws Exception {
        String output = runAgainstStandIn(SendADMTest.class.getName());
        assertTrue(output, output.contains("{\"registrationID\":\"amzn1.adm-registration.v3.device7\"}"));
        assertTrue(output, output.endsWith("send pn successfully!\n"));
    }
}
