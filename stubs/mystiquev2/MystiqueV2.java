// Stand-in for the GreedyGame ads SDK (not served): the v2 template renderer. The stand-in renders
// no templates: start() reports an error to the template listener.
package mystiquev2;

import android.content.Context;

import com.greedygame.mystique2.models.MediationType;

import models.Template;
import template.AssetLoader;
import template.TemplateBridge;
import template.TemplateListener;

public class MystiqueV2 {

    private final TemplateListener listener;

    /**
     * Only the listener reaches the built renderer: the loader, callback, template, data and
     * mediation type set on the builder are never read, where the SDK's renderer uses them to draw
     * the template.
     */
    private MystiqueV2(Builder builder) {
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
        private String data;
        private MediationType mediationType;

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

        public Builder withData(String data) {
            this.data = data;
            return this;
        }

        public Builder withMediationType(MediationType mediationType) {
            this.mediationType = mediationType;
            return this;
        }

        public MystiqueV2 build() {
            return new MystiqueV2(this);
        }
    }
}
