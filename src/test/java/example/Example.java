/*
 * Runs the two parts in order, each against its simulated peer. The scanner part waits for
 * ScanDevFactory's callback, scans one barcode and closes the device, clearing the scene in
 * finally. The BD-1 part attaches a Bd1Module to a Pty, starts the service and reads the reports
 * back from Robolectric's record of sent broadcasts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import board.Bd1Module;
import board.Pty;
import board.Scene;
import board.SsiEngine;

import com.cydaza.bd1.Bd1Manager;
import com.cydaza.bd1.Bd1Service;
import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: on the simulated board (an SE-955 engine on /dev/ttyHSL1, a barcode in view) the
 * library finds the scanner, opens it, scans and prints the barcode. Then it starts the BD-1
 * service as system_server does and, through Bd1Manager, enables it and asks for IC info and the
 * time, printing the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // try-with-resources closes the engine after the scan, before the BD-1 part starts.
        try (SsiEngine engine = new SsiEngine("SE-955")) {
            Scene.show("EXAMPLE-0042");

            BlockingQueue<ScanDevInterface> created = new LinkedBlockingQueue<>();
            ScanDevFactory.create(RuntimeEnvironment.getApplication(), created::add);
            // Waits up to 30 s for the factory's callback; a null here would throw on the next
            // line.
            ScanDevInterface scanner = created.poll(30, TimeUnit.SECONDS);
            System.out.println("Scanner: model " + scanner.getScannerModel() + " ("
                    + scanner.getClass().getSimpleName() + ")");

            BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
            // Both onScanComplete overloads add the barcode, so the result arrives whichever one
            // the driver calls.
            scanner.setOnScanListener(new ScanDevInterface.OnScanListener() {
                @Override
                public void onScanStartReady() {
                }

                @Override
                public void onScanComplete(int status, int type, String barcode, byte[] bytes) {
                    barcodes.add(barcode);
                }

                @Override
                public void onScanComplete(int status, int type, String barcode) {
                    barcodes.add(barcode);
                }

                @Override
                public void onParamSetComplete(int status, int msgType) {
                }

                @Override
                public void onScannerReset(int status) {
                }
            });
            scanner.open();
            scanner.startScan();
            // Prints null if nothing was decoded within 5 s.
            System.out.println("Barcode: " + barcodes.poll(5, TimeUnit.SECONDS));
            scanner.stopScan();
            scanner.onPrepareClose();
            scanner.close();
        } finally {
            // Clears the barcode so later tests don't find it in view.
            Scene.clear();
        }

        Application app = RuntimeEnvironment.getApplication();
        try (Pty bd1Line = new Pty("/dev/ttyBD1")) {
            // No reference is kept: the constructor starts the module's reader thread, which
            // answers frames on the Pty until the Pty closes.
            new Bd1Module(bd1Line, 123456, 39.9075, 116.3972, 52);
            shadowOf(app).grantPermissions(Bd1Manager.BD1_PERMISSION); // as the app's manifest asks for it
            Bd1Service.init(app);
            Bd1Manager bd1 = Bd1Manager.getDefault();
            System.out.println("BD-1 enabled: " + bd1.enable());
            bd1.requestICJC();
            bd1.requestSJSC(0);
            List<Intent> reports = shadowOf(app).getBroadcastIntents();
            // Broadcasts are sent from the service's threads, so this waits up to 200 × 10 ms = 2
            // s for at least three.
            for (int i = 0; i < 200 && reports.size() < 3; i++) {
                Thread.sleep(10);
            }
            synchronized (reports) {
                for (Intent r : reports) {
                    // Each report carries its values under icxx or sjxx; intents with neither give
                    // null and are skipped.
                    int[] v = r.hasExtra("icxx") ? r.getIntArrayExtra("icxx") : r.getIntArrayExtra("sjxx");
                    if (v != null) {
                        System.out.println(r.getAction() + ": " + Arrays.toString(v));
                    }
                }
            }
            System.out.println("BD-1 IC info: " + Arrays.toString(bd1.getICInfo()));
            // disable() runs before the try block closes the Pty.
            bd1.disable();
        }
    }
}
