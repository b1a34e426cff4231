// Stand-in for the GreedyGame ads SDK (not served): told of errors while a template is rendered.
package template;

public interface TemplateBridge {
    void onProcessingError(Throwable throwable);
}
