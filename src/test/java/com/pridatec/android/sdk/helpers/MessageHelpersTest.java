/*
 * Robolectric tests for MessageHelpers, in two parts. getMessageObject turns a message's JSON into
 * a Message with its author, category, buttons, cards, image and quick replies.
 * handleIncomingMessage stores a received message once per id, and skips one created before the
 * clear date. setUp makes sure the Scores bot is stored, so that parse can fall back to its name
 * and image as the author.
 */
package com.pridatec.android.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.pridatec.android.sdk.models.QuickReply;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import localbackend.LocalBackend;

/** Job 4's rules: how MessageHelpers reads each shape of message, and how it stores them. */
@RunWith(RobolectricTestRunner.class)
public class MessageHelpersTest {

    /**
     * The token of the bot setUp stores; parse passes it as the message's bot token.
     */
    private static final String TOKEN = "scores-bot";

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.awaitSdk();
        Bot bot = new Bot();
        bot.setToken(TOKEN);
        bot.setName("scores");
        bot.setDisplayName("Scores");
        bot.setImageUrl("https://api.example/images/scores.png");
        // The insert is skipped when the token is already stored, so running setUp again keeps a
        // single row for this bot.
        if (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).firstOrDefault() == null) {
            Pridatec.getBotRepository(app).insert(bot);
        }
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSdk();
    }

    /**
     * Parses json as message m-1 of the stored bot, created at 1000 ms with status 3; the tests
     * assert those values back.
     */
    private Message parse(String json) {
        return MessageHelpers.getMessageObject("m-1", json, 1000L, true, TOKEN, 3, app);
    }

    /**
     * Lists the button types in order, which shows both which buttons were kept and their order.
     */
    private static List<String> types(List<Button> buttons) {
        List<String> types = new ArrayList<>();
        for (Button button : buttons) {
            types.add(button.getType());
        }
        return types;
    }

    /**
     * With no author in the JSON, the bot stored under TOKEN becomes the author with its name and
     * image, and the category defaults to chat. An author object and data.category in the JSON
     * override both.
     */
    @Test
    public void aTextMessageIsByTheLocalBotInTheChatCategory_orByItsOwnAuthorInItsCategory() {
        Message message = parse("{\"text\":\"Toss won by India\"}");

        assertEquals("Toss won by India", message.getText());
        assertEquals("chat", message.getCategory());
        assertEquals(TOKEN, message.getAuthor().getId());
        assertEquals("Scores", message.getAuthor().getName());
        assertEquals("https://api.example/images/scores.png", message.getAuthor().getAvatar());
        assertEquals(1000L, message.getCreatedAt().getTime());
        assertEquals(3, message.getStatus());

        message = parse("{\"text\":\"Rain delay\",\"data\":{\"category\":\"notifications\"},"
                + "\"author\":{\"id\":\"a-7\",\"name\":\"Umpire\",\"avatar\":\"https://api.example/images/u.png\"}}");

        assertEquals("notifications", message.getCategory());
        assertEquals("a-7", message.getAuthor().getId());
        assertEquals("Umpire", message.getAuthor().getName());
    }

    /**
     * No author in the JSON and a token no stored bot has leaves nobody to name as author, and the
     * result is null.
     */
    @Test
    public void withoutAnAuthorAMessageOfABotNotStoredHereIsDropped() {
        assertNull(MessageHelpers.getMessageObject("m-2", "{\"text\":\"hi\"}", 0, true, "other-bot", 3, app));
    }

    /**
     * The phone_number button is dropped, leaving postback, web_url and element_share in that
     * order. element_share gets the title Share and the card's default_action url. The second card
     * has no image_url and no buttons, so it gets an empty image url and an empty button list, not
     * null.
     */
    @Test
    public void cardsKeepTheirSupportedButtons_andElementShareSharesTheCardsLink() {
        Message message = parse("{\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":["
                + "{\"title\":\"India v Australia\",\"subtitle\":\"Day 2\",\"image_url\":\"https://api.example/images/m1.png\","
                + "\"default_action\":{\"type\":\"web_url\",\"url\":\"https://webchat.example/m/1\"},\"buttons\":["
                + "{\"type\":\"postback\",\"title\":\"Scorecard\",\"payload\":\"SCORECARD_1\"},"
                + "{\"type\":\"web_url\",\"title\":\"Open\",\"url\":\"https://webchat.example/m/1?tab=live\"},"
                + "{\"type\":\"element_share\"},"
                + "{\"type\":\"phone_number\",\"title\":\"Call\",\"payload\":\"+100\"}]},"
                + "{\"title\":\"England v India\",\"subtitle\":\"Day 1\"}]}}}");

        List<Element> cards = message.getElements();
        assertEquals(2, cards.size());
        Element first = cards.get(0);
        assertEquals("India v Australia", first.getTitle());
        assertEquals("Day 2", first.getSubtitle());
        assertEquals("https://api.example/images/m1.png", first.getImageUrl());
        assertEquals("https://webchat.example/m/1", first.getActionUrl());
        assertEquals(List.of("postback", "web_url", "element_share"), types(first.getButtons()));
        assertEquals("SCORECARD_1", first.getButtons().get(0).getPayload());
        // a card button's url is kept encoded; the holders decode it when it is tapped
        assertEquals("https%3A%2F%2Fwebchat.example%2Fm%2F1%3Ftab%3Dlive", first.getButtons().get(1).getUrl());
        assertEquals("Share", first.getButtons().get(2).getTitle());
        assertEquals("https://webchat.example/m/1", first.getButtons().get(2).getUrl());
        assertEquals("", cards.get(1).getImageUrl());
        assertEquals(0, cards.get(1).getButtons().size());
    }

    /**
     * In a template payload, payload.text replaces the top-level text. On a button, url wins over
     * web_url, a missing payload becomes empty and, unlike a card button's url, the url is kept as
     * given. The location button is dropped. A plain string option such as "India" serves as both
     * title and payload, while an object option keeps its own.
     */
    @Test
    public void aButtonTemplateTakesItsTextFromThePayload_urlWinsOverWebUrl_andStringOptionsAreTitleAndPayload() {
        Message message = parse("{\"text\":\"ignored\",\"attachment\":{\"type\":\"template\",\"payload\":{"
                + "\"text\":\"Pick a match\",\"buttons\":["
                + "{\"type\":\"web_url\",\"title\":\"Open\",\"web_url\":\"https://webchat.example/old\",\"url\":\"https://webchat.example/new\"},"
                + "{\"type\":\"postback\",\"title\":\"Team\",\"payload\":\"TEAM_\",\"options\":[\"India\",{\"title\":\"England\",\"payload\":\"ENG\"}]},"
                + "{\"type\":\"location\",\"title\":\"Where\"}]}}}");

        assertEquals("Pick a match", message.getText());
        assertEquals(List.of("web_url", "postback"), types(message.getButtons()));
        assertEquals("https://webchat.example/new", message.getButtons().get(0).getUrl());
        assertEquals("", message.getButtons().get(0).getPayload());
        List<Option> options = message.getButtons().get(1).getOptions();
        assertEquals(2, options.size());
        assertEquals("India", options.get(0).getTitle());
        assertEquals("India", options.get(0).getPayload());
        assertEquals("England", options.get(1).getTitle());
        assertEquals("ENG", options.get(1).getPayload());
    }

    /**
     * The image attachment's payload url becomes the image url, the stored bot is the author and
     * the card list is empty rather than null. A quick reply with no title, here the location one,
     * is dropped, and each kept reply gets the type quick_reply.
     */
    @Test
    public void anImageMessageKeepsItsUrlAndTheBotAsAuthor_quickRepliesNeedATitle() {
        Message image = parse("{\"attachment\":{\"type\":\"image\",\"payload\":{\"url\":\"https://api.example/images/pitch.png\"}}}");

        assertEquals("https://api.example/images/pitch.png", image.getImageUrl());
        assertEquals(TOKEN, image.getAuthor().getId());
        assertEquals(0, image.getElements().size());

        Message question = parse("{\"text\":\"More?\",\"quick_replies\":["
                + "{\"title\":\"Yes\",\"payload\":\"MORE_YES\"},{\"content_type\":\"location\"},{\"title\":\"No\",\"payload\":\"MORE_NO\"}]}");

        List<QuickReply> replies = question.getQuick_replies();
        assertEquals(2, replies.size());
        assertEquals("Yes", replies.get(0).getTitle());
        assertEquals("MORE_YES", replies.get(0).getPayload());
        assertEquals("quick_reply", replies.get(0).getType());
        assertEquals("MORE_NO", replies.get(1).getPayload());
    }

    /**
     * The first handling returns the message, stores it with category chat and records user-9 as
     * the SDK's user id. An intent with the same id then returns null and leaves the first text
     * stored. Once the clear date is set to now, a message created one minute earlier is not
     * stored.
     */
    @Test
    public void anIncomingMessageIsStoredOncePerId_andOneFromBeforeTheClearDateIsNotStored() {
        long now = System.currentTimeMillis();
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        Intent intent = new Intent(Pridatec.PRIDATEC_MESSAGE_RECEIVED)
                .putExtra("id", first).putExtra("message", "{\"text\":\"first\"}")
                .putExtra("bot_token", TOKEN).putExtra("createdAt", now);

        assertNotNull(MessageHelpers.handleIncomingMessage(intent, app, "user-9"));
        assertEquals("user-9", Pridatec.getUserId());
        intent.putExtra("message", "{\"text\":\"second\"}");
        // Same id with new text: null shows the duplicate is refused, and the lookup below shows
        // the stored text is still "first".
        assertNull(MessageHelpers.handleIncomingMessage(intent, app, "user-9"));

        List<Message> stored = Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", first)).toList();
        assertEquals(1, stored.size());
        assertEquals("first", stored.get(0).getText());
        assertEquals("chat", stored.get(0).getCategory());

        // The clear date is now, and createdAt of now − 60000 ms lies one minute before it.
        Pridatec.setClearConvoDate(new DateTime(now));
        Intent older = new Intent(Pridatec.PRIDATEC_MESSAGE_RECEIVED)
                .putExtra("id", second).putExtra("message", "{\"text\":\"before the clear\"}")
                .putExtra("bot_token", TOKEN).putExtra("createdAt", now - 60000);
        MessageHelpers.handleIncomingMessage(older, app, "user-9");

        assertNull(Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", second)).firstOrDefault());
    }
}
