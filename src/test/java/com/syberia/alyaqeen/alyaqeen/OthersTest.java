/*
 * Checks the about, contact, donation and dawah screens, and calls YaqeenRequestor and
 * MainApplication directly. The PostingWebView shadow, registered for the whole class by @Config,
 * records what a WebView posts without loading anything. posted() turns the last body into a set
 * of key=value pairs, so the order of the pairs does not matter. The Answers helper queues every
 * listener callback, and next() takes them out one at a time, waiting until one arrives.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.agenda.ActivityModel;
import com.syberia.alyaqeen.alyaqeen.agenda.AgendaModel;
import com.syberia.alyaqeen.alyaqeen.donation.DonationFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.readings.ReadArticle;
import com.syberia.alyaqeen.alyaqeen.splash.CityModel;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;
import com.syberia.alyaqeen.alyaqeen.webview.TransactionFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = OthersTest.PostingWebView.class)
public class OthersTest extends AppTest {

    /** Keeps what a WebView was asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These are static and overwritten by each post, so they always hold the most recent post
         * of any test.
         */
        static String url;
        static String body;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            PostingWebView.body = new String(postData);
        }
    }

    private static Set<String> posted() {
        // Meant for use after a post, since body is null before the first one. Splitting on & and
        // collecting into a set ignores order and duplicates.
        return new HashSet<>(Arrays.asList(PostingWebView.body.split("&")));
    }

    private static View screen(MainActivity activity, String entry) {
        openDrawerEntry(activity, entry);
        return top(activity).getView();
    }

    @Test
    public void aboutShowsTheIntroductionAndWhatWeDo() {
        MainActivity activity = startPastSplash("Amsterdam");
        View about = screen(activity, "Over ons");
        StandIn.waitFor(() -> !text(about, R.id.tv_about_us).isEmpty());
        assertEquals("Over ons", toolbarTitle(activity));
        assertTrue(text(about, R.id.tv_intro).startsWith("Al Yaqeen brengt kennis over de islam"));
        assertEquals("Wij geven lessen, lezingen en antwoorden op vragen.", text(about, R.id.tv_about_us));
        // The progress spinner is hidden once the texts have loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
    }

    @Test
    public void contactShowsTheTextsAndDialsOrMails() {
        MainActivity activity = startPastSplash("Amsterdam");
        View contact = screen(activity, "Contact");
        StandIn.waitFor(() -> !text(contact, R.id.tv_contact_txt).isEmpty());
        assertEquals("Bereikbaar op werkdagen van 10:00 tot 17:00.", text(contact, R.id.tv_phone_txt));
        assertEquals("Mail ons, wij antwoorden binnen drie werkdagen.", text(contact, R.id.tv_email_txt));
        assertEquals("Moskeestraat 1\n1000 AB Amsterdam", text(contact, R.id.tv_contact_txt));

        // The phone button starts ACTION_DIAL with a tel: URI.
        contact.findViewById(R.id.btn_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0201234567", dial.getDataString());

        contact.findViewById(R.id.btn_email).performClick();
        // The mail intent is wrapped in the started intent's EXTRA_INTENT, so the check reads it
        // from there. Its data URI's scheme-specific part is the address.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@content-site.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Contact via de app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void donationPostsTheAmountAndTheBanksCode() {
        MainActivity activity = startPastSplash("Amsterdam");
        View donation = screen(activity, "Doneren");
        Spinner banks = donation.findViewById(R.id.spinner_bank);
        assertEquals(10, banks.getCount());

        // Pressing donate before an amount is typed keeps the donation screen on top.
        donation.findViewById(R.id.btn_donate).performClick();
        StandIn.idle(100);
        assertTrue(top(activity) instanceof DonationFragment);

        ((EditText) donation.findViewById(R.id.et_money)).setText("25");
        // Bank position 3 is posted as bank=INGBNL2A.
        banks.setSelection(3);
        donation.findViewById(R.id.btn_donate).performClick();
        StandIn.idle(100);
        assertTrue(top(activity) instanceof TransactionFragment);
        assertEquals(ApiYaqeen.DONATION_POST_LINK, PostingWebView.url);
        assertEquals(new HashSet<>(Arrays.asList("amount=25", "bank=INGBNL2A")), posted());
    }

    @Test
    public void dawahShowsTheDragerTextAndSignUpPostsTheForm() {
        MainActivity activity = startPastSplash("Amsterdam");
        View dawah = screen(activity, "Dawah drager");
        StandIn.waitFor(() -> !text(dawah, R.id.tv_dawah_text).isEmpty());
        assertTrue(text(dawah, R.id.tv_dawah_text).startsWith("Word drager van de dawah"));
        Spinner euros = dawah.findViewById(R.id.spinner_euros);
        assertEquals(5, euros.getCount());

        int[] inputs = {R.id.et_achternaam, R.id.et_voornaam, R.id.et_straat, R.id.et_huisnummer, R.id.et_postcode,
                R.id.et_woonplaats, R.id.et_emailadres, R.id.et_rekeningnummer, R.id.et_telefoon};
        String[] typed = {"Bakker", "Sara", "Kerkstraat", "7", "2511AB", "Leiden", "sara@mail.example", "NL00BANK0123456789", "0612345678"};
        // inputs and typed are paired by index, so the two arrays must stay the same length and in
        // the same order.
        for (int i = 0; i < inputs.length; i++) ((EditText) dawah.findViewById(inputs[i])).setText(typed[i]);
        // Amount position 2 is posted as bedrag=15.
        euros.setSelection(2);
        dawah.findViewById(R.id.btn_sign_up).performClick();
        StandIn.idle(100);
        assertTrue(top(activity) instanceof TransactionFragment);
        assertEquals(ApiYaqeen.DAWAH_POST_LINK, PostingWebView.url);
        // from_mobile=true is added by the screen on top of the typed fields.
        assertEquals(new HashSet<>(Arrays.asList("achternaam=Bakker", "voornaam=Sara", "straat=Kerkstraat", "huisnummer=7",
                "postcode=2511AB", "woonplaats=Leiden", "emailadres=sara@mail.example", "rekeningnummer=NL00BANK0123456789",
                "telefoon=0612345678", "bedrag=15", "from_mobile=true")), posted());
    }

    /** Collects what a YaqeenRequestor listener hands on, or the error. */
    private static class Answers implements YaqeenRequestor.OnBackgroundDownloadListener, YaqeenRequestor.OnAgendaListener,
            YaqeenRequestor.OnActivityListener, YaqeenRequestor.OnReadListener, YaqeenRequestor.OnCityListListener {
        /**
         * Acts as a first-in, first-out queue of answers and errors.
         */
        final List<Object> got = new ArrayList<>();

        Object next() {
            // Blocks through StandIn.waitFor until something arrives, then removes the oldest, so
            // each request's answer is read in turn.
            StandIn.waitFor(() -> !got.isEmpty());
            return got.remove(0);
        }

        @Override public void onErrorRepsone(VolleyError error) { got.add(error); }
        @Override public void onBackgroundImageReceied(String imageUrl) { got.add(imageUrl); }
        @Override public void onAgendaListReceied(ArrayList<AgendaModel> list) { got.add(list); }
        /**
         * A null model is queued as the string "null", so it still counts as an answer that next()
         * can return.
         */
        @Override public void onActivityReceived(ActivityModel activity) { got.add(activity == null ? "null" : activity); }
        @Override public void onReadListReceived(ReadArticle article) { got.add(article == null ? "null" : article); }
        @Override public void onCityListReceived(ArrayList<CityModel> list) { got.add(list); }
    }

    @Test
    public void requestorHandsOnTheBackgroundAgendaActivityAndArticle() {
        Context context = RuntimeEnvironment.getApplication();
        Answers answers = new Answers();

        YaqeenRequestor.downloadBackgroundImage(context, answers);
        assertEquals("https://islamic-portal.example/images/achtergrond.png", answers.next());

        // Offset 0 returns 6 agenda items, with the first on Ramadan in Amsterdam and the last on
        // 2027-01-02.
        YaqeenRequestor.fetchAgendaItems(0, context, answers);
        @SuppressWarnings("unchecked") List<AgendaModel> agenda = (List<AgendaModel>) answers.next();
        assertEquals(6, agenda.size());
        assertEquals("Les over Ramadan", agenda.get(0).agendaTitle);
        assertEquals("Amsterdam", agenda.get(0).cityName);
        assertEquals("2027-01-02", agenda.get(5).date);

        YaqeenRequestor.fetchActivity("https://agenda.example/api_agenda.php?type=detail&id=601", context, answers);
        ActivityModel activity = (ActivityModel) answers.next();
        assertEquals("Les over de moskee", activity.title);
        assertEquals("Youssef Amrani", activity.speaker);

        YaqeenRequestor.fetchReadArticle(context, "https://news-portal.example/api_nieuws.php?type=detail&id=101", answers);
        ReadArticle article = (ReadArticle) answers.next();
        assertEquals("Nieuws 2: over de moskee", article.title);
        assertEquals("<p>Dit nieuwsbericht nummer 2 gaat over de moskee.</p>", article.content);

        // Numbers go into the address as plain digits, whatever digits the phone's language uses.
        List<String> answered = answered();
        Locale locale = Locale.getDefault();
        // Arabic formatting can use Arabic-Indic digits. Restoring the previous locale in finally
        // keeps that from reaching other tests.
        Locale.setDefault(new Locale("ar"));
        try {
            // The listener is null because only the request URL is checked, through answered.
            YaqeenRequestor.requestPrayerTimes(context, 12, 2026, "Den Haag", null);
        } finally {
            Locale.setDefault(locale);
        }
        StandIn.waitFor(() -> answered.size() == 1);
        // The month and year appear as ASCII digits, and the space in the city is encoded as %20.
        assertTrue(answered.get(0).endsWith("month=12&year=2026&city=Den%20Haag"));
    }

    @Test
    public void requestorAndContactHandleBodiesTheyCannotReadAndFailedRequests() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Answers answers = new Answers();
        String newsMenu = "https://news-portal.example/api_nieuws.php?type=menu&offset=0";

        // The menu URL returns a list body, not a detail. Both readers hand on null for it rather
        // than an error.
        YaqeenRequestor.fetchReadArticle(context, newsMenu, answers);
        assertEquals("null", answers.next());
        YaqeenRequestor.fetchActivity(newsMenu, context, answers);
        assertEquals("null", answers.next());
        YaqeenRequestor.fetchReadArticle(context, "https://news-portal.example/api_nieuws.php?type=detail&id=999", answers);
        // An unknown id gives a 404, which reaches the listener as a VolleyError.
        assertEquals(404, ((VolleyError) answers.next()).networkResponse.statusCode);

        final List<Boolean> contact = new ArrayList<>();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File site = StandIn.data("site.json");
        // The original bytes are kept and written back in finally, so later tests read the
        // original site.json.
        byte[] kept = Files.readAllBytes(site.toPath());
        try {
            Files.write(site.toPath(), "kapot".getBytes());
            app.requestContactInfo(contact::add);
            StandIn.waitFor(() -> contact.size() == 1);
        } finally {
            Files.write(site.toPath(), kept);
        }
        // Unreadable contact data is reported as false, and the phone number stays empty.
        assertEquals(false, contact.get(0));
        assertEquals("", app.getOthersPhoneNr());
    }
}
