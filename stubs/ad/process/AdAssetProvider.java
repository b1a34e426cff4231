// Stand-in for the GreedyGame ads SDK (not served): maps an ad's assets onto its views.
package ad.process;

public interface AdAssetProvider {
    void mapMediaViews();
}
