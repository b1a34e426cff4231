// Stand-in for the GreedyGame ads SDK (not served): fits an ad image to its view. The stand-in
// leaves the image as it is.
package bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public final class BitmapProcessor {

    private BitmapProcessor() {
    }

    public static Bitmap process(Context context, Bitmap bitmap, int dominantColor) {
        return bitmap;
    }
}
