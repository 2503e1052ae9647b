/*
 * Calls ApiResponseParser's static parse methods directly on input built by TestHost.json from
 * single-quoted JSON text. The tests check the return values for bodies with no object, for field
 * order and skipped fields in the login answer, and for a programme URL answer with and without
 * uri.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.microimpuls.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.weltarel.wolfy.tv.microimpuls.TestHost.json;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseParserTest {

    /**
     * Runs parse on its own thread and waits at most 10 seconds, so a parser stuck on input
     * without an object fails with a TimeoutException instead of hanging the suite; shutdownNow
     * then interrupts that thread.
     */
    private static <T> T within(Callable<T> parse) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(parse).get(10, TimeUnit.SECONDS);
        } finally {
            thread.shutdownNow();
        }
    }

    @Test
    public void aBodyWithNoObjectEndsTheParse() throws Exception {
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // An empty body gives -1 for login and 0 programmes, while an empty channel array still
        // counts as a parsed list and gives true.
        assertEquals(-1, (int) within(() -> ApiResponseParser.parseLoginResponse(app, json(""))));
        assertEquals(true, within(() -> ApiResponseParser.parseChannels(app, json("[]"))));
        assertEquals(0, (int) within(() -> ApiResponseParser.parseProgramsList(app, "1", "13.12.2026", json(""))));
    }

    @Test
    public void onlyTheErrorFieldDecidesTheLogin() throws Exception {
        TestHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The error value alone gives the result, 0 or 1, whether it comes first or after the
        // other fields.
        assertEquals(0, ApiResponseParser.parseLoginResponse(app, json("{'error':0,'abonement':'1001','authkey':'k'}")));
        assertEquals(1, ApiResponseParser.parseLoginResponse(app, json("{'abonement':'1001','error':1}")));
        // An unknown field is skipped whole, with the objects and arrays it holds.
        assertEquals(0, ApiResponseParser.parseLoginResponse(app, json("{'news':{'a':{'b':[1,[2]]},'c':3},'error':0}")));
    }

    @Test
    public void aProgrammeUrlAnswerWithoutUriGivesNoUrl() throws Exception {
        // With no uri field the answer yields null, here alongside error 1.
        assertNull(ApiResponseParser.parseProgramUrl(json("{'error':1}")));
        assertEquals("http://s/1", ApiResponseParser.parseProgramUrl(json("{'error':0,'uri':'http://s/1'}")));
    }
}
