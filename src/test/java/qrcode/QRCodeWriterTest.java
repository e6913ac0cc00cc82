/*
 * Encodes text with QRCodeWriter into a 200x200 matrix and draws it as black and white ARGB
 * pixels. ZXing's QRCodeReader then has to read the same text back. A second test checks that a
 * format other than QR_CODE is refused.
 */
package qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

public class QRCodeWriterTest {

    @Test
    public void encodesTextThatReadsBack() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("iLifeBroadcast:127.0.0.1", BarcodeFormat.QR_CODE, 200, 200);
        assertEquals(200, matrix.getWidth());

        // Pixels are stored row by row at y*width+x: a set module is opaque black and a clear one
        // is opaque white.
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
        assertEquals("iLifeBroadcast:127.0.0.1", new QRCodeReader().decode(bitmap).getText());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherFormats() throws Exception {
        new QRCodeWriter().encode("x", BarcodeFormat.EAN_13, 10, 10);
    }
}
