// Stand-in for the PubNative VAST player model (not served): a parsed VAST document.
package net.pubnative.player.model;

public interface VASTModel {
}
