// Stand-in for the GreedyGame ads SDK (not served): the v1 template renderer. The stand-in renders
// no templates: start() reports an error to the template listener.
package mystiquev1;

import android.content.Context;

import java.util.Map;

import models.Template;
import template.AssetLoader;
import template.TemplateBridge;
import template.TemplateListener;

public class MystiqueV1 {

    private final TemplateListener listener;

    /**
     * Only the listener reaches the built renderer: the loader, callback, template and assets set
     * on the builder are never read, where the SDK's renderer uses them to draw the template.
     */
    private MystiqueV1(Builder builder) {
        this.listener = builder.listener;
    }

    public void start() {
        if (listener != null) {
            listener.onError("Templates are not rendered by the ad SDK stand-in");
        }
    }

    public static class Builder {
        private final Context context;
        private AssetLoader loader;
        private TemplateBridge callback;
        private Template template;
        private TemplateListener listener;
        private Map<String, String> assets;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withLoader(AssetLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder withCallback(TemplateBridge callback) {
            this.callback = callback;
            return this;
        }

        public Builder withTemplate(Template template) {
            this.template = template;
            return this;
        }

        public Builder withListener(TemplateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withAssets(Map<String, String> assets) {
            this.assets = assets;
            return this;
        }

        public MystiqueV1 build() {
            return new MystiqueV1(this);
        }
    }
}
