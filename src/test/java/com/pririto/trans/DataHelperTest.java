/*
 * Tests DataHelper.getTransInfo against StubServer with both translation types, checks that server
 * and network errors reach onError with their code and message, and checks how
 * BaseApplication.GetSourceType sorts text by language. translate() turns the callback into a
 * plain value: whichever callback fires first stores an Outcome, and TestApp.waitFor runs until
 * one is there. The translation type lives in DataHelper and lasts between tests, so it is set
 * back to 0 both before and after each test.
 */
package com.pririto.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririto.trans.server.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Translation through DataHelper.getTransInfo against the backend stand-in, and text language. */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        DataHelper.updateTransType(0);
    }

    @After
    public void tearDown() {
        DataHelper.updateTransType(0);
        server.stop();
        // The error test points the app at a dead address through this property, so it is cleared
        // for the next test.
        System.clearProperty(StubServer.PROPERTY);
    }

    /** What one getTransInfo call reported: the reply, or the error code and message. */
    private static final class Outcome {
        /**
         * Only one side is ever filled: data on success, or code and msg on error. code is an
         * Integer so that null can mean no error.
         */
        DataHelper.ResultData<DataHelper.TransInfo> data;
        Integer code;
        String msg;
    }

    private static Outcome translate(String text, String from, String to) {
        // The callback may not run on the test thread, so its result goes through an
        // AtomicReference.
        AtomicReference<Outcome> ref = new AtomicReference<>();
        DataHelper.getTransInfo(text, from, to, new DataHelper.OnDataListener<DataHelper.TransInfo>() {
            @Override
            public void onError(int code, String msg) {
                Outcome o = new Outcome();
                o.code = code;
                o.msg = msg;
                ref.set(o);
            }

            @Override
            public void onSuccess(DataHelper.ResultData<DataHelper.TransInfo> data) {
                Outcome o = new Outcome();
                o.data = data;
                ref.set(o);
            }
        });
        TestApp.waitFor(() -> ref.get() != null);
        return ref.get();
    }

    @Test
    public void translationReplyBecomesTransInfoOnBothServerCalls() {
        // 0: api/service/TransBaiduRequest, 1: /api/trans/vip/translate, as the server's ThirdAd picks
        for (int transType : new int[]{0, 1}) {
            // Both server calls must give the same TransInfo for the same input.
            DataHelper.updateTransType(transType);
            Outcome zh = translate("今天天气很好", "auto", "en");
            assertNull(zh.code);
            // The reply's own code is 0 on success, and the test checks it apart from the null
            // error code.
            assertEquals(0, zh.data.code);
            DataHelper.TransInfo info = zh.data.data;
            assertEquals("zh", info.from);
            assertEquals("en", info.to);
            assertEquals("今天天气很好", info.src);
            // StubServer answers with the source text behind the target code in brackets. With
            // "auto" as the source, from comes back as the detected "zh".
            assertEquals("[en] 今天天气很好", info.dst);
            // The speech URL points at the running server's /speech/ path.
            assertTrue(info.dstTts.startsWith(server.url() + "/speech/"));

            DataHelper.TransInfo en = translate("good morning", "auto", "auto").data.data;
            assertEquals("en", en.from);
            // With both sides on "auto", English text gets Chinese as its target.
            assertEquals("zh", en.to);
            assertEquals("[zh] good morning", en.dst);
        }
    }

    @Test
    public void serverErrorCodeAndMessageReachOnError() {
        Outcome empty = translate(" ", "auto", "en");
        assertNull(empty.data);
        // Whitespace-only text is sent anyway. The server's code 1004 and its message arrive
        // unchanged.
        assertEquals(Integer.valueOf(1004), empty.code);
        assertEquals("翻译内容为空", empty.msg);

        // no server to answer: the network message, code -1
        System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:1");
        Outcome down = translate("hello", "auto", "zh");
        assertEquals(Integer.valueOf(-1), down.code);
        assertEquals("无法连接到网络!", down.msg);
    }

    @Test
    public void sourceTypeTellsChineseFromEnglish() {
        assertEquals(1, BaseApplication.GetSourceType("你好"));
        // Any Chinese character makes the result 1, even among English words.
        assertEquals(1, BaseApplication.GetSourceType("hello 世界"));
        assertEquals(0, BaseApplication.GetSourceType("Hello, world!"));
        // Latin letters count as English (0), accented ones included.
        assertEquals(0, BaseApplication.GetSourceType("café"));
        assertEquals(-1, BaseApplication.GetSourceType("123 ?!"));
        // Digits and punctuation alone give -1, and so does an empty string.
        assertEquals(-1, BaseApplication.GetSourceType(""));
    }
}
