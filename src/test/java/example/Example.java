package example;

import board.Scene;
import board.SsiEngine;

import com.cydaza.scan.dev.ScanDevFactory;
import com.cydaza.scan.dev.ScanDevInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: on the simulated board (an SE-955 engine on /dev/ttyHSL1, a barcode in view) the
 * library finds the scanner, opens it, scans and prints the barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        try (SsiEngine engine = new SsiEngine("SE-955")) {
            Scene.show("EXAMPLE-0042");

            BlockingQueue<ScanDevInterface> created = new LinkedBlockingQueue<>();
            ScanDevFactory.create(RuntimeEnvironment.getApplication(), created::add);
            ScanDevInterface scanner = created.poll(30, TimeUnit.SECONDS);
            System.out.println("Scanner: model " + scanner.getScannerModel() + " ("
                    + scanner.getClass().getSimpleName() + ")");

            BlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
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
            System.out.println("Barcode: " + barcodes.poll(5, TimeUnit.SECONDS));
            scanner.stopScan();
            scanner.onPrepareClose();
            scanner.close();
        } finally {
            Scene.clear();
        }
    }
}
