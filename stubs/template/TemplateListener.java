// Stand-in for the GreedyGame ads SDK (not served): told how a template's preparation goes.
package template;

public interface TemplateListener {
    void onPrepared();

    void onError(String error);
}
