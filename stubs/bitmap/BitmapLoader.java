// Stand-in for the GreedyGame ads SDK (not served): decodes a cached image file (a path or file:
// uri).
package bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public final class BitmapLoader {

    private BitmapLoader() {
    }

    public static Bitmap load(String path) {
        String file = path != null && path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        return file == null || file.isEmpty() ? null : BitmapFactory.decodeFile(file);
    }
}
