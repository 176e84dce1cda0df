/*
 * Runs MainActivity's first three tabs (the quote, the number of the day and the horoscope cards)
 * with the JVM's proxy properties pointing every request at a loopback port. Two tests check that
 * the error text replaces each text when nothing answers or when pages have a shape the parsers
 * cannot read; the third checks that a Russian profile gets its number page and horoscope cards
 * from ContentServer. The tab, text, loaded and served helpers come from PagesTest. Each test that
 * sets the proxy clears it in a finally block, so later tests in the same JVM are not routed to a
 * dead port.
 */
package ua.peltano.timeofbirth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.peltano.timeofbirth.PagesTest.loaded;
import static ua.peltano.timeofbirth.PagesTest.served;
import static ua.peltano.timeofbirth.PagesTest.tab;
import static ua.peltano.timeofbirth.PagesTest.text;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContentServer;
import ua.peltano.timeofbirth.adapters.SpinnerTimeAdapter;
import ua.peltano.timeofbirth.fragments.Page_Num;

/** The three downloads as the tabs run them: with the stand-in down, and for a language whose first source fails. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public final TestRule loads = TestSupport.finishLoads();
    /**
     * The four horoscope cards that loaded waits on; TEXTS lists their text views in the same
     * order.
     */
    private static final int[] CARDS = {R.id.card_horo_gen, R.id.card_horo_love, R.id.card_horo_career, R.id.card_horo_health};
    /**
     * Standard JVM proxy properties, alternating host and port so proxyTo can tell them apart by
     * index.
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final int[] TEXTS = {R.id.horo_gen_text, R.id.horo_love_text, R.id.horo_career_text, R.id.horo_health_text};

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void serverDownShowsErrors() throws Exception {
        // Every request goes to a closed loopback port, so no source answers, whatever the machine's network.
        int closed;
        // Port 0 picks a free port, and closing the socket at the end of the try leaves that port
        // refusing connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        proxyTo(closed);
        try {
            serverDown();
        } finally {
            for (String property : PROXY) System.clearProperty(property);
        }
    }

    /** Points the app's http and https requests at a loopback port. */
    private static void proxyTo(int port) {
        // Even indexes are hosts and odd ones are ports: 0 → host, 1 → port, 2 → host, 3 → port.
        for (int i = 0; i < 4; i++) System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(port));
    }

    /** Stores a profile of the given language, the one the app then starts with. */
    private static void storeProfile(int lang) {
        // saveBaseForce writes the profile to settings before MainActivity starts, so the app
        // opens with this language.
        Users users = new Users(RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE), 0);
        Users.UserModel user = new Users.UserModel("Anna");
        user.num_lang = lang;
        users.addUser(user);
        users.saveBaseForce();
    }

    private void serverDown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String error = activity.getString(R.string.error);
        View life = tab(activity, 0), num = tab(activity, 1), horos = tab(activity, 2);
        // The quote and number contents are tagged TRUE once their loads finish, so the wait
        // covers all three tabs at once.
        TestSupport.settle(() -> Boolean.TRUE.equals(life.findViewById(R.id.quote_content).getTag())
                && Boolean.TRUE.equals(num.findViewById(R.id.num_day_content).getTag()) && loaded(horos, CARDS));
        // The quote view shows the error after two tabs, unlike the other texts.
        assertEquals("\t\t" + error, text(life, R.id.quote_text));
        assertEquals(error, text(num, R.id.num_day_text));
        for (int id : TEXTS) assertEquals(error, text(horos, id));
    }

    /** Hindi's first sources fail; the English pages that follow have another shape than the parsers expect. */
    @Test
    public void fallbackPagesOfAnotherShapeShowErrors() throws Exception {
        storeProfile(2);
        // A paragraph with no hyphen and a single quote link; every other page is missing.
        byte[] page = ("<main class='main-horoscope'><p>Numbers</p></main>"
                + "<div class='qotd-h-short'><div><a>Quote</a></div></div>").getBytes(StandardCharsets.UTF_8);
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            // Through the proxy the request line carries an absolute URI, so the host is readable;
            // String.valueOf turns a missing host into "null", which takes the 404 branch.
            boolean found = String.valueOf(exchange.getRequestURI().getHost()).startsWith("www.");
            // Length −1 sends a 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            if (found) exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        proxyTo(web.getAddress().getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String error = activity.getString(R.string.error);
            View life = tab(activity, 0), num = tab(activity, 1);
            TestSupport.settle(() -> Boolean.TRUE.equals(life.findViewById(R.id.quote_content).getTag())
                    && Boolean.TRUE.equals(num.findViewById(R.id.num_day_content).getTag()));
            assertEquals("\t\t" + error, text(life, R.id.quote_text));
            assertEquals(error, text(num, R.id.num_day_text));
        } finally {
            for (String property : PROXY) System.clearProperty(property);
            // Stop with no delay, so the port closes before the next test.
            web.stop(0);
        }
    }

    @Test
    public void russianProfileFallsBackToTheAppsServer() throws Exception {
        storeProfile(1);
        ContentServer server = ContentServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View num = tab(activity, 1), horos = tab(activity, 2);
            TestSupport.settle(() -> Boolean.TRUE.equals(num.findViewById(R.id.num_day_content).getTag()) && loaded(horos, CARDS));

            // Language 1 shows the number of the day and loads its text from the Russian pages.
            Calendar today = Calendar.getInstance();
            // The expected number is computed with the app's own routine for today's date, and it
            // also names the page ru/num-now/0_<day>.html.
            int day = Page_Num.calcNumerologeDay(23, 12, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
            assertEquals(String.valueOf(day), text(num.findViewById(R.id.num_day_content), R.id.num_number));
            // served reads the body of that file, and the shown text must contain it.
            assertTrue(text(num, R.id.num_day_text).contains(served("ru/num-now/0_" + day + ".html", "body")));

            // Moscow dates, day first; the Russian source is unreachable, so the cards come from the app's server.
            AppCompatSpinner spinner = horos.findViewById(R.id.select_time_spinner);
            // The spinner's dates follow Moscow time in day.month form, as PagesTest.dates builds
            // them.
            assertEquals(PagesTest.dates("Europe/Moscow", "dd.MM"), ((SpinnerTimeAdapter) spinner.getAdapter()).getDate());
            // "p:eq(1)" selects the second paragraph (zero-based) of the served health page.
            assertTrue(text(horos, R.id.horo_health_text).contains(served("ru/horos-now/health/0_10.html", "p:eq(1)")));
        } finally {
            server.stop();
        }
    }
}
