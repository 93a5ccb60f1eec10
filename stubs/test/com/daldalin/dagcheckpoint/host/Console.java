// Host side (Robolectric): the device console, the README's start command. It starts the web API
// stand-in and Main from the manifest with the sample data set in the emulated storage, reads one
// command a line from standard input and prints the screen in front after each (see Screens).
// Start: mvn -B -q test-compile && mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.daldalin.dagcheckpoint.host.Console
package com.daldalin.dagcheckpoint.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new ApiServer(ApiServer.port());
        Devices.sounds();
        Devices.sampleData();
        Screens screens = new Screens();
        screens.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !screens.isEmpty(); ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                screens.run(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            if (!screens.isEmpty()) screens.print();
        }
    }
}
