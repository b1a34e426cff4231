// Stand-in for the GreedyGame ads SDK (not served): the media view of a native ad. It keeps the
// media it is given and shows nothing.
package media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.greedygame.mystique2.mediaview.MediaContent;

public class MediaContentView extends FrameLayout {

    private MediaContent mediaContent;

    public MediaContentView(Context context) {
        super(context);
    }

    public MediaContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }
}
