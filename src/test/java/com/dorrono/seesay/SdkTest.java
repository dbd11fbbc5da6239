/*
 * Drives the SDK's public calls as the app makes them, with each answer collected in an Answer and
 * read through await. The calls covered are registration and client update, organization listing,
 * joining with a registration code, activation resend and removal, leaving, topic subscription,
 * event sending and triggers, media upload, event listing, login, logout and server switching.
 * Most tests start from signUp or register and then read the server's effects back through a fresh
 * listing. The private helpers at the end build reports and temp-file photos, run the organization
 * and topic lists, copy models through a Parcel and compute the MD5 hex that uploads must report.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.event.ECSend;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECRegistrationFieldData;
import com.dorrono.ecsdk.api.model.organization.ECReportItemData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** The SDK's API calls, as the app makes them, against the backend stand-in. */
public class SdkTest extends AppTest {

    @Test
    public void registersUpdatesListsJoinsAndLeaves() {
        Answer<ECClientData> client = new Answer<>();
        ECSDK.register(app, client, new ECUserData(app));
        assertNotNull(client.await().result.token);
        // The token is stored under the "token" preference so that calls made without a client
        // argument, such as the organization listing below, carry it.
        ECPreferenceManager.putString(app, "token", client.result.token);

        ECUserData user = new ECUserData(app);
        user.firstName = "Ada";
        user.email = "ada@example.org";
        Answer<ECUserData> updated = new Answer<>();
        ECSDK.clientUpdate(app, updated, user, client.result);
        assertEquals("ada@example.org", updated.await().result.email);

        // The plain listing fills the local organization store, which then reports 101, 102 and
        // 104 as available; 103 is not among them, which is why it is found through the showAll
        // listing next.
        list(false);
        assertEquals(Set.of(101, 102, 104), ids(ECOrganizationHelper.getAvailableAppOrgs(app)));
        Map<String, List<ECOrganizationData>> all = list(true);
        // Only the showAll listing returns the "orgs" key, and harbor (103) is found there
        // although the plain listing left it out.
        ECOrganizationData school = find(all.get("orgs"), 101), harbor = find(all.get("orgs"), 103), city = find(all.get("orgs"), 104);

        // Harbor's first registration field carries the code the server checks, and a wrong value
        // refuses the join with invalid-group-code.
        ECRegistrationFieldData code = harbor.registrationFields.get(0);
        code.value = "WRONG";
        Answer<JsonArray> refused = new Answer<>();
        ECSDK.joinOrganizations(app, refused, client.result, List.of(harbor));
        assertEquals("invalid-group-code", refused.await().error.errorMessage);

        code.value = "HARBOR42";
        Answer<JsonArray> joined = new Answer<>();
        // All three are joined in one call and the result array holds one entry per organization;
        // the next listing shows 101 and 103 active while 104 stays pending activation.
        ECSDK.joinOrganizations(app, joined, client.result, List.of(school, harbor, city));
        assertEquals(3, joined.await().result.size());
        list(false);
        assertEquals(Set.of(101, 103), ids(ECOrganizationHelper.getAppOrgs(app)));
        assertEquals(Set.of(104), ids(ECOrganizationHelper.getNotActiveOrgs(app)));

        Answer<JsonObject> resent = new Answer<>();
        ECSDK.resendActivation(app, resent, client.result, city);
        assertNull(resent.await().error);
        Answer<JsonObject> removed = new Answer<>();
        // The pending city membership accepts a resend and a removal; removing it a second time
        // fails with not-pending-activation because the first removal already cleared it.
        ECSDK.removeActivation(app, removed, client.result, city);
        assertNull(removed.await().error);
        Answer<JsonObject> again = new Answer<>();
        ECSDK.removeActivation(app, again, client.result, city);
        assertEquals("not-pending-activation", again.await().error.errorMessage);

        Answer<Boolean> left = new Answer<>();
        // After leaving the school only harbor stays joined, and since the city's pending
        // activation was removed above, both the listing's notActivated group and the local
        // not-active set come back empty.
        ECSDK.leaveOrganizations(app, left, client.result, List.of(school));
        assertTrue(left.await().result);
        Map<String, List<ECOrganizationData>> after = list(false);
        assertEquals(Set.of(103), ids(after.get("joined")));
        assertTrue(after.get("notActivated").isEmpty());
        assertTrue(ECOrganizationHelper.getNotActiveOrgs(app).isEmpty());
    }

    @Test
    public void subscribesAndUnsubscribesTopics() {
        ECOrganizationData school = signUp(101);
        // The client is built from the app context rather than taken from signUp's result.
        ECClientData client = new ECClientData(app);
        // The topics helper lists topics for this one organization and returns the list found
        // under its id; the first is the weather topic, unsubscribed at first.
        ECTopicData weather = topics(client, school).get(0);
        assertEquals("Weather closings", weather.name);
        assertEquals(Boolean.FALSE, weather.subscribed);

        Answer<JsonObject> subscribed = new Answer<>();
        ECSDK.subscribeToTopics(app, subscribed, client, school, List.of(weather));
        assertNull(subscribed.await().error);
        // Each change is checked with a fresh listing, so what is asserted is the subscription the
        // server stored and not the local topic object.
        assertEquals(Boolean.TRUE, topics(client, school).get(0).subscribed);

        Answer<JsonObject> unsubscribed = new Answer<>();
        ECSDK.unsubscribeToTopics(app, unsubscribed, client, school, List.of(weather));
        assertNull(unsubscribed.await().error);
        assertEquals(Boolean.FALSE, topics(client, school).get(0).subscribed);
    }

    /** Reports, triggers and their media go up; the list brings back each kind of event and is saved. */
    @Test
    public void sendsUploadsAndListsEvents() throws Exception {
        signUp(101);
        ECClientData client = new ECClientData(app);
        ECReportEventData report = report(101, "Broken window");
        ECMediaData photo = photo("window");
        report.media = new ArrayList<>(List.of(photo));
        // The stray report targets organization 999, which this client never joined, so it gets a
        // per-event error while the report in the same batch still goes through.
        ECReportEventData stray = report(999, "Nobody gets this");
        Answer<List<ECEventBaseData>> sent = new Answer<>();
        ECSDK.sendEvents(app, sent, client, new ArrayList<>(List.of(report, stray)));
        sent.await();
        // A sent report gets a server id, moves from sendingStatus 1, as report() builds it, to 2,
        // gets a thread, and its photo is linked to it by eventId.
        assertNotEquals(0, report.id);
        assertEquals(2, report.sendingStatus);
        assertNotNull(report.thread);
        assertEquals(report.id, photo.eventId);
        assertEquals(0, stray.id); // its per-event error leaves it as it was
        assertEquals(1, stray.sendingStatus);

        // Built field by field like report(), but with typeId 7 and no message.
        ECTriggerEventData panic = new ECTriggerEventData();
        panic.organizationId = 101;
        panic.echoId = UUID.randomUUID().toString();
        panic.typeId = 7;
        panic.timestamp = new Date();
        Answer<List<ECEventBaseData>> triggered = new Answer<>();
        ECSDK.trigger(app, triggered, new ArrayList<>(List.of(panic)), client);
        triggered.await();
        assertNotEquals(0, panic.id);

        Answer<ECMediaData> uploaded = new Answer<>();
        // The upload computes the file's MD5 into hash, which must equal md5() over the same
        // bytes, and moves the media to sendingStatus 2.
        ECSDK.uploadMedia(app, uploaded, client, photo);
        assertNotEquals(0, uploaded.await().result.id);
        assertEquals(md5(photo.localUrl), photo.hash);
        assertEquals(2, photo.sendingStatus);
        Answer<ECMediaData> portrait = new Answer<>();
        ECMediaData face = photo("face");
        // uploadUserMedia takes media that belongs to no event and returns it hashed in the same
        // way.
        ECSDK.uploadUserMedia(app, portrait, client, face);
        assertEquals(md5(face.localUrl), portrait.await().result.hash);

        Answer<List<ECEventBaseData>> listed = new Answer<>();
        ECSDKHelper.getInstance().apiEventList(app, listed);
        List<ECEventBaseData> events = listed.await().result;
        // find matches on type and message, so each expected event is picked whatever its position
        // in the list.
        ECAlertEventData alert = (ECAlertEventData) find(events, "alert", "School closes at noon today due to weather.");
        assertEquals("Early dismissal", alert.title);
        assertTrue(find(events, "message", "Reply here if you need to talk to a counselor.") instanceof ECMessageEventData);
        ECReportEventData mine = (ECReportEventData) find(events, "report", "Broken window");
        assertEquals(report.id, mine.id);
        // Type 11 is what report() set, and the listing keeps it.
        assertEquals(11, mine.type);
        assertEquals(photo.url, mine.media.get(0).url);
        assertTrue(!mine.incoming && mine.sendingStatus == 2);
        // Events this client sent come back with the localized author name for oneself instead of
        // a sender name.
        assertEquals(app.getString(com.dorrono.ecsdk.R.string.event_author_myself), mine.authorName);
        assertEquals(3, events.size()); // the app's own trigger, the expired alert and the other schools' events stay out

        // The listed events reach the database asynchronously, so the second list runs only once
        // all three are stored; it then returns nothing because nothing arrived after the first
        // list.
        Backend.await(() -> ECDBLoader.getInstance(app).loadMessages(0, 1).size() == 3);
        Answer<List<ECEventBaseData>> next = new Answer<>();
        ECSDKHelper.getInstance().apiEventList(app, next);
        assertTrue(next.await().result.isEmpty()); // only what came after the last list
    }

    /** An answer without an events field fails the send instead of leaving it unanswered. */
    @Test
    public void sendAnsweredWithoutEventsFails() {
        Answer<List<ECEventBaseData>> sent = new Answer<>();
        // An anonymous ECSend subclass calls the protected processResult from its instance
        // initializer with an empty object, so the missing-events path runs without a network
        // call.
        new ECSend(app, sent, new ECClientData(app), new ArrayList<>()) {
            {
                processResult(new JsonObject());
            }
        };
        // The error is set during construction, which is why it is read without await.
        assertEquals("No Events Returned", sent.error.errorMessage);
    }

    /** The blocking multipart upload names its boundary, so the server reads the file and its fields. */
    @Test
    public void multipartPostIsReadByTheServer() throws Exception {
        signUp(101);
        ECMediaData photo = photo("door");
        // ECConnection and sendMultiPartPost are not public, so reflection makes them accessible;
        // the constructor takes two strings, given here as "1.0" and "seesay".
        Constructor<?> connection = Class.forName("com.dorrono.ecsdk.api.ECConnection").getDeclaredConstructor(String.class, String.class);
        connection.setAccessible(true);
        Method post = connection.getDeclaringClass().getDeclaredMethod("sendMultiPartPost", String.class, ECClientData.class, JsonObject.class, ECMediaData.class);
        post.setAccessible(true);
        // The blocking call returns the response body as a string; it holds the file's MD5 only if
        // the server separated the file part from the fields by the named boundary.
        String answer = (String) post.invoke(connection.newInstance("1.0", "seesay"), "/client.media.send", new ECClientData(app), new JsonObject(), photo);
        assertTrue(answer, answer != null && answer.contains(md5(photo.localUrl)));
    }

    /** Events as a set and a sort see them: equal ones hash alike, undated ones sort first. */
    @Test
    public void eventsHashAndSortConsistently() {
        // The two reports share an echoId but differ in id, so hashCode and equals must agree on
        // echoId for the set holding the sent report to find the saved one.
        ECReportEventData sent = report(101, "Broken window"), saved = report(101, "Broken window");
        sent.id = 12;
        saved.echoId = sent.echoId;
        assertTrue(new HashSet<ECEventBaseData>(List.of(sent)).contains(saved));

        ECReportEventData later = report(101, "later"), undated = report(101, "undated"), earlier = report(101, "earlier");
        // earlier is 60_000 ms before later, and undated has a null timestamp that must sort ahead
        // of both instead of failing the comparison.
        earlier.timestamp = new Date(later.timestamp.getTime() - 60_000);
        undated.timestamp = null;
        List<ECEventBaseData> events = new ArrayList<>(List.of(later, undated, earlier));
        Collections.sort(events);
        assertEquals(List.of(undated, earlier, later), events);
    }

    /** Organizations, report items and media keep what they hold when passed between screens. */
    @Test
    public void modelsSurviveAParcel() {
        // Parsed from JSON with the server's key phone_title and a nested locations array, then
        // copied through a Parcel; both must survive the copy.
        ECOrganizationData org = (ECOrganizationData) ECUtils.getFromJSON(JsonParser.parseString(
                "{\"id\":7,\"phone_title\":\"Front desk\",\"locations\":[{\"id\":3,\"name\":\"Gym\"}]}"), ECOrganizationData.class);
        ECOrganizationData orgCopy = parceled(org, ECOrganizationData.CREATOR);
        assertEquals("Gym", orgCopy.locations.get(0).name);
        assertEquals("Front desk", orgCopy.getPhoneTitle());

        ECReportItemData item = new ECReportItemData(5, "Where");
        item.type = "select";
        assertEquals("select", parceled(item, ECReportItemData.CREATOR).type);

        // The copy keeps sendingStatus 1 and equals the original, eventId and eventEchoId
        // included.
        ECMediaData media = new ECMediaData(true);
        media.eventId = 42;
        media.eventEchoId = UUID.randomUUID().toString();
        ECMediaData mediaCopy = parceled(media, ECMediaData.CREATOR);
        assertEquals(1, mediaCopy.sendingStatus);
        assertEquals(media, mediaCopy);
    }

    /** The debug-API setting points the app at a server; initialize restores the stored one. */
    @Test
    public void initializeRestoresTheStoredServer() {
        // With the debug API pointed at port 1 on loopback, register fails with a connection
        // exception rather than a server error message.
        ECSDK.enableDebugAPI(true, "http://127.0.0.1:1/", app);
        Answer<ECClientData> refused = new Answer<>();
        ECSDK.register(app, refused, new ECUserData(app));
        assertNotNull(refused.await().error.mException);

        // initialize restores the stored DEV_API_URL over the unreachable address set above, so
        // the next register succeeds.
        ECPreferenceManager.putString(app, "DEV_API_URL", Backend.url()); // as an earlier run stored it
        ECSDK.initialize("key", "seesay", app);
        Answer<ECClientData> client = new Answer<>();
        ECSDK.register(app, client, new ECUserData(app));
        assertNotNull(client.await().result.token);
    }

    /** Started while a screen already shows, with a report waiting: the start sends it. */
    @Test
    public void initializeWhileAScreenShowsSendsTheWaitingReport() throws Exception {
        signUp(101);
        launch();
        // the process lifecycle as its first started screen leaves it (this host carries it over from earlier tests)
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The report is saved unsent before the SDK starts, and the wait makes sure the database
        // counts it as an unsent created message.
        ECDBLoader.getInstance(app).saveMessages(new ArrayList<>(List.of(report(101, "Broken window"))), false);
        Backend.await(() -> ECDBLoader.getInstance(app).getUnSentCreatedMessagesCount() == 1);
        Field instance = ECSDK.class.getDeclaredField("instance"); // as in a process where it has not run yet
        instance.setAccessible(true);
        // Clearing the static instance lets initialize run its full start again; with a screen
        // already started, that start sends the waiting report, which shows as the stored report
        // gaining a server id.
        instance.set(null, null);
        ECSDK.initialize("key", "seesay", app);
        Backend.await(() -> ECDBLoader.getInstance(app).loadMessages(0, 1).stream()
                .anyMatch(event -> "Broken window".equals(event.message) && event.id != 0));
    }

    /** Login hands the app a token that its calls use; logout drops it, and the server answers with an error body. */
    @Test
    public void loginAndLogout() {
        Answer<ECClientData> client = new Answer<>();
        ECSDK.register(app, client, new ECUserData(app));
        // login takes only the token and makes getClientToken return it; 3 available organizations
        // match the 101, 102 and 104 seen in the first test.
        ECSDK.login(app, client.await().result.token);
        assertEquals(client.result.token, ECSDK.getClientToken(app));
        list(false);
        assertEquals(3, ECOrganizationHelper.getAvailableAppOrgs(app).size());

        ECSDK.logout(app);
        // After logout the token is null; the organization listing gets a 401 answer with
        // invalid-token, while the event list reports the missing token with the message "Token".
        assertNull(ECSDK.getClientToken(app));
        Answer<Map<String, List<ECOrganizationData>>> denied = new Answer<>();
        ECOrganizationHelper.apiOrganizationList(app, false, denied);
        assertEquals("invalid-token", denied.await().error.errorMessage);
        assertEquals(401, denied.error.errorCode);
        Answer<List<ECEventBaseData>> events = new Answer<>();
        ECSDKHelper.getInstance().apiEventList(app, events);
        assertEquals("Token", events.await().error.errorMessage);
    }

    /**
     * Runs the organization listing and returns the map after await; showAll chooses the "orgs"
     * key, otherwise the result holds the "joined" and "notActivated" groups.
     */
    private Map<String, List<ECOrganizationData>> list(boolean showAll) {
        Answer<Map<String, List<ECOrganizationData>>> orgs = new Answer<>();
        ECOrganizationHelper.apiOrganizationList(app, showAll, orgs);
        return orgs.await().result;
    }

    /**
     * The topic listing's result is keyed by organization id as a string, so the one
     * organization's list is read under String.valueOf(org.id).
     */
    private List<ECTopicData> topics(ECClientData client, ECOrganizationData org) {
        Answer<Map<String, List<ECTopicData>>> topics = new Answer<>();
        ECSDK.listTopics(app, topics, client, List.of(org));
        return topics.await().result.get(String.valueOf(org.id));
    }

    /**
     * Builds an outgoing report with a fresh echoId, type 11, the current time and sendingStatus
     * 1.
     */
    private static ECReportEventData report(int orgId, String text) {
        ECReportEventData report = new ECReportEventData();
        report.organizationId = orgId;
        report.echoId = UUID.randomUUID().toString();
        report.message = text;
        report.type = 11;
        report.timestamp = new Date();
        report.incoming = false;
        report.sendingStatus = 1;
        return report;
    }

    /**
     * Writes the name plus a random UUID into a temp file in the cache dir, so each photo has
     * distinct bytes and thus a distinct MD5; the file path becomes localUrl.
     */
    private ECMediaData photo(String content) throws Exception {
        File file = File.createTempFile(content, ".jpg", app.getCacheDir());
        Files.write(file.toPath(), (content + UUID.randomUUID()).getBytes());
        ECMediaData photo = new ECMediaData(false);
        photo.type = "photo";
        photo.localUrl = file.getPath();
        photo.date = new Date();
        return photo;
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start rather than from
     * the end of the written data, builds the copy and recycles the parcel.
     */
    private static <T extends Parcelable> T parceled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static String md5(String path) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
        // signum 1 makes BigInteger read the digest as positive, and %032x keeps leading zeros, so
        // a digest starting with byte 0x0a still yields all 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * A TreeSet of ids, so comparing it with Set.of ignores order and duplicates.
     */
    private static Set<Integer> ids(List<ECOrganizationData> orgs) {
        Set<Integer> ids = new TreeSet<>();
        for (ECOrganizationData org : orgs) {
            ids.add(org.id);
        }
        return ids;
    }

    private static ECOrganizationData find(List<ECOrganizationData> orgs, int id) {
        for (ECOrganizationData org : orgs) {
            if (org.id == id) {
                return org;
            }
        }
        // An AssertionError instead of null makes a missing organization fail the test at the
        // lookup.
        throw new AssertionError("no organization " + id);
    }

    private static ECEventBaseData find(List<ECEventBaseData> events, String type, String message) {
        for (ECEventBaseData event : events) {
            // A null message matches any message of the type, and the first match in list order is
            // returned.
            if (event.eventType.equals(type) && (message == null || message.equals(event.message))) {
                return event;
            }
        }
        throw new AssertionError("no " + type + " " + message);
    }
}
