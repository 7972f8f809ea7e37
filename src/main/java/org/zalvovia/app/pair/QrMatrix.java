/*
 * Encodes text as a QR code with ZXing and returns its modules as strings of '0' and '1', one
 * string per row, so a page can draw the code itself; rows wraps the same result in a JSONArray.
 */
package org.zalvovia.app.pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Local QR rendering: encodes text to rows of '0'/'1' that the page
 * can draw itself.
 */
public final class QrMatrix {
  private QrMatrix() {
  }

  /** Rows of '0'/'1' strings, or an empty array on any failure. */
  public static String[] encode(String text) {
    try {
      Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
      // Margin 0 leaves out the quiet zone, so the matrix holds only the code's own modules.
      hints.put(EncodeHintType.MARGIN, 0);
      hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
      // With width and height 0, ZXing returns the smallest matrix, so each cell is exactly one
      // module.
      BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
      String[] rows = new String[bits.getHeight()];
      for (int y = 0; y < bits.getHeight(); y++) {
        StringBuilder row = new StringBuilder(bits.getWidth());
        for (int x = 0; x < bits.getWidth(); x++) {
          // get takes x then y, so each string reads one row from left to right.
          row.append(bits.get(x, y) ? '1' : '0');
        }
        rows[y] = row.toString();
      }
      return rows;
    } catch (Exception e) {
      // Any encoder failure, such as text too long for a QR code, yields zero rows.
      return new String[0];
    }
  }

  public static JSONArray rows(String text) {
    JSONArray out = new JSONArray();
    // A failed encoding gives an empty JSONArray.
    for (String row : encode(text)) out.put(row);
    return out;
  }
}
