/*
 * Robolectric tests that drive InitHandler, InterstitialAdPresenter and TemplateManagerBridge the
 * way the SDK calls them. Each callback appends a string to calls, and the assertions compare the
 * whole ordered list, so both the order and the count of callbacks are checked. Response objects
 * are dynamic proxies built by fake. Posted work runs only when the main looper is idled. Static
 * state these tests set is cleared after each test.
 */
package com.greedygame.sdkx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.greedygame.core.AppConfig;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.ad.models.a_2;
import com.greedygame.core.ad.models.b_2;
import com.greedygame.core.ad.models.d_2;
import com.greedygame.core.models.core.NativeMediatedAsset;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.network.model.responses.Ad;
import com.greedygame.core.network.model.responses.BidResponse;
import com.greedygame.core.network.model.responses.Partner;
import com.greedygame.core.network.model.responses.TemplateMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.stream.Collectors;

import ad.process.AdContainer;
import ad.process.AdRegistry;
import ad.process.InterstitialAdPresenter;
import ad.process.InterstitialImplementation;
import config.AdUnit;
import config.UnitConfig;
import interstitial.InterstitialEventsListener;
import processing.AdProcessListener;
import provider.ProviderCallback;
import requests.InitRequest;
import template.TemplateListener;

/**
 * The ad SDK's own pieces on its stand-ins, called the way the SDK calls them: a unit's bid,
 * queue and preparation (InitHandler, AdProcessor), the interstitial presenter, and the template
 * bridge. Ad server answers are the test's (proxies of the response interfaces).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdSdkPiecesTest {

    /**
     * The ordered log that every listener in this class appends to; it is compared whole in the
     * assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /**
     * These are static, so values set in one test would otherwise carry into the next.
     */
    @After
    public void reset() {
        InitRequest.fill = null;
        NativeAdProcessor.fill = false;
        AdRegistry.INSTANCE.controllers.clear();
    }

    @Test
    public void unitBidQueuesAndPreparesEachAdByPartner() {
        NativeAdProcessor.fill = true;
        Ad s2s = ad("s2s-1", "s2s", true);
        Ad invalid = ad("gone-1", "s2s", false);
        Ad admob = ad("admob-1", "admob", true);
        // A valid s2s ad, an invalid s2s ad and a valid admob ad. The expected outcome is one
        // ready callback for s2s-1 only, then complete, with an available signal and an invalid
        // signal.
        InitRequest.fill = fake(BidResponse.class, "ads", Arrays.asList(s2s, invalid, admob));

        initHandler().startRequest(new InitRequest.Builder());
        // Callbacks are posted to the main looper; idling runs them before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ready s2s-1", "complete"), calls);
        assertEquals(Arrays.asList("AdAvailableSignal", "AdInvalidSignal"), signals());

        // a bid with no ads, and no bid at all: failed, then complete
        calls.clear();
        // An empty ads list and then no response at all. The looper is idled once after both
        // requests, so the expected list holds the first request's failed and complete, then the
        // second's.
        InitRequest.fill = fake(BidResponse.class, "ads", Collections.emptyList());
        initHandler().startRequest(new InitRequest.Builder());
        InitRequest.fill = null;
        initHandler().startRequest(new InitRequest.Builder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed", "complete", "failed", "complete"), calls);
    }

    @Test
    public void interstitialPresenterLoadsShowsAndClosesThroughItsListener() {
        GreedyGameAds.t(new AppConfig.Builder(app).build(), null);
        shadowOf(Looper.getMainLooper()).idle();
        Channel controller = new Channel();
        // The expected "requested" entry shows the presenter reached this controller through the
        // registry under the unit id "inter-1".
        AdRegistry.INSTANCE.controllers.put("inter-1", controller);

        InterstitialAdPresenter unset = new InterstitialAdPresenter();
        unset.setListener(listener("unset"));
        // With no unit set, loading fails at once with EMPTY_UNIT_ID.
        unset.loadAd(null);

        InterstitialAdPresenter presenter = new InterstitialAdPresenter();
        presenter.setUnit(new AdUnit("inter-1", b_2.INTERSTITIAL, 1, null));
        presenter.setListener(listener("inter"));
        presenter.loadAd(null);
        // Every observable of the Channel is the same object, so each event reaches every observer
        // the presenter registered; the expected list shows each event turns into one listener
        // call.
        controller.send(new AdContainer(ad("inter-ad", "s2s_interstitial", true)));
        controller.send(d_2.OPEN);
        controller.send(d_2.CLOSE);
        controller.send(a_2.FAILED_TO_OPEN);
        presenter.onDestroy();
        // Sent after onDestroy and expected to add nothing, which shows the presenter has stopped
        // listening.
        controller.send(d_2.OPEN);

        assertEquals(Arrays.asList("unset failed EMPTY_UNIT_ID", "requested", "inter loaded", "inter opened",
                "inter closed", "inter show failed"), calls);
    }

    @Test
    public void templateBridgePreparesATemplateOncePerAd() {
        TemplateMeta v1 = new TemplateMeta() {
            @Override
            public String getVersion() {
                return "v1";
            }

            @Override
            public String getUrl() {
                return "https://api.sdk-backend.example/templates/card.json";
            }
        };
        Ad ad = ad("tpl-1", "s2s", true);
        ad.setTemplateMeta(v1);
        String base = app.getCacheDir().getPath();

        TemplateManagerBridge bridge = bridge(ad, base, "first");
        bridge.prepareTemplate();
        assertEquals(Collections.singletonList("first prepared"), calls);
        // The prepared template's local path must lie under the cache dir given as the campaign
        // base path and end in ".png".
        assertTrue(v1.getLocalPath().startsWith(base + "/") && v1.getLocalPath().endsWith(".png"));
        assertNotSame("unrendered: the default template", v1, ad.getTemplateMeta());

        // a later request for the ad joins the prepared bridge, which then lets the ad go
        assertSame(bridge, bridge(ad, base, "second"));
        bridge.prepareTemplate();
        assertNotSame(bridge, bridge(ad, base, "third"));

        Ad unknown = ad("tpl-2", "s2s", true);
        unknown.setTemplateMeta(new TemplateMeta() {
            @Override
            public String getVersion() {
                return "v9";
            }
        });
        // v9 is rejected with the invalid-version error, and a later request for that ad also gets
        // the error, once.
        bridge(unknown, base, "unknown").prepareTemplate();
        // a later request for the failed ad hears of the failure too, once
        bridge(unknown, base, "later").prepareTemplate();
        assertEquals(Arrays.asList("first prepared", "second prepared", "unknown error Template version received is invalid",
                "later error Template version received is invalid"), calls);
    }

    private InitHandler initHandler() {
        // fake matches on exact method names, so both "unitId" and "getUnitId" are answered.
        UnitConfig unit = fake(UnitConfig.class, "unitId", "unit-1", "getUnitId", "unit-1");
        ProviderCallback callback = new ProviderCallback() {
            @Override
            public void onInitComplete(UnitConfig unitConfig) {
                calls.add("complete");
            }

            @Override
            public void onInitFailed(UnitConfig unitConfig, String error) {
                calls.add("failed");
            }

            @Override
            public void onAdReady(UnitConfig unitConfig, AdContainer adContainer) {
                calls.add("ready " + adContainer.ad().id());
            }
        };
        // The empty anonymous AdProcessListener keeps every default behaviour.
        return new InitHandler(new AppConfig.Builder(app).withAppId("app-1").build(), unit, callback, new AdProcessListener() {
        });
    }

    private TemplateManagerBridge bridge(Ad ad, String base, String name) {
        return new TemplateManagerBridge.Builder(app).withAd(ad).withAsset(fake(NativeMediatedAsset.class))
                .withAssetManager(fake(AssetManager.class)).withCampaignBasePath(base)
                .withTemplateListener(new TemplateListener() {
                    @Override
                    public void onPrepared() {
                        calls.add(name + " prepared");
                    }

                    @Override
                    public void onError(String error) {
                        calls.add(name + " error " + error);
                    }
                }).build();
    }

    private InterstitialEventsListener listener(String name) {
        return new InterstitialEventsListener() {
            @Override
            public void onAdLoaded() {
                calls.add(name + " loaded");
            }

            @Override
            public void onAdLoadFailed(AdErrors error) {
                calls.add(name + " failed " + error);
            }

            @Override
            public void onAdShowFailed() {
                calls.add(name + " show failed");
            }

            @Override
            public void onAdOpened() {
                calls.add(name + " opened");
            }

            @Override
            public void onAdClosed() {
                calls.add(name + " closed");
            }
        };
    }

    /** The signals the stand-in's SignalRequest was asked to send, by type. */
    private static List<String> signals() {
        // Keeps the last space-separated word of each "SignalRequest" log message, which is the
        // signal type.
        return ShadowLog.getLogsForTag("SignalRequest").stream()
                .map(log -> log.msg.substring(log.msg.lastIndexOf(' ') + 1)).collect(Collectors.toList());
    }

    /** An ad of the ad server's answer: ids, a partner of the given type and a native asset. */
    private static Ad ad(String id, String partnerType, boolean valid) {
        // Both field-style and getter-style names are given because the proxy answers by exact
        // method name.
        Partner partner = fake(Partner.class, "getType", partnerType, "getPlacementId", "placement-" + id,
                "fillType", "native");
        NativeMediatedAsset asset = fake(NativeMediatedAsset.class, "isValid", true, "getAssetUrls",
                Collections.singletonList("https://api.sdk-backend.example/assets/" + id + ".png"));
        return fake(Ad.class, "id", id, "getId", id, "getSessionId", "session-" + id, "campaignId", "campaign-" + id,
                "getCampaignId", "campaign-" + id, "partner", partner, "getPartner", partner,
                "getNativeMediatedAsset", asset, "isValid", valid);
    }

    /**
     * An instance of a response interface answering the given getters; setX(v) makes getX answer
     * v; other methods answer null or false.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Object... answers) {
        // answers must come as name, value pairs; an odd count throws on answers[i + 1].
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            values.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            // Identity-based hashCode and equals let proxies sit in maps and sets without calling
            // into the values map.
            if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("toString")) {
                return type.getSimpleName() + values;
            } else if (name.startsWith("set") && args != null && args.length == 1) {
                values.put("get" + name.substring(3), args[0]);
                return null;
            }
            Object value = values.get(name);
            // A boolean method with no answer returns FALSE, because returning null for a
            // primitive boolean would throw when the proxy returns.
            return value == null && method.getReturnType() == boolean.class ? Boolean.FALSE : value;
        });
    }

    /** An interstitial unit's controller: every one of its observables is this one channel. */
    private final class Channel extends Observable implements InterstitialImplementation {
        /**
         * Observable notifies only after setChanged, so send calls both for each event.
         */
        void send(Object event) {
            setChanged();
            notifyObservers(event);
        }

        @Override
        public void useReadyAd() {
            calls.add("used ready ad");
        }

        @Override
        public void requestNewAd() {
            calls.add("requested");
        }

        @Override
        public AdContainer z() {
            return null;
        }

        @Override
        public Observable A() {
            return this;
        }

        @Override
        public Observable B() {
            return this;
        }

        @Override
        public Observable y() {
            return this;
        }

        @Override
        public Observable D() {
            return this;
        }

        @Override
        public Observable E() {
            return this;
        }

        @Override
        public Observable G() {
            return this;
        }
    }
}
