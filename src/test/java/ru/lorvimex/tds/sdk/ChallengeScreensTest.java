/*
 * Robolectric tests that drive each challenge screen from start to finish against a shared
 * TdsHost, which supplies certificates, challenge parameters and CRes messages and records the
 * CReqs it receives. start initializes a new ThreeDS2Service, creates a transaction and calls
 * doChallenge. screen waits for the activity the SDK launches and builds it. Each test then fills
 * in the form, submits it, and checks both the callback the receiver got and the CReq the host
 * received. SDK log lines are collected in a list so tests can look for warnings.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.util.Base64URL;

import host.tds.RecordingReceiver;
import host.tds.TdsHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ru.lorvimex.tds.sdk.model.TransactionStatus;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import unnamed.SdkProgressDialog;

/** Each challenge screen, opened as Transaction starts it, answered and submitted to the ACS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest {
    /**
     * Created once for the class and closed after the last test, so every test talks to the same
     * host; cReq filters that host's messages by this test's SDK transaction id.
     */
    private static TdsHost host;
    /**
     * Holds SDK log lines as "LEVEL className message"; a CopyOnWriteArrayList lets the logger
     * append while a test streams over the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Activity activity;
    private Transaction transaction;
    private TdsHost.Session session;
    private RecordingReceiver receiver;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new TdsHost();
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    @Before
    public void setUp() {
        // A plain, fully started activity that hosts doChallenge and launches the first challenge
        // screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A challenge of the UI type, with the screen customization, up to its first screen. */
    private void start(String uiType, SdkUiCustomization ui, Consumer<ObjectNode> firstCResEdit) throws Exception {
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "3f1b0a52-app");
        ThreeDS2Service service = new ThreeDS2Service();
        // A new service is built on each call, so every test, and every loop pass in the
        // customization tests, goes through its own initialize. The logger keeps only the level,
        // class name and message.
        service.initialize(activity.getApplicationContext(), config, "ru-RU", ui,
                (level, message, className, method, line, error) -> log.add(level + " " + className + " " + message));
        // Set between initialize and createTransaction, so the transaction is created with the
        // host's certificates already in place.
        service.setCertificatesProvider(host.certificatesProvider());
        transaction = service.createTransaction(TdsHost.DS_EC, "2.2.0");
        receiver = new RecordingReceiver();
        // The host builds parameters for the requested UI type from the transaction's AReq data;
        // their ACS transaction id selects the session that will answer.
        var parameters = host.challengeParameters(transaction.getAuthenticationRequestParameters(), uiType);
        session = host.session(parameters.getAcsTransactionID());
        // The edit is applied to the first CRes the session sends, so a test can add fields such
        // as whitelisting or why-info text.
        session.nextCResEdit = firstCResEdit;
        // The time-out is given in minutes, as SdkTransaction.doChallenge takes it; screen polls
        // for the activity this call starts.
        transaction.doChallenge(activity, parameters, receiver, 5);
    }

    /** The screen the activity started next, created and shown. */
    private static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> type) throws Exception {
        // Polls every 100 ms, up to 100 times (about 10 s), without consuming the intent; if no
        // activity is started, the next line fails on a null intent.
        for (int i = 0; i < 100 && shadowOf(from).peekNextStartedActivity() == null; i++) Thread.sleep(100);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is checked first, and the screen is then built from the very intent the SDK
        // sent, so it reads the same extras.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the returned screen is already shown.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private JsonNode cReq(String counter) throws InterruptedException {
        // Waits for a CReq from this transaction with the given sdkCounterStoA, for example "001"
        // for the first submit and "002" for the second. The same message can be fetched more than
        // once, as the select tests do.
        return host.awaitReceived(m -> transaction.sdkTransactionId.equals(m.path("sdkTransID").asText())
                && counter.equals(m.path("sdkCounterStoA").asText()));
    }

    private static String text(Activity screen, int id) {
        // Assumes the view is a TextView; any other view throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertCompleted() throws InterruptedException {
        // await returns the name of the receiver callback that ended the transaction, and a
        // completion must also carry AUTH_SUCCESS.
        assertEquals("completed", receiver.await());
        assertEquals(TransactionStatus.AUTH_SUCCESS, receiver.completion.getTransactionStatus());
    }

    @Test
    public void textScreenComesBackAfterAWrongCodeThenTheCodeCompletes() throws Exception {
        // Adds whitelisting and why-info fields to the first CRes, so the first screen shows the
        // whitelisting box and the expandable why text.
        start(TdsHost.TEXT, null, cRes -> cRes.put("whitelistingInfoText", "Trust this shop")
                .put("whyInfoLabel", "Why?").put("whyInfoText", "To protect your card."));
        ActivityController<TextChallengeActivity> first = screen(activity, TextChallengeActivity.class);
        TextChallengeActivity text = first.get();
        assertEquals("Purchase confirmation", text(text, R.id.tvChallengeInfoHeader));
        assertEquals("We have sent a code to your phone.", text(text, R.id.tvChallengeInfoText));
        assertEquals("Code from the SMS", text(text, R.id.tvChallengeInfoLabel));
        assertEquals("Send a new code", text(text, R.id.btnResend));
        assertNotNull(((ImageView) text.findViewById(R.id.ivIssuerLogo)).getDrawable());
        assertNotNull(((ImageView) text.findViewById(R.id.ivPsLogo)).getDrawable());
        // The why text stays hidden until its label is clicked.
        assertEquals(View.GONE, text.findViewById(R.id.tvWhyInfoText).getVisibility());
        text.findViewById(R.id.tvWhyInfoLabel).performClick();
        assertEquals("To protect your card.", text(text, R.id.tvWhyInfoText));
        assertEquals(View.VISIBLE, text.findViewById(R.id.tvWhyInfoText).getVisibility());
        assertFalse(text.hasInputError);

        ((EditText) text.findViewById(R.id.etChallengeData)).setText("000000");
        text.findViewById(R.id.btnSubmit).performClick();
        assertFalse(text.submitButton.isEnabled());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof SdkProgressDialog && progress.isShowing());

        // The host answers with a second text screen, started from the first. The first CReq
        // carried whitelistingDataEntry N because the box was left unticked.
        TextChallengeActivity again = screen(text, TextChallengeActivity.class).get();
        assertEquals("N", cReq("001").path("whitelistingDataEntry").asText());
        assertTrue(text.isFinishing());
        first.pause().stop().destroy();
        // The progress dialog must be closed by the time the first screen has been destroyed.
        assertFalse(progress.isShowing());
        // The retry screen flags the error, shows the tries-left text, keeps the code already
        // entered and no longer shows the whitelisting box.
        assertTrue(again.hasInputError);
        assertEquals("That was not right. Tries left: 2.", text(again, R.id.tvChallengeInfoText));
        assertEquals("000000", text(again, R.id.etChallengeData));
        assertEquals(View.GONE, again.whitelistingCheckBox.getVisibility());
        ((EditText) again.findViewById(R.id.etChallengeData)).setText(session.otp);
        again.findViewById(R.id.btnSubmit).performClick();

        assertCompleted();
        assertEquals(session.otp, cReq("002").path("challengeDataEntry").asText());
    }

    @Test
    public void resendAsksTheAcsForANewCode() throws Exception {
        start(TdsHost.TEXT, null, null);
        TextChallengeActivity text = screen(activity, TextChallengeActivity.class).get();

        // Resend sends a CReq with resendChallenge Y, and the host replies with a new text screen
        // with a different info text.
        text.findViewById(R.id.btnResend).performClick();

        TextChallengeActivity again = screen(text, TextChallengeActivity.class).get();
        assertEquals("Y", cReq("001").path("resendChallenge").asText());
        assertEquals("A new code has been sent.", text(again, R.id.tvChallengeInfoText));
    }

    @Test
    public void singleSelectSubmitsTheOptionsTagAndTheWhitelistingChoice() throws Exception {
        start(TdsHost.SINGLE_SELECT, null, cRes -> cRes.put("whitelistingInfoText", "Trust this shop"));
        SingleSelectChallengeActivity select = screen(activity, SingleSelectChallengeActivity.class).get();
        RadioGroup group = select.findViewById(R.id.radioGroupChallengeSelectInfo);
        // The host offers three options; the test checks the first key in the session's answer
        // set, found through its tag.
        assertEquals(3, group.getChildCount());
        String key = session.answer.iterator().next();
        ((RadioButton) group.findViewWithTag(key)).setChecked(true);
        ((CheckBox) select.findViewById(R.id.whitelistingInfoText)).setChecked(true);

        select.findViewById(R.id.btnSubmit).performClick();

        assertCompleted();
        assertEquals(key, cReq("001").path("challengeDataEntry").asText());
        assertEquals("Y", cReq("001").path("whitelistingDataEntry").asText());
    }

    @Test
    public void multiSelectSubmitsTheCheckedTags() throws Exception {
        start(TdsHost.MULTI_SELECT, null, null);
        MultiSelectChallengeActivity select = screen(activity, MultiSelectChallengeActivity.class).get();
        LinearLayout group = select.findViewById(R.id.layChallengeSelectInfoGroup);
        // Ticks exactly the answer keys. challengeDataEntry joins them with commas and is compared
        // as a set, so their order does not matter.
        for (String key : session.answer) ((CheckBox) group.findViewWithTag(key)).setChecked(true);

        select.findViewById(R.id.btnSubmit).performClick();

        assertCompleted();
        JsonNode sent = cReq("001");
        assertEquals(session.answer, new HashSet<>(Arrays.asList(sent.path("challengeDataEntry").asText().split(","))));
        // No whitelisting text was added here, and the CReq must leave the field out entirely
        // rather than send N.
        assertTrue(sent.path("whitelistingDataEntry").isMissingNode());
    }

    @Test
    public void nothingChosenIsSentAsNoEntry() throws Exception {
        start(TdsHost.SINGLE_SELECT, null, null);
        SingleSelectChallengeActivity select = screen(activity, SingleSelectChallengeActivity.class).get();

        // With no option checked, submit sends challengeNoEntry Y and no challengeDataEntry; the
        // host then answers with another single-select screen instead of ending the transaction.
        select.findViewById(R.id.btnSubmit).performClick();

        screen(select, SingleSelectChallengeActivity.class);
        assertEquals("Y", cReq("001").path("challengeNoEntry").asText());
        assertTrue(cReq("001").path("challengeDataEntry").isMissingNode());
    }

    @Test
    public void outOfBandContinueCompletes() throws Exception {
        start(TdsHost.OOB, null, null);
        OutOfBandChallengeActivity oob = screen(activity, OutOfBandChallengeActivity.class).get();
        assertEquals("Confirm the purchase in your bank app.", text(oob, R.id.tvChallengeInfoText));
        assertEquals("The request is waiting in the bank app.", text(oob, R.id.tvChallengeAddInfo));
        assertEquals("I have confirmed", text(oob, R.id.btnSubmit));
        // Marks the session approved before the continue button sends its CReq with oobContinue
        // true.
        session.oobApproved = true;

        oob.findViewById(R.id.btnSubmit).performClick();

        assertCompleted();
        assertTrue(cReq("001").path("oobContinue").asBoolean());
    }

    @Test
    public void htmlFormSubmissionIsCaughtAndSent() throws Exception {
        start(TdsHost.HTML, null, null);
        HtmlChallengeActivity html = screen(activity, HtmlChallengeActivity.class).get();
        WebView web = html.findViewById(R.id.webView);
        // The form is loaded with loadDataWithBaseURL and must post to the reserved address that
        // SdkWebViewClient intercepts.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("action=\"https://emv3ds/challenge\""));

        // submitForm must return true for a navigation to that address; the query string is then
        // sent unchanged as challengeHTMLDataEntry.
        assertTrue(TdsHost.submitForm(web, "https://emv3ds/challenge?otp=" + session.otp));

        assertCompleted();
        assertEquals("otp=" + session.otp, cReq("001").path("challengeHTMLDataEntry").asText());
    }

    @Test
    public void htmlShowsTheRefreshAfterAPauseAndSubmitsOnce() throws Exception {
        // The first CRes carries acsHTMLRefresh as base64url-encoded HTML, which must replace the
        // form once the screen is paused and resumed.
        start(TdsHost.HTML, null, cRes -> cRes.put("acsHTMLRefresh", Base64URL.encode("<p>Still there?</p>").toString()));
        ActivityController<HtmlChallengeActivity> controller = screen(activity, HtmlChallengeActivity.class);
        WebView web = controller.get().findViewById(R.id.webView);

        controller.pause().resume();
        assertEquals("<p>Still there?</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Two submits in a row: only the first, with the wrong code, reaches the host as CReq 001.
        // The second is logged as a WARNING from HtmlChallengeActivity, and a new HTML screen
        // follows.
        TdsHost.submitForm(web, "https://emv3ds/challenge?otp=000000");
        TdsHost.submitForm(web, "https://emv3ds/challenge?otp=" + session.otp);

        screen(controller.get(), HtmlChallengeActivity.class);
        assertEquals("otp=000000", cReq("001").path("challengeHTMLDataEntry").asText());
        assertTrue(log.stream().anyMatch(line -> line.startsWith("WARNING HtmlChallengeActivity Attempt to submit multiple")));
    }

    @Test
    public void cancelActionCancels() throws Exception {
        start(TdsHost.TEXT, null, null);
        TextChallengeActivity text = screen(activity, TextChallengeActivity.class).get();

        // The toolbar cancel item sends challengeCancel 01, ends the transaction through the
        // receiver's cancelled callback and finishes the screen.
        shadowOf(text).clickMenuItem(R.id.sdkCancel);

        assertEquals("cancelled", receiver.await());
        assertEquals("01", cReq("001").path("challengeCancel").asText());
        assertTrue(text.isFinishing());
    }

    /**
     * Light colours for all four parts, plus dark variants for each when darkColours is true; the
     * toolbar title and cancel text are the same in both cases.
     */
    private static SdkUiCustomization customization(boolean darkColours) throws Exception {
        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        toolbar.setHeaderText("Card check");
        toolbar.setButtonText("Stop");
        toolbar.setBackgroundColor("#112233");
        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setHeadingTextColor("#AA0000");
        SdkButtonCustomization button = new SdkButtonCustomization();
        button.setBackgroundColor("#00AA00");
        SdkTextBoxCustomization box = new SdkTextBoxCustomization();
        box.setBorderColor("#0000AA");
        if (darkColours) {
            toolbar.setBackgroundColorDark("#445566");
            label.setHeadingTextColorDark("#FF5555");
            button.setBackgroundColorDark("#55FF55");
            box.setBorderColorDark("#5555FF");
        }
        SdkUiCustomization ui = new SdkUiCustomization();
        ui.setToolbarCustomization(toolbar);
        ui.setLabelCustomization(label);
        ui.setButtonCustomization(button);
        ui.setTextBoxCustomization(box);
        return ui;
    }

    @Test
    public void customizationIsAppliedWithDarkColoursOnADarkTheme() throws Exception {
        // theme, dark colours given, expected toolbar, heading, button, text box border
        Object[][] cases = {
                {"", true, "#112233", "#AA0000", "#00AA00", "#0000AA"},
                {"+night", true, "#445566", "#FF5555", "#55FF55", "#5555FF"},
                {"+night", false, "#112233", "#AA0000", "#00AA00", "#0000AA"}};
        // Dark colours apply only on a night theme when they were given; otherwise the light ones
        // are used. For example, "+night" without dark colours still gives a #112233 toolbar.
        for (Object[] c : cases) {
            // The qualifiers are changed before start, so the new screen is built under this
            // pass's theme.
            RuntimeEnvironment.setQualifiers((String) c[0]);
            start(TdsHost.TEXT, customization((Boolean) c[1]), null);
            TextChallengeActivity text = screen(activity, TextChallengeActivity.class).get();
            Toolbar toolbar = text.findViewById(R.id.toolbar);
            String what = c[0] + " " + c[1];

            assertEquals(what, "Card check", toolbar.getTitle().toString());
            assertEquals(what, "Stop", toolbar.getMenu().findItem(R.id.sdkCancel).getTitle().toString());
            // Each check names its case, and the expected colour is taken from the table cell for
            // that part.
            assertEquals(what, color(c[2]), ((ColorDrawable) toolbar.getBackground()).getColor());
            assertEquals(what, color(c[3]), ((TextView) text.findViewById(R.id.tvChallengeInfoHeader)).getCurrentTextColor());
            assertEquals(what, color(c[4]), ((GradientDrawable) text.submitButton.getBackground()).getColor().getDefaultColor());
            assertEquals(what, color(c[5]), text.findViewById(R.id.etChallengeData).getBackgroundTintList().getDefaultColor());
            // Ends this pass's transaction before the next pass starts another one.
            transaction.onCancelled();
        }
    }

    @Test
    public void buttonTakesItsHeightAndBackgroundDrawableDarkOnADarkTheme() throws Exception {
        SdkButtonCustomization button = new SdkButtonCustomization();
        button.setBackgroundColor("#00AA00");
        // The height shows up unchanged in the button's layout params, and the background is
        // created from the given drawable resource.
        button.setHeight(120);
        button.setBackgroundDrawableRes(R.drawable.sdk_info_indicator);
        SdkUiCustomization ui = new SdkUiCustomization();
        ui.setButtonCustomization(button);
        start(TdsHost.TEXT, ui, null);
        TextChallengeActivity text = screen(activity, TextChallengeActivity.class).get();
        assertEquals(120, text.submitButton.getLayoutParams().height);
        assertEquals(R.drawable.sdk_info_indicator, shadowOf(text.submitButton.getBackground()).getCreatedFromResId());
        transaction.onCancelled();

        // Then 1x1 red and blue bitmaps are set as the light and dark backgrounds on the same
        // customization object; the pixel read back shows which one the button got on each theme.
        button.setBackgroundDrawable(Bitmap.createBitmap(new int[] {color("#FF0000")}, 1, 1, Bitmap.Config.ARGB_8888));
        button.setBackgroundDrawableDark(Bitmap.createBitmap(new int[] {color("#0000FF")}, 1, 1, Bitmap.Config.ARGB_8888));
        for (String theme : new String[] {"", "+night"}) {
            RuntimeEnvironment.setQualifiers(theme);
            start(TdsHost.TEXT, ui, null);
            text = screen(activity, TextChallengeActivity.class).get();
            Bitmap shown = ((BitmapDrawable) text.submitButton.getBackground()).getBitmap();
            assertEquals(theme, color(theme.isEmpty() ? "#FF0000" : "#0000FF"), shown.getPixel(0, 0));
            transaction.onCancelled();
        }
    }

    /**
     * Takes Object so table cells can be passed directly; a cell that is not a String throws
     * ClassCastException.
     */
    private static int color(Object hex) {
        return android.graphics.Color.parseColor((String) hex);
    }
}
